/*
 * Finds a document outline in an NV21 camera frame with OpenCV: grayscale conversion, box and
 * Gaussian blur, Otsu thresholding, Canny edges and dilation give a mask whose contours are sorted
 * largest first and searched for a quadrilateral. The chosen corners are ordered by cornerFinder
 * twice, once in frame pixels and once after mapping into view coordinates by rotation, cover
 * scaling and centering. With no quadrilateral, or when disabled, the full frame border becomes a
 * StaticDetection; otherwise quadResult pads the frame corners and judges completeness. Native
 * Mats created in detect are released before it returns.
 */
package com.zenvaria.scanner.internal

import android.util.Size
import java.util.Collections
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc

internal class DocumentDetector : Detector {

    private val minKernel = 3
    /**
     * Blur kernel is frame width over this, floored and made odd; width 1280 gives 8.88, floor 8,
     * then 9.
     */
    private val kernelDivisor = 144.0
    /**
     * Dilation size is frame width over this, at least 3; width 1280 gives 2.22, raised to 3.
     */
    private val dilateDivisor = 576
    private val cornerCount = 4
    /**
     * The first contour smaller than this share of the frame area ends the quadrilateral search.
     */
    private val minAreaRatio = 0.05
    /**
     * Applied only to frame-space corners of a found quadrilateral, not to the whole-frame
     * fallback.
     */
    private var padding = Size(0, 0)
    private val cornerFinder: CornerFinder
    private var enabled: Boolean

    init {
        // The OpenCV native library must be loaded before any Mat is created; this runs on every
        // construction.
        System.loadLibrary("opencv_java4")
        cornerFinder = CornerFinder()
        enabled = true
    }

    override fun detect(frame: ImageFrame, viewWidth: Int, viewHeight: Int): DetectionResult {
        // NV21 stores a full luma plane followed by interleaved chroma at half height, hence 1.5
        // times the height in rows of width bytes.
        val yuv = Mat((frame.height * 1.5).toInt(), frame.width, CvType.CV_8UC1)
        yuv.put(0, 0, frame.bytes)
        val mat = Mat(frame.width, frame.height, CvType.CV_8UC1)
        Imgproc.cvtColor(yuv, mat, Imgproc.COLOR_YUV2GRAY_NV21)
        yuv.release()
        var kernelSize = floor(computeScale(frame.width, kernelDivisor))
        kernelSize = if (kernelSize % 2.0 == 0.0) kernelSize + 1 else kernelSize
        // Never smaller than 3; width 320 gives 2.22, floor 2, made odd 3.
        kernelSize = minKernel.coerceAtLeast(kernelSize.toInt()).toDouble()
        Imgproc.blur(mat, mat, org.opencv.core.Size(kernelSize, kernelSize))
        Imgproc.GaussianBlur(mat, mat, org.opencv.core.Size(kernelSize, kernelSize), 0.0)
        // With Otsu the given threshold of 0 is ignored and chosen from the histogram, leaving a
        // 0/255 binary image.
        Imgproc.threshold(mat, mat, 0.0, 255.0, Imgproc.THRESH_OTSU)
        val matMean = MatOfDouble()
        val matDeviation = MatOfDouble()
        Core.meanStdDev(mat, matMean, matDeviation)
        matMean.release()
        matDeviation.release()
        // Canny with hysteresis thresholds 75 and 200 turns the binary mask into edge lines.
        Imgproc.Canny(mat, mat, 75.0, 200.0)
        var dilateSize = computeScale(frame.width, dilateDivisor.toDouble())
        dilateSize = dilateSize.coerceAtLeast(minKernel.toDouble())
        val kernel = Imgproc.getStructuringElement(
            Imgproc.MORPH_RECT,
            org.opencv.core.Size(dilateSize, dilateSize),
        )
        // Dilation thickens the edges, joining nearby edge pixels before contours are traced.
        Imgproc.dilate(mat, mat, kernel)
        kernel.release()
        val contourList = ArrayList<MatOfPoint>()
        val hierarchy = Mat()
        // RETR_LIST returns contours without nesting, and the hierarchy output is never read.
        Imgproc.findContours(
            mat,
            contourList,
            hierarchy,
            Imgproc.RETR_LIST,
            Imgproc.CHAIN_APPROX_SIMPLE,
        )
        hierarchy.release()
        // Largest first lets findQuad stop at the first contour below the minimum area.
        Collections.sort(contourList, AreaComparator())
        val target = findQuad(contourList, (frame.width * frame.height).toDouble())
        for (contour in contourList) { contour.release() }
        mat.release()

        // Even when disabled the whole pipeline runs first; a target with no rows means no
        // quadrilateral was found.
        if (!enabled || target.rows() <= 0) {
            target.release()
            return wholeFrame(frame, viewWidth, viewHeight)
        }

        // Corners are ordered once in frame pixels and separately after transformQuad in view
        // space.
        val frameSorted = cornerFinder.findCorners(matToAndroidPoints(target))
        val scaled = transformQuad(
            target,
            frame.width,
            frame.height,
            frame.rotation,
            viewWidth,
            viewHeight,
        )
        val viewSorted = cornerFinder.findCorners(matToAndroidPoints(scaled))
        target.release()
        scaled.release()
        return quadResult(frameSorted, viewSorted, frame, viewWidth, viewHeight)
    }

