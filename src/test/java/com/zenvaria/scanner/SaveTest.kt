/*
 * Tests ReceiptSaver.saveResult through the shared save helper, on a red-tinted document that
 * DocumentDetector finds in a 320 x 240 frame turned 270 degrees. The checks cover file naming,
 * the upright sizes of the document and the frame, the bounds and original size recorded with
 * them, and the grayscale and black-and-white modes. They also cover the size cap, a disabled
 * detector saving the whole frame, and a released result reaching onError. All files go to a fresh
 * temporary folder per test.
 */
package com.zenvaria.scanner

import android.graphics.BitmapFactory
import android.graphics.Color
import com.zenvaria.scanner.internal.DocumentDetector
import com.zenvaria.scanner.internal.ImageFrame
import com.zenvaria.scanner.internal.ReceiptListResult
import com.zenvaria.scanner.internal.ReceiptSaver
import com.zenvaria.scanner.internal.SaveResult
import com.zenvaria.scanner.`object`.ImageColor
import io.reactivex.observers.DisposableSingleObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class SaveTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * These are the raw frame's sizes; detect gets them swapped, as the upright 240 x 320.
     */
    private val width = 320
    private val height = 240

    // A 200 x 150 document, tinted red, found in a camera frame turned 270 degrees
    private fun detected(enabled: Boolean = true) = DocumentDetector().apply { setEnabled(enabled) }.detect(
        ImageFrame(nv21(width, height, 60 to 40, 260 to 40, 260 to 190, 60 to 190, v = 180), width, height, 270), height, width)

    /**
     * getPixels fills the array row by row, with a stride of one bitmap width.
     */
    private fun pixels(path: String): Triple<Int, Int, IntArray> {
        val bitmap = BitmapFactory.decodeFile(path)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return Triple(bitmap.width, bitmap.height, pixels)
    }

    @Test
    fun savesTheDocumentAndTheFrame() {
        // The cast fails the test unless the enabled detector reports a list of points.
        val result = detected() as ReceiptListResult
        val points = result.points
        // Both placeholders in the name are filled in by the saver; the pattern below checks a
        // 36-character UUID and a day-month-year time.
        val saved = save(result, folder.root, fileName = "scan-%randomUUID%-%dateTime%")

        val name = Regex("scan-[0-9a-f-]{36}-\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d")
        assertTrue(saved.imageLocation, File(saved.imageLocation).name.matches(Regex("$name\\.jpg")))
        // The frame is saved next to the document, with -original before the extension.
        assertEquals(saved.imageLocation.removeSuffix(".jpg") + "-original.jpg", saved.originalImageLocation)
        // the document turned upright: 150 wide, 200 high; the frame likewise
        val (docWidth, docHeight, doc) = pixels(saved.imageLocation)
        assertTrue("$docWidth x $docHeight", abs(docWidth - 150) <= 4 && abs(docHeight - 200) <= 4)

        // v = 180 in nv21 tints the chroma, so some document pixels must have red more than 30
        // above green.
        assertTrue(doc.any { Color.red(it) - Color.green(it) > 30 })
        val (frameWidth, frameHeight) = pixels(saved.originalImageLocation)
        // The original frame is also written upright: 240 wide and 320 high.
        assertEquals(height to width, frameWidth to frameHeight)
        assertEquals(points, saved.receiptBoundList)
        // The recorded size and rotation are the raw frame's, not those of the upright file.
        assertEquals(listOf(width, height, 270), listOf(saved.originalWidth, saved.originalHeight, saved.originalRotation))
        assertEquals(ImageColor.Original, saved.color)
    }

    @Test
    fun colourModesAndTheSizeCap() {
        val (_, _, gray) = pixels(save(detected(), folder.root, ImageColor.Grayscale).imageLocation)
        // the bitmaps are RGB_565: a gray pixel may differ by a few steps between channels
        assertTrue(gray.all { abs(Color.red(it) - Color.green(it)) <= 10 && abs(Color.green(it) - Color.blue(it)) <= 10 })

        val (_, _, blackWhite) = pixels(save(detected(), folder.root, ImageColor.BlackWhite).imageLocation)
        // Fewer than 1% of pixels may have green in the middle band 40 to 215, so nearly all are
        // near black or white.
        assertTrue(blackWhite.count { Color.green(it) in 40..215 } < blackWhite.size / 100)

        val (cappedWidth, cappedHeight) = pixels(save(detected(), folder.root, maxWidth = 75, maxHeight = 1000).imageLocation)
        // Capping the width of a 150 x 200 document at 75 halves it, so the height lands near 100.
        assertTrue("$cappedWidth x $cappedHeight", cappedWidth == 75 && abs(cappedHeight - 100) <= 3)
    }

    @Test
    fun wholeFrameIsSavedForAStaticDetectionAndAnInvalidResultFails() {
        // With detection off, the whole upright frame is saved as the document.
        val (frameWidth, frameHeight) = pixels(save(detected(enabled = false), folder.root).imageLocation)
        assertEquals(height to width, frameWidth to frameHeight)

        val released = detected().apply { release() }
        var error: Throwable? = null
        // saveResult is called directly because save turns an error into an AssertionError. If
        // onError never arrives, awaitMain fails with "timed out" after 10 seconds.
        ReceiptSaver.saveResult(released, folder.root.path, "x", ImageColor.Original, 1000, 1000, 100,
            object : DisposableSingleObserver<SaveResult>() {
                override fun onSuccess(t: SaveResult) {}
                override fun onError(e: Throwable) { error = e }
            })
        awaitMain { error }
    }
}
