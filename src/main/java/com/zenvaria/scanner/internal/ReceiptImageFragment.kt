/*
 * Shows one scanned receipt image in a PhotoView loaded by Picasso, and in edit mode lets the user
 * drag the receipt's bound points while a circular preview magnifies the spot under the finger.
 * onCreate reads the Image and overlay colour from the fragment arguments, and onCreateView picks
 * the file to load and the load callback. When an edit-mode load succeeds, the stored bounds go
 * from image pixels to view coordinates through rotation, scaling and the PhotoView display
 * rectangle, and are handed to ReceiptBoundsView. Each drag then crops a padded copy of the image
 * around the finger into the preview. getMappedPoints runs the mapping back to image pixels, and
 * the companion holds the shared geometry helpers.
 */
package com.zenvaria.scanner.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.github.chrisbanes.photoview.PhotoView
import com.zenvaria.scanner.R
import com.zenvaria.scanner.`object`.Image
import com.zenvaria.scanner.view.ReceiptBoundsView
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import de.hdodenhof.circleimageview.CircleImageView
import org.opencv.core.Point
import android.graphics.Point as BitmapPoint

class ReceiptImageFragment : Fragment() {
    /**
     * Read from the "image" argument in onCreate; a missing argument throws there through !!.
     */
    lateinit var image: Image
    lateinit var photoView: PhotoView
    /**
     * Only assigned when image.isInEdit, so getMappedPoints throws
     * UninitializedPropertyAccessException for images not in edit mode.
     */
    lateinit var receiptBoundsView: ReceiptBoundsView
    lateinit var previewHolder: RelativeLayout
    lateinit var previewCross: ImageView
    lateinit var previewView: CircleImageView
    var index = 0
    /**
     * Colour for the bounds, preview border and crosshair; taken from the "overlayColor" argument,
     * falling back to the SDK primary colour when the key is absent.
     */
    private var overlayColor = 0
    val cornerFinder = CornerFinder()

    /**
     * Returns the stored bounds turned by the stored rotation into the rotated image's pixel
     * space, with no view scaling; fractional coordinates are truncated by asAndroidPoints, and no
     * view needs to be laid out.
     */
    fun getImagePoints(): List<BitmapPoint> {
        val points = image.boundList.asOpenCVPoints()
        return rotatePoints(points, image.originalWidth, image.originalHeight, image.originalRotation).asAndroidPoints()
    }

    /**
     * Converts the points currently held by receiptBoundsView from view coordinates back to image
     * pixels, using the PhotoView display rectangle as it is at the time of the call; with
     * undoRotation the stored rotation is reversed as well.
     */
    fun getMappedPoints(undoRotation: Boolean): List<BitmapPoint> {
        // The rectangle's size and offset are cast to Int below, so sub-pixel parts are dropped
        // before mapping.
        val matrixRect = photoView.attacher.displayRect
        val updatedPoints = receiptBoundsView.getUpdatedPoints().asOpenCVPoints()

        return mapPointsToView(
            updatedPoints,
            image.originalWidth,
            image.originalHeight,
            image.originalRotation,
            matrixRect.width().toInt(),
            matrixRect.height().toInt(),
            matrixRect.top.toInt(),
            matrixRect.left.toInt(),
            undoRotation
        ).asAndroidPoints()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing argument bundle or image fails here with a NullPointerException rather than
        // later on first use of the lateinit field.
        image = arguments?.getParcelable<Image>("image")!!
        overlayColor = arguments?.getInt(
            "overlayColor",
            ResourcesCompat.getColor(resources, R.color.zenvaria_scanner_sdk_color_Primary, null)
        )!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_image, container, false)
        val progressBar = rootView.findViewById<View>(R.id.progressBar)
        photoView = rootView.findViewById(R.id.image)
        previewView = rootView.findViewById(R.id.previewImage)
        previewHolder = rootView.findViewById(R.id.previewHolder)
        previewCross = rootView.findViewById(R.id.previewCross)
        previewView.setBorderColor(overlayColor)
        val picassoRequest: RequestCreator
        var callback: Callback

