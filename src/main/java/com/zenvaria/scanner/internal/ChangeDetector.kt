/*
 * Reports whether a frame of pixel data differs from the frame given on the previous call. It
 * keeps the last frame, its size and a ScanMap of it in companion-object fields that every
 * instance shares. The first call only records the frame and returns false. Later calls return
 * true on any size change, and otherwise ask BlockComparator, using threshold, whether the new and
 * previous ScanMap differ.
 */
package com.zenvaria.scanner.internal

class ChangeDetector {
    var threshold = 20

    fun detectChange(data: IntArray, width: Int, height: Int): Boolean {
        val dataCopy = data.clone()
        if (cachedData == null) {
            cachedData = dataCopy
            cachedWidth = width
            cachedHeight = height
        }
        var isChanged = false
        cachedData?.let {
            if (data.size != it.size || cachedWidth != width || cachedHeight != height) {
                isChanged = true
            } else {
                val lastFrame = previousFrame
                if (lastFrame != null) {
                    val currentFrame = ScanMap(data, width, height)
                    isChanged = BlockComparator(currentFrame, lastFrame, threshold).differs
                    previousFrame = currentFrame
                } else {
                    previousFrame = ScanMap(it, cachedWidth, cachedHeight)
                    isChanged = false
                }
            }
        } ?: run {
            isChanged = false
        }
        cachedData = dataCopy
        cachedWidth = width
        cachedHeight = height
        return isChanged
    }


    companion object {
        /**
         * These fields live in the companion, so two detectors fed different streams compare
         * against each other's frames.
         */
        private var cachedData: IntArray? = null
        private var cachedWidth = 0
        private var cachedHeight = 0
        private var previousFrame: ScanMap? = null
    }
}
