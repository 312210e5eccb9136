/*
 * Tests the TensorFlow Lite engine with the detector.tflite and labels.txt assets, a 64-pixel
 * input and a mean and std of 127.5. They check that a drawn rectangle is found with frame and
 * view corners, that a flat frame, a threshold out of reach or a disabled engine gives the whole
 * frame, and that a missing model throws IOException.
 */
package com.zenvaria.scanner

import android.graphics.Point
import com.zenvaria.scanner.internal.ImageFrame
import com.zenvaria.scanner.internal.ReceiptListResult
import com.zenvaria.scanner.internal.StaticDetection
import com.zenvaria.scanner.internal.TensorFlowRecogniserEngineFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ModelEngineTest {

    private val width = 320
    private val height = 240
    /**
     * An axis-aligned rectangle from (80, 60) to (240, 180) in a 320 x 240 frame.
     */
    private val rectangle = nv21(width, height, 80 to 60, 240 to 60, 240 to 180, 80 to 180)
    private val context = RuntimeEnvironment.getApplication()

    private fun engine(threshold: Float = 0.5f, quantized: Boolean = false) = TensorFlowRecogniserEngineFactory()
        .create(context, "detector.tflite", "labels.txt", 64, 127.5f, 127.5f, quantized, threshold)

    @Test
    fun modelFindsTheDocument() {
        // The view is 240 x 320, the frame's sides swapped for the 270 degree rotation.
        val found = engine().detect(ImageFrame(rectangle, width, height, 270), height, width)
        assertTrue(found is ReceiptListResult)
        // The view is exactly the upright frame, so the scale is 1: frame (80, 60) lands at (240 -
        // 60, 80) = (180, 80), which the corner sort lists as the top-right.
        val drawn = listOf(Point(80, 60), Point(240, 60), Point(240, 180), Point(80, 180))
        found.points.forEachIndexed { i, p -> assertTrue("$p ~ ${drawn[i]}", abs(p.x - drawn[i].x) <= 6 && abs(p.y - drawn[i].y) <= 6) }
        // the view corners are the frame turned upright
        found.transformedPoints.zip(listOf(Point(60, 80), Point(180, 80), Point(180, 240), Point(60, 240))).forEach { (p, e) ->
            assertTrue("$p ~ $e", abs(p.x - e.x) <= 6 && abs(p.y - e.y) <= 6)
        }

        // The quantized input path on a flat frame gives no box over the threshold, so the result
        // is the whole frame with (320, 240) as its bottom-right corner.
        val flat = engine(quantized = true).detect(ImageFrame(nv21(width, height), width, height, 270), height, width)
        assertTrue(flat is StaticDetection)
        assertEquals(Point(width, height), flat.points[2])

        // Opening the missing model fails before the labels are opened.
        assertThrows(IOException::class.java) {
            TensorFlowRecogniserEngineFactory().create(context, "missing.tflite", "labels.txt", 64, 127.5f, 127.5f, false, 0.5f)
        }
    }

    @Test
    fun boxesUnderTheThresholdOrADisabledEngineGiveTheWholeFrame() {
        // A threshold of 1.5 is not reached by any box here, so the whole frame is returned.
        assertTrue(engine(threshold = 1.5f).detect(ImageFrame(rectangle, width, height, 270), height, width) is StaticDetection)
        val disabled = engine().apply { setEnabled(false) }
        assertTrue(disabled.detect(ImageFrame(rectangle, width, height, 270), height, width) is StaticDetection)
    }
}
