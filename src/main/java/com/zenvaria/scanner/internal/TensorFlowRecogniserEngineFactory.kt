/*
 * Loads a TensorFlow Lite detection model from the host's assets and wraps it in an engine that
 * finds the document in camera frames. For each NV21 frame the engine converts to RGB at the
 * model's square input size, runs the model and takes the highest-scoring box at or above the
 * threshold. The box becomes four frame corners, which DocumentDetector maps to view coordinates
 * before both lists are ordered the same way and built into a result. With no box above the
 * threshold, or while disabled, the engine returns DocumentDetector's whole-frame result instead.
 */
package com.zenvaria.scanner.internal

import android.content.Context
import android.util.Size
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc
import org.tensorflow.lite.Interpreter
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class TensorFlowRecogniserEngineFactory {

    /**
     * The model and its labels (one per line) are assets of the host app; a missing one throws
     * IOException.
     */
    @Throws(IOException::class)
    fun create(
        context: Context,
        modelName: String,
        labelsName: String,
        inputSize: Int,
        imageMean: Float,
        imageStd: Float,
        isQuantized: Boolean,
        threshold: Float,
    ): Detector {
        // The whole model file is read into memory before the stream is closed.
        val modelBytes = context.assets.open(modelName).use { it.readBytes() }
        // The interpreter reads the model from a direct buffer in native byte order, so the bytes
        // are copied into one.
        val model = ByteBuffer.allocateDirect(modelBytes.size).order(ByteOrder.nativeOrder())
        // Rewinding puts the position back to 0 so the interpreter reads the model from its first
        // byte.
        model.put(modelBytes).rewind()
        // The engine names no class, so the labels are only required to be there
        context.assets.open(labelsName).close()
        // The labels file is opened only to prove it exists and never read.
        return TensorFlowRecogniserEngine(Interpreter(model), inputSize, imageMean, imageStd, isQuantized, threshold)
    }
}

/**
 * Finds the document with an object-detection model: the best box scoring at least the threshold.
 * The frame and view mapping is DocumentDetector's.
 */
internal class TensorFlowRecogniserEngine(
    private val interpreter: Interpreter,
    private val inputSize: Int,
    private val imageMean: Float,
    private val imageStd: Float,
    private val isQuantized: Boolean,
    private val threshold: Float,
) : Detector {

    /**
     * Sizes the output arrays; the model's output shapes must match these, ten boxes, classes and
     * scores.
     */
    private val maxDetections = 10
    private val documentDetector = DocumentDetector()
    private val cornerFinder = CornerFinder()
    /**
     * While false, detect skips the model and returns the whole frame.
     */
    private var enabled = true

    override fun detect(frame: ImageFrame, width: Int, height: Int): DetectionResult {
        if (!enabled) return documentDetector.wholeFrame(frame, width, height)

        // NV21 to RGB, resized to the model's input
        val yuv = Mat((frame.height * 1.5).toInt(), frame.width, CvType.CV_8UC1)
        // The Mat has height * 1.5 rows because NV21 stores the full Y plane followed by
        // interleaved chroma at half height: a 320 x 240 frame gives 360 rows of 320 bytes.
        yuv.put(0, 0, frame.bytes)
        val rgb = Mat()
        Imgproc.cvtColor(yuv, rgb, Imgproc.COLOR_YUV2RGB_NV21)
        // Resizing to a square ignores the aspect ratio: a 320 x 240 frame becomes 64 x 64 when
        // inputSize is 64.
        Imgproc.resize(rgb, rgb, org.opencv.core.Size(inputSize.toDouble(), inputSize.toDouble()))
        // Three bytes per pixel in RGB order; 64 x 64 gives 12288 bytes.
        val pixels = ByteArray(inputSize * inputSize * 3)
        rgb.get(0, 0, pixels)
        // Both Mats hold native memory, released here once the pixels are copied out.
        yuv.release()
        rgb.release()

        // A quantized model takes the raw bytes; a float model takes (value - mean) / std, so with
        // mean and std of 127.5 a byte of 255 becomes 1.0 and 0 becomes -1.0. The mask turns a
        // signed byte into 0..255 first.
        val input: Any = if (isQuantized) {
            // Both inputs have the shape [1][inputSize][inputSize][3], one image in a batch.
            Array(1) { Array(inputSize) { y -> Array(inputSize) { x -> ByteArray(3) { pixels[(y * inputSize + x) * 3 + it] } } } }
        } else {
            Array(1) { Array(inputSize) { y -> Array(inputSize) { x ->
                FloatArray(3) { ((pixels[(y * inputSize + x) * 3 + it].toInt() and 0xFF) - imageMean) / imageStd }
            } } }
        }
        val boxes = Array(1) { Array(maxDetections) { FloatArray(4) } }
        val classes = Array(1) { FloatArray(maxDetections) }
        val scores = Array(1) { FloatArray(maxDetections) }
        val count = FloatArray(1)
        // Output indices 0 to 3 are bound to boxes, classes, scores and the detection count; the
        // classes are never read.
        interpreter.runForMultipleInputsOutputs(arrayOf(input), mapOf(0 to boxes, 1 to classes, 2 to scores, 3 to count))

        // The reported count is clamped to the array size, and on a tie in score maxByOrNull keeps
        // the first index.
        val best = (0 until count[0].toInt().coerceAtMost(maxDetections))
            .filter { scores[0][it] >= threshold }
            .maxByOrNull { scores[0][it] }
            ?: return documentDetector.wholeFrame(frame, width, height)

        // Boxes are (top, left, bottom, right) from 0 to 1
        val (top, left, bottom, right) = boxes[0][best].toList()
        // Box fractions scale to frame pixels: a left of 0.25 on a 320-wide frame gives x = 80.
        val corners = listOf(
            Point(left.toDouble() * frame.width, top.toDouble() * frame.height),
            Point(right.toDouble() * frame.width, top.toDouble() * frame.height),
            Point(right.toDouble() * frame.width, bottom.toDouble() * frame.height),
            Point(left.toDouble() * frame.width, bottom.toDouble() * frame.height),
        )
        // Maps the frame corners into the view's coordinates, using the frame rotation and the
        // view size.
        val scaled = documentDetector.transformPoints(corners, frame.width, frame.height, frame.rotation, width, height)
        // Both lists are sorted from the top-left clockwise, so that index i names the same corner
        // in frame and view.
        val frameSorted = cornerFinder.findCorners(corners.asAndroidPoints())
        val viewSorted = cornerFinder.findCorners(scaled.asAndroidPoints())
        return documentDetector.quadResult(frameSorted, viewSorted, frame, width, height)
    }

    /**
     * The padding only takes effect through DocumentDetector.
     */
    override fun setPadding(padding: Size) {
        documentDetector.setPadding(padding)
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
