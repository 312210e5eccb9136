/*
 * Turns a camera frame's NV21 bytes into a Bitmap of a straightened four-sided region.
 * processFrame uses the whole frame as that region, while warpDocument takes any corner list.
 * warpDocument converts the color, runs the corners through cornerFinder, and maps them onto an
 * upright rectangle sized from the longer of each pair of opposite edges. It then rotates the
 * result back by the frame's rotation. Native Mats are released as soon as each one has been used.
 */
package com.zenvaria.scanner.internal

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import com.zenvaria.scanner.`object`.ImageColor
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.pow
import kotlin.math.sqrt

class DocumentProcessor {

    /**
     * Each instance loads the OpenCV native library before warpDocument can build any Mat.
     */
    init {
        System.loadLibrary("opencv_java4")
    }

    val cornerFinder = CornerFinder()

    /**
     * Corners go clockwise from top-left, e.g. a 640x480 frame gives
     * (0,0),(640,0),(640,480),(0,480), which matches the tl, tr, br, bl order that warpDocument
     * reads.
     */
    fun processFrame(frame: ImageFrame, colorMode: ImageColor?): Bitmap {
        val allCorners = ArrayList<Point>()
        allCorners.add(Point(0, 0))
        allCorners.add(Point(frame.width, 0))
        allCorners.add(Point(frame.width, frame.height))
        allCorners.add(Point(0, frame.height))

        return warpDocument(frame, allCorners, colorMode)
    }

    fun warpDocument(
        frame: ImageFrame,
        corners: List<Point>,
        colorMode: ImageColor?
    ): Bitmap {
        // NV21 is a full Y plane followed by interleaved VU at half the rows, so 480 rows of luma
        // become 720 rows of bytes.
        val yuv = Mat((frame.height * 1.5).toInt(), frame.width, CvType.CV_8UC1)
        yuv.put(0, 0, frame.bytes)

        // cvtColor reallocates src to the frame's size and the channel count of the chosen
        // conversion, so this initial shape is replaced.
        val src = Mat(frame.width, frame.height, CvType.CV_8UC1)

        // Convert the NV21 frame into the requested color space; anything else falls back to RGB.
        when (colorMode) {
            ImageColor.Grayscale -> Imgproc.cvtColor(yuv, src, Imgproc.COLOR_YUV2GRAY_420)
            ImageColor.BlackWhite -> {
                Imgproc.cvtColor(yuv, src, Imgproc.COLOR_YUV2GRAY_420)
                // In place, each pixel is compared with the Gaussian-weighted mean of its 11x11
                // neighbourhood minus 2, becoming 255 when above it and 0 otherwise.
                Imgproc.adaptiveThreshold(
                    src,
                    src,
                    255.0,
                    Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
                    Imgproc.THRESH_BINARY,
                    11,
                    2.0
                )
            }
            else -> Imgproc.cvtColor(yuv, src, Imgproc.COLOR_YUV2RGB_NV21)
        }

        yuv.release()

        // The result is read by index as tl, tr, br, bl, so it must hold at least four points in
        // that order.
        val foundCorners = cornerFinder.findCorners(corners)

        val tl = org.opencv.core.Point(foundCorners[0].x.toDouble(), foundCorners[0].y.toDouble())
        val tr = org.opencv.core.Point(foundCorners[1].x.toDouble(), foundCorners[1].y.toDouble())
        val br = org.opencv.core.Point(foundCorners[2].x.toDouble(), foundCorners[2].y.toDouble())
        val bl = org.opencv.core.Point(foundCorners[3].x.toDouble(), foundCorners[3].y.toDouble())

        // Bottom and top edge lengths, and the longer one is kept, e.g. tl(0,0), tr(100,0),
        // br(120,200), bl(0,200) gives 120 and 100, so maxWidth is 120.
        val widthA = sqrt((br.x - bl.x).pow(2.0) + (br.y - bl.y).pow(2.0))
        val widthB = sqrt((tr.x - tl.x).pow(2.0) + (tr.y - tl.y).pow(2.0))
        val maxWidth = widthA.coerceAtLeast(widthB)

        val heightA = sqrt((tr.x - br.x).pow(2.0) + (tr.y - br.y).pow(2.0))
        val heightB = sqrt((tl.x - bl.x).pow(2.0) + (tl.y - bl.y).pow(2.0))
        val maxHeight = heightA.coerceAtLeast(heightB)

        // Width and height stay as measured when rotation is a multiple of 90, including 0, and
        // are swapped for any other value.
        val finalWidth = (if (frame.rotation % 90 == 0) maxWidth else maxHeight).toInt()
        val finalHeight = (if (frame.rotation % 90 == 0) maxHeight else maxWidth).toInt()

        val sourcePoints = foundCorners.toMatOfPoint2f()

        val destinationPoints = MatOfPoint2f(
            org.opencv.core.Point(0.0, 0.0),
            org.opencv.core.Point(finalWidth.toDouble(), 0.0),
            org.opencv.core.Point(finalWidth.toDouble(), finalHeight.toDouble()),
            org.opencv.core.Point(0.0, finalHeight.toDouble())
        )

        val transformation = Imgproc.getPerspectiveTransform(sourcePoints, destinationPoints)
        val size = Size(finalWidth.toDouble(), finalHeight.toDouble())
        val target = Mat(size, src.type())
        Imgproc.warpPerspective(src, target, transformation, size)

        src.release()
        sourcePoints.release()
        destinationPoints.release()
        transformation.release()

        var bitmap = Bitmap.createBitmap(target.cols(), target.rows(), Bitmap.Config.RGB_565)
        Utils.matToBitmap(target, bitmap)
        target.release()

        val matrix = Matrix()
        matrix.postRotate(-frame.rotation.toFloat())
        val rotatedBitmap =
            Bitmap.createBitmap(
                bitmap,
                0,
                0,
                finalWidth,
                finalHeight,
                matrix,
                true
            )

        // createBitmap can return its source unchanged, so the old bitmap is recycled only when a
        // new one was made.
        if (rotatedBitmap != bitmap) {
            bitmap.recycle()
            bitmap = rotatedBitmap
        }

        return bitmap
    }

    companion object {
        @JvmStatic
        fun List<Point>.toMatOfPoint2f():
                MatOfPoint2f {
            val list = ArrayList<org.opencv.core.Point>(size)
            for (point in this) {
                list.add(org.opencv.core.Point(point.x.toDouble(), point.y.toDouble()))
            }
            val matOfPoint = MatOfPoint2f()
            matOfPoint.fromList(list)
            return matOfPoint
        }
    }
}