        // Edit mode loads the unprocessed file and builds the draggable bounds once loading
        // finishes; otherwise the processed file is shown and only the spinner is handled.
        if (image.isInEdit) {
            receiptBoundsView = rootView.findViewById(R.id.receipt_bounds_view)
            receiptBoundsView.setColor(overlayColor)
            // NO_CACHE and NO_STORE make Picasso skip reading and writing its memory cache, so
            // each display decodes the file again; fit() waits until photoView is measured and
            // resizes the image to it.
            picassoRequest = Picasso.get()
                .load(image.originalFilePath)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .fit()
                .centerInside()

            callback = object : Callback {
                override fun onSuccess() {
                    // Zoom is turned off so that the display rectangle read next stays the one the
                    // bounds are mapped against for the rest of the edit.
                    photoView.setZoomable(false)
                    val matrixRect = photoView.attacher.displayRect
                    val bmOptions = BitmapFactory.Options()
                    bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888
                    // Full-resolution decode used only as the source for the magnifier crops.
                    val originalImage = BitmapFactory.decodeFile(image.originalLocation, bmOptions)
                    // The padding equals the preview holder's size, so a holder-sized crop centred
                    // on any image pixel, even one on the edge, stays inside the enlarged bitmap;
                    // for example, a 1000x800 image with a 200x200 holder becomes 1400x1200, with
                    // the image drawn at (200, 200).
                    val paddingW = previewHolder.width
                    val paddingH = previewHolder.height
                    val enlargedImage = Bitmap.createBitmap(
                        originalImage.width + paddingW * 2,
                        originalImage.height + paddingH * 2,
                        Bitmap.Config.ARGB_8888
                    )
                    val cv = Canvas(enlargedImage)
                    // Black fills the padding, so a crop past the image edge shows black.
                    cv.drawARGB(255, 0, 0, 0)
                    cv.drawBitmap(
                        originalImage,
                        paddingW.toFloat(),
                        paddingH.toFloat(),
                        null
                    )
                    // The decode is no longer needed once it is copied; enlargedImage is what the
                    // drag listener captures and crops on every move.
                    originalImage.recycle()
                    val updatedPoints = image.boundList.asOpenCVPoints()

                    // Stored bounds in image pixels become view coordinates here, using the same
                    // rectangle that is later set as the bounds view's limits.
                    val mappedPoints = fitPointsForDisplay(
                        updatedPoints,
                        image.originalWidth,
                        image.originalHeight,
                        image.originalRotation,
                        matrixRect.width().toInt(),
                        matrixRect.height().toInt(),
                        matrixRect.top.toInt(),
                        matrixRect.left.toInt()
                    )

                    // cornerFinder receives the view-space points, and its result is what the
                    // bounds view draws.
                    val edges = cornerFinder.findCorners(mappedPoints.asAndroidPoints())

                    // For example, a 200 px wide preview holder gives a point margin of 90.
                    receiptBoundsView.setPointMargin((paddingW * 0.45f).toInt())
                    receiptBoundsView.setEdges(edges, true)
                    receiptBoundsView.setListenForDrag(true)

                    // Built once per successful load at the crosshair view's current size; both
                    // sizes must be positive, or createBitmap throws.
                    val crossBitmap = Bitmap.createBitmap(
                        previewCross.width,
                        previewCross.height,
                        Bitmap.Config.ARGB_8888
                    )

                    val cvi = Canvas(crossBitmap)
                    val paint = Paint()
                    paint.color = overlayColor
                    // The alpha is set after the colour because setting color also replaces the
                    // alpha; 200 of 255 leaves the crosshair slightly see-through.
                    paint.alpha = 200
                    paint.strokeWidth = 5f
                    paint.style = Paint.Style.FILL_AND_STROKE

                    // adding the -2.5f offset to get the line in the center (5f wide line)
                    cvi.drawLine(
                        (previewCross.width / 2) - 2.5f,
                        0.0f,
                        (previewCross.width / 2) - 2.5f,
                        previewCross.height.toFloat(),
                        paint
                    )
                    // height / 2 is integer division done before the float offset, so an odd
                    // height of 51 puts the line at 22.5.
                    cvi.drawLine(
                        0.0f,
                        (previewCross.height / 2) - 2.5f,
                        previewCross.width.toFloat(),
                        (previewCross.height / 2) - 2.5f,
                        paint
                    )

                    previewCross.setImageBitmap(crossBitmap)

                    // The spinner stays up through decoding and mapping and is hidden only once
                    // the editor is ready.
                    progressBar.visibility = View.GONE
                    // A null point hides the preview; any other point moves the holder and refills
                    // it with a crop around that point.
                    receiptBoundsView.setPointDragListener(object : ReceiptBoundsView.PointDragListener {
                        override fun onPointDragged(point: android.graphics.Point?, index: Int) {
                            if (point != null) {
                                val layoutParams = RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT
                                )
                                val imageViewWidth = photoView.width
                                // The holder goes to a top corner away from the finger. For index
                                // 0 it sits top-left unless the point is inside the holder-sized
                                // area at the view's top-left, where it moves top-right; index 1
                                // mirrors this on the right, using photoView's width. Indices 2
                                // and 3 always use top-right and top-left, and any other index
                                // adds no rules, so RelativeLayout places the holder at its
                                // top-left.
                                when (index) {
                                    0 -> {
                                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                                        if (point.x < paddingW && point.y < paddingH) {
                                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                                        } else {
                                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                                        }
                                    }
                                    1 -> {
                                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                                        if (point.x > imageViewWidth - paddingW && point.y < paddingH) {
                                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                                        } else {
                                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                                        }
                                    }
                                    2 -> {
                                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                                    }
                                    3 -> {
                                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                                    }
                                }

                                // calculate the image size after rotation
                                val rotationWidth =
                                    if (image.originalRotation % 90 == 0)
                                        image.originalHeight.toDouble()
                                    else
                                        image.originalWidth.toDouble()
                                // Same swap rule as fitPointsToView: any rotation that is a
                                // multiple of 90, 0 included, swaps the sizes, so a 1000x800 image
                                // gives rotationWidth 800 and rotationHeight 1000.
                                val rotationHeight =
                                    if (image.originalRotation % 90 == 0)
                                        image.originalWidth.toDouble()
                                    else
                                        image.originalHeight.toDouble()
                                previewHolder.layoutParams = layoutParams

                                // get the scale factor between the bounds shown and the edges themselves
                                val ratioW = matrixRect.width() / rotationWidth
                                val ratioH = matrixRect.height() / rotationHeight
                                // The larger ratio is the scale fitPointsToView used, in display
                                // pixels per image pixel; for example, a 400x500 rect over an
                                // 800x1000 rotated image gives 0.5.
                                val multiplier = ratioW.coerceAtLeast(ratioH)
                                // determine bitmap center point by subtracting the view margins
                                val bitmapCenterX =
                                    ((point.x - matrixRect.left.toInt()) / multiplier).toInt()
                                val bitmapCenterY =
                                    ((point.y - matrixRect.top.toInt()) / multiplier).toInt()
                                // Top-left of a holder-sized window centred on that pixel; with
                                // paddingW 200, multiplier 0.5, rect left 40 and point.x 140, the
                                // centre x is 200 and the window starts at x 100.
                                val cornerRectX = bitmapCenterX - paddingW / 2
                                val cornerRectY = bitmapCenterY - paddingH / 2
                                // shift by the padding around the enlarged bitmap
                                var cropX = cornerRectX + paddingW
                                // Continuing the example, cropX becomes 300 in enlargedImage,
                                // which covers original x 100 to 300.
                                var cropY = cornerRectY + paddingH
                                // Clamping keeps the window between 0 and the enlarged size minus
                                // the holder size, so createBitmap is never asked for pixels
                                // outside enlargedImage.
                                if (cropX < 0) {
                                    cropX = 0
                                } else if (cropX > enlargedImage.width - paddingW) {
                                    cropX = enlargedImage.width - paddingW
                                }
                                if (cropY < 0) {
                                    cropY = 0
                                } else if (cropY > enlargedImage.height - paddingH) {
                                    cropY = enlargedImage.height - paddingH
                                }
                                // A new bitmap is made on every drag event, and the one shown
                                // before is simply replaced in previewView.
                                val cornerCrop = Bitmap.createBitmap(
                                    enlargedImage,
                                    cropX,
                                    cropY,
                                    paddingW,
                                    paddingH
                                )
                                previewView.setImageBitmap(cornerCrop)
                                if (previewHolder.visibility == View.INVISIBLE) {
                                    previewHolder.visibility = View.VISIBLE
                                }
                            } else {
                                previewHolder.visibility = View.INVISIBLE
                            }
                        }
                    })
                    // The bounds view's limits are the displayed image's rectangle in view
                    // coordinates, the same one the points were mapped with.
                    receiptBoundsView.boundLeft = matrixRect.left.toInt()
                    receiptBoundsView.boundTop = matrixRect.top.toInt()
                    receiptBoundsView.boundRight = matrixRect.left.toInt() + matrixRect.width().toInt()
                    receiptBoundsView.boundBottom = matrixRect.top.toInt() + matrixRect.height().toInt()
                    // Shown only after everything above is set; on a load error it is never made
                    // visible.
                    receiptBoundsView.visibility = View.VISIBLE
                }

                override fun onError(e: Exception) {
                    progressBar.visibility = View.GONE
                }
            }
        } else {
            picassoRequest = Picasso.get()
                .load(image.filePath)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .fit()
                .centerInside()
            // Images not in edit mode only need the spinner hidden when loading ends.
            callback = ProgressCallback(progressBar)
        }

        // The load runs asynchronously; because of fit(), the callback runs only after photoView
        // has been measured.
        picassoRequest.into(photoView, callback)
        return rootView
    }

    override fun onDestroyView() {
        // A load still running would otherwise hold the callback, and with it this fragment's views.
        Picasso.get().cancelRequest(photoView)
        super.onDestroyView()
    }

    companion object {
        /**
         * Inverse of fitPointsToView: scales screen points back to image pixels. With undoRotation
         * the result is also turned back by the stored rotation; otherwise only the scale and
         * offset are removed.
         */
        private fun mapPointsToView(points: MutableList<Point>, width: Int, height: Int, rotation: Int, matrixWidth: Int, matrixHeight: Int, top: Int, left: Int, undoRotation: Boolean): MutableList<Point> {
            // For any multiple of 90, 0 included, the height is used as the rotated width and the
            // width as the rotated height.
            val rotationWidth = if (rotation % 90 == 0) height.toDouble() else width.toDouble()
            val rotationHeight = if (rotation % 90 == 0) width.toDouble() else height.toDouble()
            val mappedPoints: MutableList<Point> = mutableListOf()
            // Worked example with undoRotation: rotation 270, a 200x100 image and a 300x600 rect
            // at left 50, top 0 give a multiplier of max(100/300, 200/600) = 1/3, so (290, 30)
            // scales to (80, 10), and the rotation plus the x shift return (10, 20).
            val multiplier = (rotationWidth / matrixWidth).coerceAtLeast(rotationHeight / matrixHeight)

            points.forEach {
                mappedPoints.add(
                    if (undoRotation) {
                        val scaledPoint =
                            scalePoint(
                                Point(
                                    it.x - left,
                                    it.y - top
                                ),
                                Point(0.0, 0.0),
                                multiplier
                            )

                        // Rotates by the negated angle of fitPointsToView around the same pivot,
                        // then moves right by rotationWidth.
                        val movedPoint = rotateAround(scaledPoint, Point(0.0, rotationWidth), -(360 - rotation).toDouble()).let {
                            Point(it.x + rotationWidth, it.y)
                        }
                        movedPoint
                    } else {
                        // Without undoRotation the points stay in the rotated image's axes.
                        scalePoint(
                            Point(
                                it.x - left,
                                it.y - top
                            ),
                            Point(0.0, 0.0),
                            multiplier
                        )
                    }
                )
            }
            return mappedPoints
        }

        fun fitPointsForDisplay(points: MutableList<Point>, width: Int, height: Int, rotation: Int, matrixWidth: Int, matrixHeight: Int, top: Int, left: Int): MutableList<Point> {
            // Public entry to fitPointsToView with the same arguments.
            return fitPointsToView(points, width, height, rotation, matrixWidth, matrixHeight, top, left)
        }

        private fun fitPointsToView(points: MutableList<Point>, width: Int, height: Int, rotation: Int, matrixWidth: Int, matrixHeight: Int, top: Int, left: Int): MutableList<Point> {
            val rotationWidth = if (rotation % 90 == 0) height.toDouble() else width.toDouble()
            val rotationHeight = if (rotation % 90 == 0) width.toDouble() else height.toDouble()

            val mappedPoints: MutableList<Point> = mutableListOf()
            // The larger of the two scales makes the rotated image cover the rectangle on both
            // axes; half the overflow on each axis is subtracted below to centre it. For example,
            // a 300x500 rect over a 100x200 rotated image gives max(3, 2.5) = 3 and a height
            // overflow of (600 - 500) / 2 = 50.
            val multiplier = (matrixWidth / rotationWidth).coerceAtLeast(matrixHeight / rotationHeight)
            val resizeRatioHeight = (multiplier * rotationHeight - matrixHeight) / 2
            val resizeRatioWidth = (multiplier * rotationWidth - matrixWidth) / 2

            points.forEach {
                // first we rotate around [0, rotationWidth] and move the point back on the y axis
                val rotatedPoint = rotateAround(it, Point(0.0, rotationWidth), (360 - rotation).toDouble())
                val rotatedPoint2 = Point(rotatedPoint.x, rotatedPoint.y - rotationWidth)

                // then scale around 0, 0
                val point = scalePoint(rotatedPoint2, Point(0.0, 0.0), multiplier)
                // then move to match offset of imageview (makes coords starting at 0, 0 instead of at position within the screen)
                point.x = point.x - resizeRatioWidth
                point.y = point.y - resizeRatioHeight
                // Example: rotation 270, a 200x100 image and a 300x600 rect at left 50 send (10,
                // 20) to (80, 10) after rotation, (240, 30) after scaling, and (290, 30) here.
                mappedPoints.add(
                    Point(
                        point.x + left,
                        point.y + top
                    )
                )
            }
            return mappedPoints
        }

        /**
         * The net effect is rotating (x, y - offset) about the origin by 360 - rotation degrees;
         * for example, rotation 270 on a 100-high image sends (10, 20) to (80, 10), that is
         * (height - y, x).
         */
        private fun rotatePoints(points: MutableList<Point>, width: Int, height: Int, rotation: Int): MutableList<Point> {
            val rotationOffset = if (rotation % 90 == 0) height.toDouble() else width.toDouble()
            val rotatedPoints: MutableList<Point> = mutableListOf()

            points.forEach {
                val p = rotateAround(it, Point(0.0, rotationOffset), (360 - rotation).toDouble())

                // x and y switch around after the rotation, therefore we rotate around
                // point[0.0, rotationOffset] and move the point back by rotationOffset on the y axis
                rotatedPoints.add(
                    Point(
                        p.x,
                        p.y - rotationOffset
                    )
                )
            }
            return rotatedPoints
        }

        /**
         * Shifts p so the pivot is the origin, rotates it, and shifts it back.
         */
        private fun rotateAround(p: Point, rotationPoint: Point, theta: Double): Point {
            val p2 = rotatePoint(
                Point(
                    p.x - rotationPoint.x,
                    p.y - rotationPoint.y
                ),
                theta
            )
            return Point(p2.x + rotationPoint.x, p2.y + rotationPoint.y)
        }

        /**
         * Standard rotation by theta degrees; with y pointing down, as on screen, a positive angle
         * turns clockwise, so (1, 0) by 90 gives about (0, 1).
         */
        private fun rotatePoint(point: Point, theta: Double): Point {
            val p = Point()
            p.x = point.x * Math.cos(Math.toRadians(theta)) - point.y * Math.sin(Math.toRadians(theta))
            p.y = point.x * Math.sin(Math.toRadians(theta)) + point.y * Math.cos(Math.toRadians(theta))
            return p
        }

        /**
         * Moves the point away from or toward fixedPoint by ratio; every caller here passes the
         * origin, which makes it plain multiplication.
         */
        private fun scalePoint(point: Point, fixedPoint: Point, ratio: Double): Point {
            return Point(
                fixedPoint.x + (point.x - fixedPoint.x) * ratio,
                fixedPoint.y + (point.y - fixedPoint.y) * ratio
            )
        }
    }
}

/**
 * toInt truncates toward zero, so 2.9 becomes 2 and -0.5 becomes 0.
 */
fun List<Point>.asAndroidPoints() = this.map { m -> BitmapPoint(m.x.toInt(), m.y.toInt()) }

/**
 * Returns a MutableList because the companion helpers take one.
 */
fun List<BitmapPoint>.asOpenCVPoints() = this.map { m -> Point(m.x.toDouble(), m.y.toDouble()) }.toMutableList()
