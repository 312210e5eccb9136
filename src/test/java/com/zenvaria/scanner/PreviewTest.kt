/*
 * Robolectric tests that drive PreviewActivity the way a user would. Each test first builds
 * scanned images by running synthetic NV21 frames through DocumentDetector and the shared save
 * helper, then starts the activity with them as the "images" extra. It then presses menu items,
 * arrows and dragged corners and checks the results: pager position, arrow visibility, image sizes
 * read back from disk, the crop bounds and the list in the result intent. awaitMain turns the main
 * looper between steps so that image loads and fragment setup can finish. ZenvariaScanner's
 * default colour is global state that recolouring changes, so it is put back after each test.
 */
package com.zenvaria.scanner

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import com.zenvaria.scanner.internal.DocumentDetector
import com.zenvaria.scanner.internal.ImageFrame
import com.zenvaria.scanner.internal.ReceiptImageFragment
import com.zenvaria.scanner.`object`.Image
import com.zenvaria.scanner.`object`.ImageColor
import com.zenvaria.scanner.view.ReceiptBoundsView
import com.zenvaria.scanner.view.ViewPagerFixed
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class PreviewTest {

    @get:Rule
    val folder = TemporaryFolder()

    /** Two scans as the scanner makes them: 200 x 150 and 160 x 100 documents in 320 x 240 frames turned 270 degrees. */
    private fun scans(): ArrayList<Image> {
        // A new Images holder is assigned before each scan set, so the global scanner state left
        // by an earlier test is replaced.
        ZenvariaScanner.images = ZenvariaScanner.Images()
        return arrayListOf(60 to 40, 80 to 70).mapTo(ArrayList()) { (x, y) ->
            val right = 320 - x
            // For (60, 40) the corners come out as (60, 40), (260, 40), (260, 220) and (60, 220);
            // for (80, 70) they are (80, 70), (240, 70), (240, 180) and (80, 180).
            val bottom = 240 - y + 50 - x / 2
            // The corners go top-left, top-right, bottom-right, bottom-left, the clockwise order
            // that nv21's inside test needs.
            val frame = nv21(320, 240, x to y, right to y, right to bottom, x to bottom)
            // The saved paths, bounds, original size, rotation and colour are copied into an
            // Image, the form that PreviewActivity reads from its intent.
            val saved = save(DocumentDetector().detect(ImageFrame(frame, 320, 240, 270), 240, 320), folder.root)
            Image(saved.imageLocation, saved.originalImageLocation, saved.receiptBoundList,
                saved.originalWidth, saved.originalHeight, saved.originalRotation, saved.color)
        }
    }

    /**
     * setup() takes the activity through create, start and resume. The awaitMain call's value is
     * true at once, so it idles the main looper for exactly one 10 ms step, which lets posted work
     * run before the test looks at the views.
     */
    private fun launch(images: ArrayList<Image>): PreviewActivity {
        // the host app's provider, from the manifest, that Picasso.get() reads its context from
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val intent = Intent(RuntimeEnvironment.getApplication(), PreviewActivity::class.java).putParcelableArrayListExtra("images", images)
        return Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get().also { awaitMain<Boolean> { true } }
    }

    /**
     * Decodes the saved JPEG from disk, so the checks follow what rotating, recolouring or
     * cropping actually wrote to the file.
     */
    private fun size(path: String) = BitmapFactory.decodeFile(path).let { it.width to it.height }

    /**
     * Each side may differ by up to the tolerance, which absorbs rounding from scaling and JPEG;
     * with the default of 3, (150, 200) against (152, 198) passes.
     */
    private fun near(expected: Pair<Int, Int>, actual: Pair<Int, Int>, tolerance: Int = 3) =
        assertTrue("$expected ~ $actual", abs(expected.first - actual.first) <= tolerance && abs(expected.second - actual.second) <= tolerance)

    /**
     * The result code must be RESULT_OK; a missing "images" extra fails at the !!.
     */
    private fun returned(activity: Activity): List<Image> {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent.getParcelableArrayListExtra("images")!!
    }

    /**
     * ORIGINAL is an enum entry whose color can be reassigned, so a change one test makes would
     * outlast that test in the same JVM.
     */
    @After
    fun restoreDefaultColour() {
        ZenvariaScanner.DefaultColor.ORIGINAL.color = ImageColor.Original
    }

    /**
     * The pager opens on the last of the two scans. Deleting there removes the page currently
     * shown, and leaving with home returns the images that are left.
     */
    @Test
    fun pagesDeletesAndReturns() {
        val images = scans()
        // Kept before launching, so the returned list can be checked against the second scan's
        // file.
        val second = images[1].location
        val activity = launch(images)
        val pager = activity.findViewById<ViewPagerFixed>(R.id.pager)!!
        fun arrows() = listOf(R.id.navigate_left, R.id.navigate_right).map { activity.findViewById<View>(it)!!.visibility }
        // Index 1 is the last page, so only the left arrow shows.
        assertEquals(1, pager.currentItem)
        assertEquals(listOf(View.VISIBLE, View.GONE), arrows())
        activity.findViewById<View>(R.id.navigate_left)!!.performClick()
        assertEquals(0, pager.currentItem)
        assertEquals(listOf(View.GONE, View.VISIBLE), arrows())

        // The current page is now 0, so the first scan is the one removed.
        shadowOf(activity).clickMenuItem(R.id.action_delete)
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals(listOf(second), returned(activity).map { it.location })
        // deleting the last image ends the preview with an empty list
        shadowOf(activity).clickMenuItem(R.id.action_delete)
        assertTrue(activity.isFinishing)
        assertEquals(0, returned(activity).size)
    }

    /**
     * Every edit is made on images[1], the page shown at launch, and is checked on the file it
     * rewrites.
     */
    @Test
    fun rotatesAndRecolours() {
        val images = scans()
        val activity = launch(images)
        val file = images[1].location
        val (width, height) = size(file)
        // Rotating rewrites the same file with width and height swapped.
        shadowOf(activity).clickMenuItem(R.id.action_rotate)
        near(height to width, size(file))

        // Recolouring keeps the rotated size. The centre pixel's red and green may differ by up to
        // 10 to allow for channel rounding.
        shadowOf(activity).clickMenuItem(R.id.action_color_grayscale)
        near(height to width, size(file))
        val bitmap = BitmapFactory.decodeFile(file)
        val pixel = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        assertTrue(abs(Color.red(pixel) - Color.green(pixel)) <= 10)
        // Recolouring also becomes the scanner's default, which is why restoreDefaultColour runs
        // after each test.
        assertEquals(ImageColor.Grayscale, ZenvariaScanner.colors.defaultColor.color)
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals(ImageColor.Grayscale, returned(activity)[1].color)
    }

    /**
     * Crop mode is set up over later looper turns. awaitMain keeps polling until the fragment for
     * the current page is in edit mode, has a view and shows its bounds view. Every fragment in
     * the manager is cast to ReceiptImageFragment.
     */
    private fun editedFragment(activity: PreviewActivity): ReceiptImageFragment {
        shadowOf(activity).clickMenuItem(R.id.action_crop)
        val index = activity.findViewById<ViewPagerFixed>(R.id.pager)!!.currentItem
        return awaitMain {
            activity.supportFragmentManager.fragments.map { it as ReceiptImageFragment }
                .firstOrNull { it.index == index && it.image.isInEdit && it.view != null && it.receiptBoundsViewShown() }
        }
    }

    /**
     * It is only called after the check for a view that is not null, earlier in the same && chain,
     * so the !! holds there.
     */
    private fun ReceiptImageFragment.receiptBoundsViewShown() =
        view!!.findViewById<View>(R.id.receipt_bounds_view)!!.visibility == View.VISIBLE

    /**
     * The drag is one DOWN, one MOVE and one UP, all at time 0, so each whole jump reaches the
     * view as a single step.
     */
    private fun drag(view: View, from: Point, to: Point) {
        for ((action, p) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x.toFloat(), p.y.toFloat(), 0))
        }
    }

    @Test
    fun cropsWithDraggedCornersAndTheFullFrame() {
        val images = scans()
        val activity = launch(images)
        val file = images[1].location
        val (width, height) = size(file)

        var fragment = editedFragment(activity)
        // the pages hold still while corners are dragged, and page again once the crop is saved
        val pager = activity.findViewById<ViewPagerFixed>(R.id.pager)!!
        // Paging stays off from the crop click until the save.
        assertFalse(pager.swipeEnabled)
        val bounds = fragment.receiptBoundsView
        // The stub attacher gives this rectangle as the drawable's bounds mapped through the image
        // matrix, plus padding.
        val rect = fragment.photoView.attacher.displayRect
        // The points are copied, so corners keeps the starting positions whatever the view later
        // does with its own points.
        val corners = bounds.getUpdatedPoints().map { Point(it) }
        // the top-left corner dragged past the image stops at the image's top-left
        drag(bounds, corners[0], Point(-500, -500))
        assertEquals(Point(rect.left.toInt(), rect.top.toInt()), bounds.getUpdatedPoints()[0])
        // dragged onto the opposite corner, it stays clear of its neighbours
        drag(bounds, bounds.getUpdatedPoints()[0], corners[2])
        val moved = bounds.getUpdatedPoints()[0]
        // Corner 1 is the top-right corner and corner 3 the bottom-left; the moved corner must
        // stay left of the first and above the second.
        assertTrue("$moved", moved.x < corners[1].x && moved.y < corners[3].y)
        // Dragging back past the image clamps the corner to its top-left, which widens the crop.
        drag(bounds, moved, Point(-500, -500))
        shadowOf(activity).clickMenuItem(R.id.action_save)
        assertTrue(pager.swipeEnabled)
        // the crop now runs from the original's top-left corner: larger on both sides
        val (croppedWidth, croppedHeight) = size(file)
        // Both sides must grow by more than 20 pixels.
        assertTrue("$width x $height -> $croppedWidth x $croppedHeight", croppedWidth > width + 20 && croppedHeight > height + 20)
        // the bounds are kept in frame pixels: the original's top-left is the frame's (0, 240)
        assertTrue(images[1].boundList.toString(), images[1].boundList.any { abs(it.x) <= 3 && abs(it.y - 240) <= 3 })

        // A second edit round on the same page checks that fullscreen and then save give the whole
        // frame.
        fragment = editedFragment(activity)
        shadowOf(activity).clickMenuItem(R.id.action_fullscreen)
        val full = fragment.photoView.attacher.displayRect
        // Fullscreen puts the corners on the display rectangle in the order top-left, top-right,
        // bottom-right, bottom-left.
        assertEquals(listOf(Point(full.left.toInt(), full.top.toInt()), Point(full.right.toInt(), full.top.toInt()),
            Point(full.right.toInt(), full.bottom.toInt()), Point(full.left.toInt(), full.bottom.toInt())),
            fragment.receiptBoundsView.getUpdatedPoints())
        shadowOf(activity).clickMenuItem(R.id.action_save)
        // The whole 320 x 240 frame, turned upright, is 240 wide and 320 high.
        near(240 to 320, size(file))
    }

    /**
     * Drives a ReceiptBoundsView directly with a 400 x 400 area and a 50-pixel margin. Corners are
     * listed top-left, top-right, bottom-right, bottom-left.
     */
    @Test
    fun draggedCornersStayWithinTheImageAndClearOfTheirNeighbours() {
        val bounds = ReceiptBoundsView(RuntimeEnvironment.getApplication())
        bounds.boundRight = 400
        bounds.boundBottom = 400
        bounds.setPointMargin(50)
        bounds.setEdges(listOf(Point(100, 100), Point(300, 100), Point(300, 300), Point(100, 300)), true)
        // not listening: the touch passes through
        drag(bounds, Point(100, 100), Point(150, 150))
        assertEquals(Point(100, 100), bounds.getUpdatedPoints()[0])

        bounds.setListenForDrag(true)
        // The corner is clamped to (0, 0), the top-left of the 400 x 400 area.
        drag(bounds, Point(100, 100), Point(-50, -50))
        assertEquals(Point(0, 0), bounds.getUpdatedPoints()[0])
        // past the neighbours' margin, x is held at 300 - 50
        drag(bounds, Point(0, 0), Point(280, 150))
        assertEquals(Point(250, 150), bounds.getUpdatedPoints()[0])
        // across the diagonal through the neighbours the move is refused
        drag(bounds, Point(250, 150), Point(260, 240))
        // Corner 0's neighbours (300, 100) and (100, 300) lie on x + y = 400. The point (260, 240)
        // sums to 500, past that line, so the corner stays at (250, 150).
        assertEquals(Point(250, 150), bounds.getUpdatedPoints()[0])
        // the bottom-right corner dragged toward the bottom-left one moves, as the others do
        drag(bounds, Point(300, 300), Point(160, 280))
        // 160 is more than 50 right of the bottom-left corner's 100, and 160 + 280 = 440 stays on
        // the bottom-right side of x + y = 400, so the move is kept.
        assertEquals(Point(160, 280), bounds.getUpdatedPoints()[2])
    }

    /**
     * The arguments after the frame size and rotation are width, height, top and left. A frame
     * point (x, y) comes out at (left + (240 - y) * scale, top + x * scale). For example, (0, 0)
     * at scale 0.5 gives (10 + 120, 20) = (130, 20).
     */
    @Test
    fun framePointsAreFittedToTheDisplayedImage() {
        // a 320 x 240 frame at the camera's 270 degrees is shown upright, 240 wide and 320 high
        val frame = mutableListOf(org.opencv.core.Point(0.0, 0.0), org.opencv.core.Point(320.0, 0.0),
            org.opencv.core.Point(320.0, 240.0), org.opencv.core.Point(0.0, 240.0))
        fun fit(width: Int, height: Int, top: Int, left: Int) =
            ReceiptImageFragment.fitPointsForDisplay(frame, 320, 240, 270, width, height, top, left).map { Point(it.x.roundToInt(), it.y.roundToInt()) }
        // scaled by half and moved to the displayed rectangle
        assertEquals(listOf(Point(130, 20), Point(130, 180), Point(10, 180), Point(10, 20)), fit(120, 160, 20, 10))
        // a rectangle of another shape: the larger scale, centred
        assertEquals(listOf(Point(240, -20), Point(240, 300), Point(0, 300), Point(0, -20)), fit(240, 280, 0, 0))
    }
}

