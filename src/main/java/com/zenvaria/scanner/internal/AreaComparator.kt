/*
 * Sorts contours by OpenCV contour area, largest first: a smaller first area returns 1, so bigger
 * contours come earlier.
 */
package com.zenvaria.scanner.internal

import java.util.Comparator
import org.opencv.core.MatOfPoint
import org.opencv.imgproc.Imgproc

internal class AreaComparator : Comparator<MatOfPoint> {

    override fun compare(first: MatOfPoint, second: MatOfPoint): Int {
        val areaFirst = Imgproc.contourArea(first)
        val areaSecond = Imgproc.contourArea(second)

        return when {
            areaFirst < areaSecond -> 1
            areaFirst > areaSecond -> -1
            else -> 0
        }
    }
}
