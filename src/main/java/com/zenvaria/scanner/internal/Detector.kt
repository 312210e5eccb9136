package com.zenvaria.scanner.internal

import android.util.Size

/**
 * Finds document quadrilaterals in camera frames.
 */
interface Detector {

    // Sets the padding
    fun setPadding(padding: Size)

    // Detect quadrilaterals
    fun detect(frame: ImageFrame, width: Int, height: Int): DetectionResult

    // Sets whether or not the detector is enabled
    fun setEnabled(enabled: Boolean)
}
