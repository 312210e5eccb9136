/*
 * Tests for document detection. A camera frame goes through ReceiptRecogniserView's detection
 * thread to DocumentDetector and on to the scanner's drawing of the corners. Other tests cover the
 * whole-frame fallback, the motion callback, which shape is kept, corner ordering, BlockComparator
 * and ChangeDetector. ChangeDetector keeps its frames in static fields shared by every instance,
 * so one test clears them by reflection first. Tests that start the detection thread clear its
 * running flag in a finally block so the thread does not run on into later tests.
 */
package com.zenvaria.scanner

import android.graphics.Point
import android.util.Size
import android.view.View
import com.zenvaria.scanner.internal.BlockComparator
import com.zenvaria.scanner.internal.Callback2
import com.zenvaria.scanner.internal.ChangeDetector
import com.zenvaria.scanner.internal.CornerFinder
import com.zenvaria.scanner.internal.DetectionResult
import com.zenvaria.scanner.internal.DocumentDetector
import com.zenvaria.scanner.internal.ImageFrame
import com.zenvaria.scanner.internal.ReceiptListResult
import com.zenvaria.scanner.internal.ReceiptRecognitionListener
import com.zenvaria.scanner.internal.ScanMap
import com.zenvaria.scanner.internal.StaticDetection
import com.zenvaria.scanner.view.ReceiptBoundsView
import com.zenvaria.scanner.view.ReceiptRecogniserView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class DetectionTest {

    /**
     * A landscape frame; with rotation 270 the view sizes passed to detect are swapped, height
     * then width.
     */
    private val width = 320
    private val height = 240
    // Drawn corners, clockwise from the top-left
    private val drawn = listOf(60 to 40, 260 to 50, 250 to 200, 70 to 190)
    /**
     * The NV21 frame with the drawn quadrilateral, shared by several tests.
     */
    private val quad = nv21(width, height, *drawn.toTypedArray())

    // After its licence check fails, the scanner's views and listeners are still set
    private fun scanner() = Robolectric.buildActivity(ZenvariaScanner::class.java).setup().get()

    /** The camera set going as ZenvariaScanner.startCamera does it. */
    private fun startCamera(view: ReceiptRecogniserView) {
        // Stopping before starting matches the scanner's order, so a camera already running is
        // restarted.
        view.fotoapparat.stop()
        view.fotoapparat.start()
        view.fotoapparat.capabilities.whenDone(ReceiptRecogniserView.ContinuousFocusListener(view))
        // Each start makes a new thread, since the old one cannot be reused.
        view.detectionThread = view.DetectionThread()
        view.detectionThread?.start()
    }

    /**
     * Passes when both axes are within the tolerance: with a tolerance of 5, (60, 40) accepts (63,
     * 36) but not (66, 40).
     */
    private fun assertNear(expected: Pair<Int, Int>, actual: Point, tolerance: Int) =
        assertTrue("$expected ~ $actual", abs(expected.first - actual.x) <= tolerance && abs(expected.second - actual.y) <= tolerance)

    /**
     * Reads the bounds view's private path by reflection; null means no corners are drawn.
     */
    private fun boundsPath(bounds: ReceiptBoundsView) =
        ReceiptBoundsView::class.java.getDeclaredField("path").apply { isAccessible = true }.get(bounds)

    @Test
    fun cameraFrameIsDetectedAndDrawn() {
        val activity = scanner()
        val view = activity.findViewById<ReceiptRecogniserView>(R.id.receipt_recogniser_view)!!
        // With a padding of 4 x 6 the frame corners move outward 4 pixels sideways and 6 up or
        // down.
        view.recogniserEngine = DocumentDetector().apply { setPadding(Size(4, 6)) }
        var detected: DetectionResult? = null
        view.setOnReceiptRecognitionEndedListener(object : ReceiptRecognitionListener {
            override fun onReceiptRecognitionEnded(result: DetectionResult) { detected = result }
        })
        startCamera(view)
        try {
            // Feeds one frame as the camera would, with a rotation of 270.
            view.fotoapparat.onPreviewFrame(quad, width, height, 270)
            // The cast fails the test if detection gave any other kind of result.
            val found = awaitMain { detected } as ReceiptListResult
            assertTrue(found.isInverted)
            // frame corners near the drawn ones, moved out by the padding
            val padding = listOf(-4 to -6, 4 to -6, 4 to 6, -4 to 6)
            // For example the drawn top-left (60, 40) is expected near (56, 34).
            drawn.forEachIndexed { i, (x, y) -> assertNear(x + padding[i].first to y + padding[i].second, found.points[i], 5) }
            // view corners: the frame turned upright (x' = height - y, y' = x), scaled to fill the view
            val scale = maxOf(view.width.toDouble() / height, view.height.toDouble() / width)
            val pillar = (height * scale - view.width) / 2
            val inset = (width * scale - view.height) / 2
            val upright = drawn.map { (x, y) -> Point(((height - y) * scale - pillar).toInt(), (x * scale - inset).toInt()) }
            // The upright points are sorted again because turning the frame changes which drawn
            // corner lies at the top-left. The tolerance grows with the scale.
            CornerFinder().findCorners(upright).forEachIndexed { i, p -> assertNear(p.x to p.y, found.transformedPoints[i], (5 * scale).toInt()) }

            // the scanner draws the corners, and shows the zoom hint for an incomplete result
            val bounds = activity.findViewById<ReceiptBoundsView>(R.id.receipt_bounds_view)!!
            // The same corners, marked incomplete, must be drawn and must show the zoom hint.
            activity.onReceiptRecognitionEnded(ReceiptListResult(found.points, found.transformedPoints, found.frame, false))
            assertNotNull(boundsPath(bounds))
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.zoom_message)!!.visibility)
            // A StaticDetection clears the drawn corners.
            activity.onReceiptRecognitionEnded(StaticDetection(found.points, found.transformedPoints, found.frame))
            assertNull(boundsPath(bounds))
        } finally {
            // Runs also when an assertion fails.
            view.detectionThread?.running?.set(false)
        }
    }

    @Test
    fun flatFrameOrDisabledEngineGivesTheWholeFrame() {
        val detector = DocumentDetector()
        // A frame with nothing drawn finds no quadrilateral.
        val flat = detector.detect(ImageFrame(nv21(width, height), width, height, 270), height, width)
        detector.setEnabled(false)
        val disabled = detector.detect(ImageFrame(quad, width, height, 270), height, width)
        // Frame corners span 320 x 240; the view corners span the swapped 240 x 320.
        val whole = listOf(Point(0, 0), Point(width, 0), Point(width, height), Point(0, height))
        for (result in listOf(flat, disabled)) {
            assertTrue(result is StaticDetection)
            assertEquals(whole, result.points)
            assertEquals(listOf(Point(0, 0), Point(height, 0), Point(height, width), Point(0, width)), result.transformedPoints)
        }
    }

    @Test
    fun movingThePhoneCallsTheMotionCallback() {
        val view = scanner().findViewById<ReceiptRecogniserView>(R.id.receipt_recogniser_view)!!
        val moves = AtomicInteger()
        view.setMotionDetectorCallback(object : Callback2 {
            override fun onComplete() { moves.incrementAndGet() }
        })
        view.setLeniency(50)
        startCamera(view)
        try {
            // the thread samples a frame every 500 ms; the first samples seed the detector (its frames are shared)
            view.fotoapparat.onPreviewFrame(quad, width, height, 270)
            // About three samples at 500 ms pass while the frame is repeated; the count is then
            // zeroed so only later moves count.
            Thread.sleep(1700)
            awaitMain { true }
            moves.set(0)
            // Two more samples of the unchanged frame must not report movement.
            Thread.sleep(1100)
            awaitMain { true }
            assertEquals(0, moves.get())
            // A rectangle filling the whole frame changes the picture, so the callback must fire.
            view.fotoapparat.onPreviewFrame(nv21(width, height, 0 to 0, width to 0, width to height, 0 to height), width, height, 270)
            awaitMain { moves.get().takeIf { it > 0 } }
        } finally {
            view.detectionThread?.running?.set(false)
        }
    }

    @Test
    fun aPentagonIsKeptOverALaterSmallerBlob() {
        // a large pentagon (five vertices) on the left and a smaller disc on the right
        val frame = nv21(640, 480, 40 to 60, 300 to 30, 400 to 200, 250 to 440, 30 to 330)
        // Writes a disc of radius 80 around (520, 360) into the Y plane at index y * 640 + x.
        for (y in 280 until 440) for (x in 440 until 600) if ((x - 520) * (x - 520) + (y - 360) * (y - 360) <= 80 * 80) frame[y * 640 + x] = 230.toByte()
        val found = DocumentDetector().detect(ImageFrame(frame, 640, 480, 270), 480, 640)
        // The pentagon's vertices reach no further than x = 400 and the disc starts at x = 440, so
        // all points below 420 means the pentagon was kept.
        assertTrue(found.points.toString(), found is ReceiptListResult && found.points.all { it.x < 420 })
    }

    @Test
    fun cornersAreOrderedFromTheTopLeftClockwise() {
        // The same four corners as drawn, given in shuffled order.
        val corners = CornerFinder().findCorners(listOf(Point(250, 200), Point(60, 40), Point(70, 190), Point(260, 50)))
        assertEquals(listOf(Point(60, 40), Point(260, 50), Point(250, 200), Point(70, 190)), corners)
    }

    @Test
    fun blockComparatorCountsRemainderBlocksAndSizeChanges() {
        // 105 x 23 gives 10 x 2 blocks plus a remainder column 5 wide and a remainder row 3 high
        val still = IntArray(105 * 23) { 100 }
        // The change lies only in the remainder column and row, x 100 to 104 and y 20 to 22, so it
        // is seen only if remainder blocks are compared.
        val corner = still.clone().also { for (y in 20 until 23) for (x in 100 until 105) it[y * 105 + x] = 200 }
        // Equal content in separate arrays does not count as a difference.
        assertFalse(BlockComparator(ScanMap(still, 105, 23), ScanMap(still.clone(), 105, 23), 20).differs)
        assertTrue(BlockComparator(ScanMap(corner, 105, 23), ScanMap(still, 105, 23), 20).differs)
        // A map of another width differs even though every value is the same.
        assertTrue(BlockComparator(ScanMap(still, 105, 23), ScanMap(IntArray(100 * 23) { 100 }, 100, 23), 20).differs)
    }

    @Test
    fun changeDetectorReportsNoChangeForItsFirstFrame() {
        // the cached frames are shared by every instance: start from none, as a fresh process does
        for (field in listOf("cachedData", "previousFrame")) {
            // Null receivers set the static fields.
            ChangeDetector::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        val detector = ChangeDetector()
        // The first frame only seeds the detector and an identical second frame shows no change.
        assertFalse(detector.detectChange(IntArray(6 * 5) { 10 }, 6, 5))
        assertFalse(detector.detectChange(IntArray(6 * 5) { 10 }, 6, 5))
        // The brighter frame is a change, and so is a frame of another width.
        assertTrue(detector.detectChange(IntArray(6 * 5) { 200 }, 6, 5))
        assertTrue(detector.detectChange(IntArray(7 * 5) { 200 }, 7, 5))
    }
}
