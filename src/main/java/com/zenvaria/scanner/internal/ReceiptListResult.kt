/*
 * Holds one detected quadrilateral as frame corners and view corners plus its source frame. After
 * release the result reads as invalid, its point lists come back empty and the frame has no bytes
 * left.
 */
package com.zenvaria.scanner.internal

import android.graphics.Point

/**
 * A quadrilateral found in the frame; complete when the whole document lies in view.
 */
internal class ReceiptListResult(
    private var corners: List<Point>?,
    private var transformedCorners: List<Point>?,
    private val inputFrame: ImageFrame,
    override val isComplete: Boolean,
) : DetectionResult {

    override val isValid: Boolean
        get() = corners != null

    override val isInverted: Boolean = true

    override val points: List<Point>
        get() = corners ?: mutableListOf()

    override val transformedPoints: List<Point>
        get() = transformedCorners ?: mutableListOf()

    override val frame: ImageFrame
        get() = inputFrame

    /**
     * Also clears the shared frame's bytes, so a frame taken from a released result can no longer
     * be saved.
     */
    override fun release() {
        inputFrame.bytes = null
        corners = null
        transformedCorners = null
    }
}
