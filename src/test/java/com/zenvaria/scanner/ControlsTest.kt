/*
 * Robolectric tests that drive ZenvariaScanner through its controls. The first walks a session in
 * order: capture, the toggles and their tints, a round trip through PreviewActivity, the image
 * limit and finally next, whose result holds the images, toggle states and colour. The second
 * makes a save fail and checks that no preview shows. ZenvariaScanner.images and colors are
 * static, so the first test sets them fresh before launching and resets images at its end.
 */
package com.zenvaria.scanner

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.zenvaria.scanner.internal.DocumentDetector
import com.zenvaria.scanner.internal.ImageFrame
import com.zenvaria.scanner.`object`.Image
import com.zenvaria.scanner.`object`.ImageColor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ControlsTest {

    @Test
    fun buttonsDriveTheScanner() {
        ZenvariaScanner.images = ZenvariaScanner.Images()
        ZenvariaScanner.colors = ZenvariaScanner.Colors()
        // A limit of 1 means the single image handed back by the preview reaches the limit.
        val launch = Intent(RuntimeEnvironment.getApplication(), ZenvariaScanner::class.java).putExtra(ZenvariaScanner.IMAGE_LIMIT, 1)
        // setup takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(ZenvariaScanner::class.java, launch).setup()
        val activity = controller.get()
        fun view(id: Int) = activity.findViewById<View>(id)!!

        // a capture shows the shutter; a second click while it is in progress starts no other
        view(R.id.capture).performClick()
        assertEquals(View.VISIBLE, view(R.id.shutter).visibility)
        // Hiding the shutter by hand means a second capture that showed it again would fail the
        // next assertion.
        view(R.id.shutter).visibility = View.INVISIBLE
        view(R.id.capture).performClick()
        assertEquals(View.INVISIBLE, view(R.id.shutter).visibility)
        controller.pause().resume()

        // each toggle flips its state and its tint; the timer turns crop back on
        val enabled = PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.zenvaria_scanner_sdk_color_IconEnabledColor), PorterDuff.Mode.MULTIPLY)
        val disabled = PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.zenvaria_scanner_sdk_color_IconDisabledColor), PorterDuff.Mode.MULTIPLY)
        fun tint(id: Int) = activity.findViewById<ImageView>(id)!!.colorFilter
        // Crop starts on, so one click turns it off.
        view(R.id.toggleCrop).performClick()
        assertEquals(disabled, tint(R.id.toggleCrop))
        // Each of these three starts off; one click turns it on.
        for (id in listOf(R.id.toggleTimer, R.id.toggleDocumentMode, R.id.toggleFlash)) view(id).performClick()
        for (id in listOf(R.id.toggleCrop, R.id.toggleTimer, R.id.toggleDocumentMode, R.id.toggleFlash)) assertEquals(enabled, tint(id))

        // the thumbnail opens the preview with the images; its OK result replaces them
        view(R.id.photoPreview).performClick()
        // Captures the intent the thumbnail click started for a result instead of launching it.
        val preview = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PreviewActivity::class.java.name, preview.intent.component!!.className)
        // No image has been taken yet, so the list sent to the preview is empty.
        assertEquals(0, preview.intent.getParcelableArrayListExtra<Image>(ZenvariaScanner.IMAGES)!!.size)
        val image = Image("/scans/a.jpg", "/scans/a-original.jpg", listOf(Point(1, 2)), 320, 240, 270, ImageColor.Original)
        // Delivers the OK result as if the preview had finished, handing back one image.
        shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(ZenvariaScanner.IMAGES, arrayListOf(image)))

        // the image limit is reached: with next shown, a touch at the capture button's centre reaches
        // capture, not next (no OK result), and the message shows instead of the shutter
        shadowOf(Looper.getMainLooper()).idle()
        // Idling the main looper lets the posted UI updates run, after which next shows because
        // one image equals the limit of 1.
        assertEquals(View.VISIBLE, view(R.id.nextButton).visibility)
        // The centre in window coordinates is the view's window location plus half its size.
        val at = IntArray(2).also { view(R.id.capture).getLocationInWindow(it) }
        val x = at[0] + view(R.id.capture).width / 2f
        val y = at[1] + view(R.id.capture).height / 2f
        // A down and an up at the same point form a tap dispatched through the activity, so the
        // activity's own touch routing decides which button gets it.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The result code is still cancelled, so next did not run.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(View.VISIBLE, view(R.id.image_limit_reached_message).visibility)
        assertEquals(View.INVISIBLE, view(R.id.shutter).visibility)

        // next returns the images, the toggles' states and the colour
        view(R.id.nextButton).performClick()
        // next sets the OK result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals(listOf("/scans/a.jpg"), result.getParcelableArrayListExtra<Image>(ZenvariaScanner.IMAGES)!!.map { it.location })
        // The key is passed as the message so a failure names the extra that was false.
        for (key in listOf(ZenvariaScanner.CROP, ZenvariaScanner.TIMER_ENABLED, ZenvariaScanner.CREATE_MULTIPLE_RECEIPTS)) {
            assertEquals(key, true, result.getBooleanExtra(key, false))
        }
        assertEquals("Original", result.getStringExtra(ZenvariaScanner.COLOR))
        // Resets the static images so later tests do not inherit this one.
        ZenvariaScanner.images = ZenvariaScanner.Images()
    }

    @Test
    fun aFailedSaveShowsNoPreview() {
        // Launched with no extras; the scanner's views and listeners are still set, so the buttons
        // work.
        val activity = Robolectric.buildActivity(ZenvariaScanner::class.java).setup().get()
        fun view(id: Int) = activity.findViewById<View>(id)!!
        // an image taken earlier, handed back by the preview
        view(R.id.photoPreview).performClick()
        val image = Image("/scans/a.jpg", "/scans/a-original.jpg", listOf(Point(1, 2)), 320, 240, 270, ImageColor.Original)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(ZenvariaScanner.IMAGES, arrayListOf(image)))
        // Starts a capture, so the recognition result below arrives while a capture is in
        // progress.
        view(R.id.capture).performClick()
        // a result released before it is saved: the save fails
        val frame = nv21(320, 240, 60 to 40, 260 to 40, 260 to 190, 60 to 190)
        // The view size is 240 x 320, the frame's sides swapped for the 270 degree rotation.
        activity.onReceiptRecognitionEnded(DocumentDetector().detect(ImageFrame(frame, 320, 240, 270), 240, 320).apply { release() })
        // The block yields null until the indicator is GONE, so the wait ends only once the failed
        // save has been handled.
        awaitMain { view(R.id.success_indicator).visibility.takeIf { it == View.GONE } }
        // The preview stays hidden because nothing was saved.
        assertEquals(View.GONE, view(R.id.previewView).visibility)
    }
}