    /**
     * The whole frame as the document, for a disabled detector or a frame with no quadrilateral.
     */
    internal fun wholeFrame(frame: ImageFrame, viewWidth: Int, viewHeight: Int): DetectionResult {
        // Corners go clockwise from top-left in frame pixels, before rotation or scaling.
        val border = ArrayList<Point>()
        border.add(Point(0.0, 0.0))
        border.add(Point(frame.width.toDouble(), 0.0))
        border.add(Point(frame.width.toDouble(), frame.height.toDouble()))
        border.add(Point(0.0, frame.height.toDouble()))
        val sorted = cornerFinder.findCorners(toAndroidPoints(border))
        val scaled = transformPoints(
            border,
            frame.width,
            frame.height,
            frame.rotation,
            viewWidth,
            viewHeight,
        )
        val viewSorted = cornerFinder.findCorners(toAndroidPoints(scaled))
        return StaticDetection(sorted, viewSorted, frame)
    }

    /**
     * A found quadrilateral: frame corners padded, and complete unless the view corners lie far
     * inside the view.
     */
    internal fun quadResult(
        frameSorted: List<android.graphics.Point>,
        viewSorted: List<android.graphics.Point>,
        frame: ImageFrame,
        viewWidth: Int,
        viewHeight: Int,
    ): DetectionResult {
        // Reads viewSorted as top-left, top-right, bottom-right, bottom-left and takes the larger
        // gap between each edge's two corners and that view edge.
        val maxOffsetLeft = viewSorted[0].x.coerceAtLeast(viewSorted[3].x)
        val maxOffsetTop = viewSorted[0].y.coerceAtLeast(viewSorted[1].y)
        val maxOffsetRight = (viewWidth - viewSorted[1].x).coerceAtLeast(viewWidth - viewSorted[2].x)
        val maxOffsetBottom = (viewHeight - viewSorted[3].y).coerceAtLeast(viewHeight - viewSorted[2].y)
        // Incomplete only when both hold: for a 1000 by 2000 view, top plus bottom gaps over 800
        // and left plus right gaps over 444.
        val hasInvalid =
            maxOffsetTop + maxOffsetBottom > (viewHeight / 2.5).toInt() &&
                maxOffsetLeft + maxOffsetRight > (viewWidth / 2.25).toInt()
        // Padding touches only the frame-space corners; view corners are returned as computed.
        val paddedSorted = CameraUtils.padBounds(frameSorted, padding)
        return ReceiptListResult(paddedSorted, viewSorted, frame, !hasInvalid)
    }

