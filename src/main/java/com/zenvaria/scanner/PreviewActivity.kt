/*
 * Shows a list of scanned images, received through the launching intent, in a swipeable pager with
 * one ReceiptImageFragment per page, and returns the possibly edited list when the user leaves.
 * The toolbar actions delete, crop, recolor or rotate the current page. Each edit goes through
 * storeImageAfterChanges, which always starts again from the image's original file: it re-applies
 * the color, the perspective crop and the accumulated rotation, then writes a JPEG to the image's
 * location. The images list is the same ArrayList the pager adapter reads, so changes to it show
 * up once the adapter is reassigned. setupActivity must run before setupViewPager, because it
 * loads that list.
 */
package com.zenvaria.scanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zenvaria.scanner.internal.ColorResolver
import com.zenvaria.scanner.internal.DocumentProcessor
import com.zenvaria.scanner.internal.ImageFrame
import com.zenvaria.scanner.internal.ImageSaver
import com.zenvaria.scanner.internal.ReceiptImageFragment
import com.zenvaria.scanner.internal.asAndroidPoints
import com.zenvaria.scanner.internal.asOpenCVPoints
import com.zenvaria.scanner.`object`.Image
import com.zenvaria.scanner.`object`.ImageColor
import com.zenvaria.scanner.view.ViewPagerFixed
import kotlinx.android.synthetic.main.activity_preview.*
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import kotlin.math.pow

class PreviewActivity : AppCompatActivity() {
    /**
     * Images shown and returned as the result; the adapter holds this same reference, so removals
     * and replacements here change what the pager counts and builds.
     */
    private var images = ArrayList<Image>()
    private lateinit var imagePagerAdapter: ImagePagerAdapter
    /**
     * True while the crop corners are being edited; it makes the back and home actions leave edit
     * mode instead of finishing.
     */
    private var inEdit: Boolean = false

    /**
     * Limits and JPEG quality copied from ZenvariaScanner.Setup in setupActivity and passed to
     * ImageSaver on every save.
     */
    private var resolutionMaxWidth: Int = 0
    private var resolutionMaxHeight: Int = 0
    private var outputQuality: Int = 0

    /**
     * Undoes the crop action's edit mode: swiping is re-enabled, the other actions are shown, and
     * the current image's isInEdit flag is cleared.
     */
    private fun disableEditMode() {
        pager.swipeEnabled = true
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.menu.findItem(R.id.action_rotate).isVisible = true
        toolbar.menu.findItem(R.id.action_color).isVisible = true
        toolbar.menu.findItem(R.id.action_crop).isVisible = true
        toolbar.menu.findItem(R.id.action_delete).isVisible = true
        inEdit = false
        val index = pager.currentItem
        val image = images[index]
        image.isInEdit = false
        images[index] = image

        // Reassigning the adapter rebuilds the pages, so the fragment is created again from
        // arguments without the edit flag; the index is read beforehand and set again afterward.
        pager.adapter = imagePagerAdapter
        pager.currentItem = index
    }

