package com.zenvaria.scanner.internal

import android.graphics.Point

import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

class CornerFinder {

    private val sumComparator = SumComparator
    private val diffComparator = DiffComparator

    private object SumComparator : Comparator<Point> {
        /**
         * A point (10, 20) scores 30 here; the corner nearest the origin in screen coordinates
         * gets the lowest score.
         */
        override fun compare(o1: Point, o2: Point)
                = (o1.x + o1.y) - (o2.x + o2.y)
    }

    private object DiffComparator : Comparator<Point> {
        /**
         * A point (50, 10) scores 40; large x with small y ranks highest, which picks the
         * top-right corner.
         */
        override fun compare(o1: Point, o2: Point)
                = (o1.x - o1.y) - (o2.x - o2.y)
    }

    /**
     * Finds four corner points from the set of corner points.
     * 0 - The point with the smallest x+y-sum (Top left)
     * 1 - The point with the biggest x-y-difference (Top right)
     * 2 - The point with the biggest x+y-sum (Bottom right)
     * 3 - The point with the smallest x-y-difference (Bottom left)
     */
    fun findCorners(input: List<Point>) : List<Point> {
        // Ties keep whichever point Collections.min/max meets first, and an empty input throws
        // NoSuchElementException, so callers must pass at least one point.
        val topLeft = Collections.min(input, sumComparator)
        val topRight = Collections.max(input, diffComparator)
        val bottomRight = Collections.max(input, sumComparator)
        val bottomLeft = Collections.min(input, diffComparator)

        // The order must stay top-left, top-right, bottom-right, bottom-left, as documented above
        // findCorners.
        val result = ArrayList<Point>(4)
        result.add(topLeft)
        result.add(topRight)
        result.add(bottomRight)
        result.add(bottomLeft)
        return result
    }
}
