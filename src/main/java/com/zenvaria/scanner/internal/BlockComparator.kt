/*
 * Decides whether two pixel maps differ by splitting the first map into a grid of about ten by ten
 * blocks, averaging each block in both maps and comparing the averages. Grid sizes, strides and
 * the differs result are all computed in the constructor, so differs is fixed once the object
 * exists. Maps of unequal size count as different.
 */
package com.zenvaria.scanner.internal

import kotlin.math.abs
import kotlin.math.floor

internal class BlockComparator(
    private val firstMap: ScanMap,
    private val secondMap: ScanMap,
    private val threshold: Int,
) {

    private var blockCols = 10
    private var blockRows = 10
    private var blockWidth: Int
    private var blockHeight: Int
    private val remainderWidth: Int
    private val remainderHeight: Int
    private val rowStride: Int
    private val columnStride: Int
    internal val differs: Boolean

    init {
        // Narrow or short maps shrink the grid so each block covers at least one pixel.
        if (blockCols > firstMap.width) blockCols = firstMap.width
        if (blockRows > firstMap.height) blockRows = firstMap.height

        blockWidth = floor(firstMap.width.toFloat() / blockCols.toFloat()).toInt()
        if (blockWidth <= 0) blockWidth = 1

        blockHeight = floor(firstMap.height.toFloat() / blockRows.toFloat()).toInt()
        if (blockHeight <= 0) blockHeight = 1

        remainderWidth = firstMap.width - blockWidth * blockCols
        // Leftover pixels get one extra block of the leftover size: width 25 gives blockWidth 2,
        // remainder 5, so 11 columns.
        if (remainderWidth > 0) blockCols++

        remainderHeight = firstMap.height - blockHeight * blockRows
        if (remainderHeight > 0) blockRows++

        // Length of one pixel row, including a narrower last block when there is one
        rowStride = if (remainderWidth > 0) {
            // With the width 25 example, 2 * 11 - (2 - 5) gives 25, the full map width.
            blockWidth * blockCols - (blockWidth - remainderWidth)
        } else {
            blockWidth * blockCols
        }
        columnStride = blockWidth
        differs = blocksDiffer(firstMap, secondMap)
    }

    // Average pixel value of the block at the given column and row
    private fun averageBlock(pixels: IntArray, column: Int, row: Int): Int {
        var height = blockHeight
        var width = blockWidth

        if (row == blockRows - 1 && remainderHeight > 0) height = remainderHeight
        if (column == blockCols - 1 && remainderWidth > 0) width = remainderWidth

        // Earlier rows are all full height, so the offset uses blockHeight even when this row is
        // the remainder row.
        val rowOffset = row * blockHeight * rowStride
        val columnOffset = column * columnStride
        var sum = 0

        for (y in 0 until height) {
            val innerRowOffset = y * rowStride

            for (x in 0 until width) {
                sum += pixels[rowOffset + columnOffset + innerRowOffset + x]
            }
        }

        // Integer division, so averages are truncated.
        return sum / (width * height)
    }

    private fun blocksDiffer(first: ScanMap, second: ScanMap): Boolean {
        if (first.width != second.width || first.height != second.height) return true

        var changed = false
        for (row in 0 until blockRows) {
            for (column in 0 until blockCols) {
                val firstAverage = averageBlock(firstMap.map, column, row)
                val secondAverage = averageBlock(secondMap.map, column, row)

                // No early exit: every block is averaged, and any single block beyond the
                // threshold marks the maps as changed.
                if (abs(firstAverage - secondAverage) > threshold) changed = true
            }
        }

        return changed
    }
}