    override fun setPadding(padding: Size) {
        this.padding = padding
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    private fun toAndroidPoints(points: List<Point>): List<android.graphics.Point> {
        return points.map { android.graphics.Point(it.x.toInt(), it.y.toInt()) }
    }

    private fun matToAndroidPoints(quad: MatOfPoint2f): List<android.graphics.Point> {
        return quad.toList().map { android.graphics.Point(it.x.toInt(), it.y.toInt()) }
    }

    private fun findQuad(contours: List<MatOfPoint>, totalArea: Double): MatOfPoint2f {
        // quadf holds the best polygon so far and stays empty, with zero rows, when nothing
        // qualifies.
        val approx = MatOfPoint2f()
        val quadf = MatOfPoint2f()
        var prevCount = Int.MAX_VALUE
        for (matOfPoint in contours) {
            val area = Imgproc.contourArea(matOfPoint)
            // Contours arrive largest first, so every remaining one is smaller too.
            if (area < minAreaRatio * totalArea) { break }
            val mp = MatOfPoint2f(*matOfPoint.toArray())
            val peri = Imgproc.arcLength(mp, true)
            // Polygon tolerance is 2% of the closed perimeter.
            Imgproc.approxPolyDP(mp, approx, 0.02 * peri, true)
            mp.release()
            // An exact four-vertex polygon wins immediately.
            if (approx.rows() == cornerCount) { approx.copyTo(quadf); break }
            // Otherwise only polygons with 5 to 7 vertices are kept, and only with fewer vertices
            // than the last kept one; approximations of 7, 6 then 9 vertices keep the 6.
            if (approx.rows() <= cornerCount || approx.rows() >= cornerCount * 2 || approx.rows() >= prevCount) {
                continue
            }
            prevCount = approx.rows()
            // approx is one Mat reused across iterations, so the kept polygon is copied out of it.
            approx.copyTo(quadf)
        }
        approx.release()
        return quadf
    }

    internal fun transformPoints(
        points: List<Point>,
        width: Int,
        height: Int,
        rotation: Int,
        viewWidth: Int,
        viewHeight: Int,
    ): List<Point> {
        val sourceWidth: Double
        val sourceHeight: Double
        // For any rotation that is a multiple of 90, including 0, the source size is taken as
        // height by width.
        if (rotation % 90 == 0) {
            sourceWidth = height.toDouble()
            sourceHeight = width.toDouble()
        } else {
            sourceWidth = width.toDouble()
            sourceHeight = height.toDouble()
        }
        val output = ArrayList<Point>(4)
        // The larger ratio makes the scaled frame cover the whole view; the overflow is split
        // evenly as pillar on the sides and inset top and bottom.
        val scale = (viewWidth.toDouble() / sourceWidth)
            .coerceAtLeast(viewHeight.toDouble() / sourceHeight)
        val inset = (sourceHeight * scale - viewHeight) / 2.0
        val pillar = (sourceWidth * scale - viewWidth) / 2.0
        // Example: source 1080 by 1920 into a 1080 by 2340 view gives scale 1.21875, scaled width
        // 1316.25, pillar 118.125 and inset 0.
        for (matPoint in points) {
            var scaled = rotateAround(matPoint, Point(0.0, sourceWidth), (360 - rotation).toDouble())
            scaled = Point(scaled.x, scaled.y - sourceWidth)
            scaled = scalePoint(scaled, Point(0.0, 0.0), scale)
            scaled.x -= pillar
            scaled.y -= inset
            output.add(scaled)
        }
        return output
    }

    private fun transformQuad(
        quad: MatOfPoint2f,
        width: Int,
        height: Int,
        rotation: Int,
        viewWidth: Int,
        viewHeight: Int,
    ): MatOfPoint2f {
        // Same mapping as transformPoints, applied to a Mat; the returned Mat is new and the
        // caller releases it.
        val sourceWidth: Double
        val sourceHeight: Double
        if (rotation % 90 == 0) {
            sourceWidth = height.toDouble()
            sourceHeight = width.toDouble()
        } else {
            sourceWidth = width.toDouble()
            sourceHeight = height.toDouble()
        }
        val output = ArrayList<Point>(4)
        val scale = (viewWidth.toDouble() / sourceWidth)
            .coerceAtLeast(viewHeight.toDouble() / sourceHeight)
        val inset = (sourceHeight * scale - viewHeight) / 2.0
        val pillar = (sourceWidth * scale - viewWidth) / 2.0
        for (matPoint in quad.toList()) {
            var scaled = rotateAround(matPoint, Point(0.0, sourceWidth), (360 - rotation).toDouble())
            scaled = Point(scaled.x, scaled.y - sourceWidth)
            scaled = scalePoint(scaled, Point(0.0, 0.0), scale)
            scaled.x -= pillar
            scaled.y -= inset
            output.add(scaled)
        }
        return MatOfPoint2f(*output.toTypedArray())
    }

    /**
     * Never below 1, whatever the frame size.
     */
    private fun computeScale(size: Int, divisor: Double): Double = 1.0.coerceAtLeast(size / divisor)

    private fun rotatePoint(point: Point, angle: Double): Point {
        val rotated = Point()
        // Standard 2D rotation about the origin with the angle in degrees.
        rotated.x = cos(Math.toRadians(angle)) * point.x - sin(Math.toRadians(angle)) * point.y
        rotated.y = sin(Math.toRadians(angle)) * point.x + cos(Math.toRadians(angle)) * point.y
        return rotated
    }

    private fun scalePoint(point: Point, center: Point, factor: Double): Point {
        val x = center.x + (point.x - center.x) * factor
        val y = center.y + (point.y - center.y) * factor
        return Point(x, y)
    }

    /**
     * Shifts to the pivot, rotates about the origin, then shifts back.
     */
    private fun rotateAround(point: Point, center: Point, angle: Double): Point {
        val rotatedPoint = Point(point.x - center.x, point.y - center.y)
        val localPoint = rotatePoint(rotatedPoint, angle)
        return Point(localPoint.x + center.x, localPoint.y + center.y)
    }
}
