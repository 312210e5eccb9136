package com.zenvaria.scanner.internal

import android.graphics.Point
import android.util.Size
import android.view.View

object CameraUtils {

    /**
     * Bounds are inclusive at both ends, so a point exactly at width or height counts as inside; x
     * and y are relative to the view's top-left.
     */
    fun isPointInView(view: View, x: Int, y: Int): Boolean =
        x >= 0 && y >= 0 && x <= view.width && y <= view.height

    /**
     * The Y plane of an NV21 frame as 0..255 values, width * height long.
     */
    fun extractLuminance(nv21: ByteArray, width: Int, height: Int): IntArray =
        IntArray(width * height) { nv21[it].toInt() and 0xFF }

    /**
     * Moves corners ordered top-left, top-right, bottom-right, bottom-left outward by the padding.
     */
    fun padBounds(corners: List<Point>, padding: Size): List<Point> {
        // One sign pair per corner in the order above; a fifth corner would index past this list
        // and throw.
        val signs = listOf(-1 to -1, 1 to -1, 1 to 1, -1 to 1)
        return corners.mapIndexed { i, corner ->
            Point(corner.x + signs[i].first * padding.width, corner.y + signs[i].second * padding.height)
        }
    }
}