    /**
     * Back and home come here. In edit mode they only leave edit mode, and invalidateOptionsMenu
     * re-runs onCreateOptionsMenu, which hides save and fullscreen again. Otherwise the whole list
     * is returned with RESULT_OK.
     */
    private fun finishIntent() {
        if (inEdit) {
            disableEditMode()
            invalidateOptionsMenu()
        } else {
            val resultIntent = Intent().putParcelableArrayListExtra(ZenvariaScanner.IMAGES, images)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    /**
     * Shows an arrow only where a neighbouring page exists. With three images, position 0 hides
     * the left arrow and shows the right one, and position 2 does the opposite. With one or no
     * images, both arrows stay hidden.
     */
    private fun pageSelected(position: Int) {
        if (images.size > 1) {
            val navigateLeft = findViewById<ImageButton>(R.id.navigate_left)
            if (position > 0) {
                navigateLeft.visibility = View.VISIBLE

            } else {
                navigateLeft.visibility = View.GONE
            }
            if (position < images.size - 1) {
                val navigateRight = findViewById<ImageButton>(R.id.navigate_right)
                navigateRight.visibility = View.VISIBLE
            } else {
                val navigateRight = findViewById<ImageButton>(R.id.navigate_right)
                navigateRight.visibility = View.GONE
            }
        } else {
            val navigateLeft = findViewById<ImageButton>(R.id.navigate_left)
            navigateLeft.visibility = View.GONE
            val navigateRight = findViewById<ImageButton>(R.id.navigate_right)
            navigateRight.visibility = View.GONE
        }
    }

    private fun setupActivity() {
        // The launching intent must carry the image list under ZenvariaScanner.IMAGES; without it,
        // the !! throws here.
        images = intent.getParcelableArrayListExtra(ZenvariaScanner.IMAGES)!!
        resolutionMaxWidth = ZenvariaScanner.Setup.images.resolutionMaxWidth
        resolutionMaxHeight = ZenvariaScanner.Setup.images.resolutionMaxHeight
        outputQuality = ZenvariaScanner.Setup.images.outputQuality

        window.statusBarColor = ColorResolver.resolveColor(this, ZenvariaScanner.Setup.colors.primaryColorDark)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(ColorResolver.resolveColor(this, ZenvariaScanner.Setup.colors.primaryColor))

        val reviewIconColor = ColorResolver.resolveColor(this, ZenvariaScanner.Setup.colors.reviewIconColor)
        toolbar.navigationIcon?.colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        reviewIconColor,
                        BlendModeCompat.SRC_ATOP)

        // Both arrows start hidden; setupViewPager calls pageSelected for the first page shown.
        findViewById<ImageButton>(R.id.navigate_left).visibility = View.GONE
        findViewById<ImageButton>(R.id.navigate_right).visibility = View.GONE

        // Each arrow moves exactly one page. The arrow is hidden at either end, so these handlers
        // do not step past the list.
        findViewById<ImageButton>(R.id.navigate_left).setOnClickListener {
            pager.currentItem = pager.currentItem - 1
        }

        findViewById<ImageButton>(R.id.navigate_right).setOnClickListener {
            pager.currentItem = pager.currentItem + 1
        }

        // Keeps the arrows in step with swipes as well as with arrow clicks.
        findViewById<ViewPagerFixed>(R.id.pager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                pageSelected(position)
            }
        })
    }

    /**
     * Builds a fresh adapter over the current list and opens on the last image; with 4 images that
     * is position 3. This also runs after each delete.
     */
    private fun setupViewPager() {
        val overlayColor = ColorResolver.resolveColor(this, ZenvariaScanner.Setup.colors.overlayColor)
        imagePagerAdapter = ImagePagerAdapter(supportFragmentManager, overlayColor, images)
        val imageCount = images.size
        var setPosition = imageCount-1
        pager.adapter = imagePagerAdapter
        // An empty list finishes the activity with an empty result. The code below still runs, and
        // clamps the position -1 to 0.
        if(images.size == 0){
            finishIntent()
        }
        if (setPosition <= 0) {
            setPosition = 0
        }
        pager.currentItem = setPosition
        pageSelected(setPosition)
    }

    /**
     * Creates a new fragment for each page. The fragment gets the image and the overlay color
     * through its arguments and its page position through index, which the menu handlers match
     * against pager.currentItem. Only the current page's fragment is resumed.
     */
    class ImagePagerAdapter(fm: FragmentManager, private val overlayColor: Int,
                            private val images: ArrayList<Image>) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return images.size
        }

        override fun getItem(position: Int): Fragment {
            val image = images[position]
            val f: ReceiptImageFragment = ReceiptImageFragment()
            val args = Bundle()
            args.putParcelable("image", image)
            args.putInt("overlayColor", overlayColor)
            f.arguments = args
            f.index = position
            return f
        }
    }

    private fun storeImageAfterChanges(image: Image, index: Int, newBounds: List<Point>) {
        // Crops the original image to the given bounds, applies the chosen color and rotation,
        // and writes the result to the image's location.
        val documentProcessor = DocumentProcessor()
        // When originalRotation is a multiple of 90, including 0, the original width and height
        // are swapped for the frame.
        val width: Int = if (image.originalRotation % 90 == 0) image.originalHeight else image.originalWidth
        val height: Int = if (image.originalRotation % 90 == 0) image.originalWidth else image.originalHeight
        val imageFrame = ImageFrame(null, width, height, 0)
        val mat: Mat

        val points = newBounds.toMutableList()
        val originalLocation = image.originalLocation
        val color = image.color
        val afterRotation = image.afterRotation
        //apply transformation
        val sourceMat = Imgcodecs.imread(originalLocation, Imgcodecs.IMREAD_UNCHANGED)

        mat = Mat(imageFrame.width, imageFrame.height, CvType.CV_8UC1)
        Imgproc.cvtColor(sourceMat, mat, Imgproc.COLOR_BGR2RGBA)
        // Grayscale and BlackWhite give a single-channel Mat; every other color gives RGBA.
        when (color) {
            ImageColor.Grayscale -> {
                Imgproc.cvtColor(sourceMat, mat, Imgproc.COLOR_BGR2GRAY)
            }
            ImageColor.BlackWhite -> {
                Imgproc.cvtColor(sourceMat, mat, Imgproc.COLOR_BGR2GRAY)
                // Gaussian adaptive threshold: a pixel becomes 255 if it is brighter than the
                // weighted mean of its 11×11 neighbourhood minus 2, otherwise 0.
                Imgproc.adaptiveThreshold(mat, mat, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 11, 2.0)
            }
            else -> {
                Imgproc.cvtColor(sourceMat, mat, Imgproc.COLOR_BGR2RGBA)
            }
        }
        sourceMat.release()
        //reorder bounds
        val reorderedBounds = documentProcessor.cornerFinder.findCorners(points)
        // The code relies on findCorners returning the corners in the order top-left, top-right,
        // bottom-right, bottom-left; the destination points below use the same order.
        val topLeft = org.opencv.core.Point(reorderedBounds[0].x.toDouble(), reorderedBounds[0].y.toDouble())
        val topRight = org.opencv.core.Point(reorderedBounds[1].x.toDouble(), reorderedBounds[1].y.toDouble())
        val bottomRight = org.opencv.core.Point(reorderedBounds[2].x.toDouble(), reorderedBounds[2].y.toDouble())
        val bottomLeft = org.opencv.core.Point(reorderedBounds[3].x.toDouble(), reorderedBounds[3].y.toDouble())
        val bottomEdgeWidth = kotlin.math.sqrt(kotlin.math.abs(bottomRight.x - bottomLeft.x).pow(2) + kotlin.math.abs(bottomRight.y - bottomLeft.y).pow(2))
        val topEdgeWidth= kotlin.math.sqrt(kotlin.math.abs(topRight.x - topLeft.x).pow(2) + kotlin.math.abs(topRight.y - topLeft.y).pow(2))
        // The output takes the longer of each pair of opposite edges. With TL(0,0), TR(100,0),
        // BR(110,200) and BL(0,190), the top edge is 100 and the bottom is about 110.45, giving
        // width 110; the left edge is 190 and the right is about 200.25, giving height 200.
        val outputWidth = if (bottomEdgeWidth > topEdgeWidth) bottomEdgeWidth else topEdgeWidth

        val rightEdgeHeight = kotlin.math.sqrt(kotlin.math.abs(topRight.x - bottomRight.x).pow(2) + kotlin.math.abs(topRight.y - bottomRight.y).pow(2))
        val leftEdgeHeight = kotlin.math.sqrt(kotlin.math.abs(topLeft.x - bottomLeft.x).pow(2) + kotlin.math.abs(topLeft.y - bottomLeft.y).pow(2))
        val outputHeight = if (rightEdgeHeight > leftEdgeHeight) rightEdgeHeight else leftEdgeHeight

        val outputW: Int = outputWidth.toInt()
        val outputH: Int = outputHeight.toInt()

        val sourcePoints = with(DocumentProcessor) { reorderedBounds.toMatOfPoint2f() }
        val destinationPoints = MatOfPoint2f(
                org.opencv.core.Point(0.0, 0.0),
                org.opencv.core.Point(outputW.toDouble(), 0.0),
                org.opencv.core.Point(outputW.toDouble(), outputH.toDouble()),
                org.opencv.core.Point(0.0, outputH.toDouble())
        )
        // Maps the selected quadrilateral onto an upright outputW×outputH rectangle;
        // warpPerspective then samples the converted image through that mapping.
        val transformation: Mat = Imgproc.getPerspectiveTransform(sourcePoints, destinationPoints)
        val transformed = Mat(Size(outputW.toDouble(), outputH.toDouble()), mat.type())
        Imgproc.warpPerspective(mat, transformed, transformation, Size(outputW.toDouble(), outputH.toDouble()))
        // The native Mats are released as soon as they are no longer needed, because their memory
        // lies outside the Java heap.
        mat.release()
        sourcePoints.release()
        destinationPoints.release()
        transformation.release()
        //rotate final result
        val resultBitmap = Bitmap.createBitmap(transformed.width(), transformed.height(), Bitmap.Config.RGB_565)
        Utils.matToBitmap(transformed, resultBitmap)
        transformed.release()
        val matrix = Matrix()
        // afterRotation drops by 90 on each rotate tap, so negating it gives a positive, clockwise
        // angle. For example, -90 gives +90, and -180 turns the crop upside down.
        matrix.postRotate(-(imageFrame.rotation + afterRotation).toFloat())
        val finalResultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, outputW, outputH, matrix, true)
        // createBitmap can return the source bitmap itself when no transformation is needed, so
        // the source is recycled only when a new bitmap was made.
        if (finalResultBitmap != resultBitmap) resultBitmap.recycle()
        ImageSaver.saveBitmapAsJpeg(finalResultBitmap,image.location, resolutionMaxWidth, resolutionMaxHeight, outputQuality)
        finalResultBitmap.recycle()
        images[index] = image
        // Reassigning the adapter rebuilds the fragments, so the page reloads the newly written
        // file; the index is then set again.
        pager.adapter = imagePagerAdapter
        pager.currentItem = index
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)


        // setupActivity fills images before setupViewPager hands that list to the adapter.
        setupActivity()
        setupViewPager()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.context_image_preview, menu)
        // Save and fullscreen are only useful while cropping; the crop action shows them.
        menu.findItem(R.id.action_fullscreen).isVisible = false
        menu.findItem(R.id.action_save).isVisible = false

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finishIntent()
            }
            // Removes the current image from the shared list and rebuilds the pager. Deleting the
            // last image makes setupViewPager return an empty result and finish.
            R.id.action_delete -> {
                val index = pager.currentItem
                images.removeAt(index)
                setupViewPager()
            }
            // Enters edit mode. Swiping is turned off so that dragging a corner does not change
            // the page, and only save, fullscreen and crop-related controls remain. Setting
            // isInEdit and reassigning the adapter recreates the fragment with that flag in its
            // arguments.
            R.id.action_crop -> {
                item.isVisible = false
                pager.swipeEnabled = false
                val toolbar = findViewById<Toolbar>(R.id.toolbar)
                toolbar.menu.findItem(R.id.action_rotate).isVisible = false
                toolbar.menu.findItem(R.id.action_color).isVisible = false
                toolbar.menu.findItem(R.id.action_save).isVisible = true
                toolbar.menu.findItem(R.id.action_fullscreen).isVisible = true
                toolbar.menu.findItem(R.id.action_delete).isVisible = false
                inEdit = true
                val index = pager.currentItem
                val image = images[index]
                image.isInEdit = true
                images[index] = image
                pager.adapter = imagePagerAdapter
                pager.currentItem = index
            }
            R.id.action_save -> {
                val index = pager.currentItem
                var saved = true
                // Every fragment in the manager is cast to ReceiptImageFragment outside the try,
                // so any other kind of fragment would throw here. Only the fragment whose index
                // matches the current page is used.
                val fragments = supportFragmentManager.fragments
                for (fragment in fragments) {
                    val thisFragment = fragment as ReceiptImageFragment
                    if (thisFragment.index == index) {
                        try {
                            val points = thisFragment.getMappedPoints(false)
                            val image = images[index]
                            // The file is cropped with getMappedPoints(false). Only after that
                            // succeeds is boundList set from getMappedPoints(true), so a failed
                            // save leaves boundList unchanged.
                            storeImageAfterChanges(image, index, points)
                            image.boundList = thisFragment.getMappedPoints(true)
                            images[index] = image
                        } catch (e: Exception) {
                            e.printStackTrace()
                            saved = false
                        }
                    }
                }
                // A failed save stays in edit mode, so the dragged corners are not lost.
                if (saved) {
                    val toolbar = findViewById<Toolbar>(R.id.toolbar)
                    toolbar.menu.findItem(R.id.action_fullscreen).isVisible = false
                    item.isVisible = false
                    disableEditMode()
                }
            }
            // Resets the crop selection to the whole original image without saving. The full-image
            // corners are ordered, fitted to the photo view's on-screen rectangle, and set as the
            // editable edges.
            R.id.action_fullscreen -> {
                val index = pager.currentItem
                val fragments = supportFragmentManager.fragments
                for (fragment in fragments) {
                    val thisFragment = fragment as ReceiptImageFragment
                    if (thisFragment.index == index) {
                        try {
                            val originalPoints: MutableList<org.opencv.core.Point> = ArrayList()
                            originalPoints.add(org.opencv.core.Point(0.0, 0.0))
                            originalPoints.add(org.opencv.core.Point(thisFragment.image.originalWidth.toDouble(), 0.0))
                            originalPoints.add(org.opencv.core.Point(thisFragment.image.originalWidth.toDouble(), thisFragment.image.originalHeight.toDouble()))
                            originalPoints.add(org.opencv.core.Point(0.0, thisFragment.image.originalHeight.toDouble()))
                            val points = thisFragment.cornerFinder.findCorners(originalPoints.asAndroidPoints())
                            val attacher = thisFragment.photoView.attacher
                            val rect = attacher.getDisplayRect()
                            val transformedFullscreen = points.asOpenCVPoints()
                            val calculated = ReceiptImageFragment.fitPointsForDisplay(transformedFullscreen, thisFragment.image.originalWidth,
                                    thisFragment.image.originalHeight,
                                    thisFragment.image.originalRotation,
                                    rect.width().toInt(),
                                    rect.height().toInt(),
                                    rect.top.toInt(),
                                    rect.left.toInt())
                            val fullScreenPoints = thisFragment.cornerFinder.findCorners(calculated.asAndroidPoints())
                            thisFragment.receiptBoundsView.setEdges(fullScreenPoints, true)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

            }
            // Only Original and Grayscale are handled here. The choice is also stored as the
            // global default color in ZenvariaScanner.Setup, so it outlasts this image.
            R.id.action_color_original, R.id.action_color_grayscale-> {
                val selectedColor = when (item.itemId) {
                    R.id.action_color_original -> ImageColor.Original
                    else -> ImageColor.Grayscale
                }
                ZenvariaScanner.Setup.colors.defaultColor.color = selectedColor
                val index = pager.currentItem
                val fragments = supportFragmentManager.fragments
                for (fragment in fragments) {
                    val thisFragment = fragment as ReceiptImageFragment
                    if (thisFragment.index == index) {
                        val image = images[index]
                        val color = image.color
                        try {
                            // The fragment's current points are used, so the existing crop is kept
                            // while the color is re-applied.
                            val points = thisFragment.getImagePoints()
                            image.color = selectedColor
                            storeImageAfterChanges(image, index, points)
                        } catch (e: Exception) {
                            // The file was not rewritten, so the image keeps the colour it shows.
                            image.color = color
                            e.printStackTrace()
                        }
                    }
                }
            }
            R.id.action_rotate -> {
                val index = pager.currentItem
                val fragments = supportFragmentManager.fragments
                for (fragment in fragments) {
                    val thisFragment = fragment as ReceiptImageFragment
                    if (thisFragment.index == index) {
                        val image = images[index]
                        val afterRotation = image.afterRotation
                        try {
                            val points = thisFragment.getImagePoints()
                            // Rotation accumulates with no wrapping: -90, -180, -270, -360 and so
                            // on. Because the angle is applied to the original each time, -360
                            // renders the same as 0.
                            image.afterRotation = afterRotation - 90
                            storeImageAfterChanges(image, index, points)
                        } catch (e: Exception) {
                            // The file was not rewritten, so the image keeps the rotation it shows.
                            image.afterRotation = afterRotation
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
        // Every handled action also falls through to the superclass call.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Re-tints the toolbar icons each time the menu is prepared, including after
     * invalidateOptionsMenu; missing items or icons are skipped through the null-safe calls.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val reviewIconColor = ColorResolver.resolveColor(this, ZenvariaScanner.Setup.colors.reviewIconColor)
        menu?.findItem(R.id.action_rotate)?.icon?.setTint(reviewIconColor)
        menu?.findItem(R.id.action_color)?.icon?.setTint(reviewIconColor)
        menu?.findItem(R.id.action_save)?.icon?.setTint(reviewIconColor)
        menu?.findItem(R.id.action_fullscreen)?.icon?.setTint(reviewIconColor)
        menu?.findItem(R.id.action_delete)?.icon?.setTint(reviewIconColor)
        menu?.findItem(R.id.action_crop)?.icon?.setTint(reviewIconColor)
        return super.onPrepareOptionsMenu(menu)
    }
}
