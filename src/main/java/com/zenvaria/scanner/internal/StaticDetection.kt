/*
 * Fixed detection result that always reports valid, not inverted and complete, handing out its
 * corner lists until release clears them.
 */
package com.zenvaria.scanner.internal

import android.graphics.Point

internal class StaticDetection(
    private var corners: List<Point>?,
    private var transformedCorners: List<Point>?,
    private val inputFrame: ImageFrame,
) : DetectionResult {

    override val isValid: Boolean = true

    override val isInverted: Boolean = false

    override val isComplete: Boolean = true

    override val points: List<Point>
        get() = corners ?: mutableListOf()

    override val transformedPoints: List<Point>
        get() = transformedCorners ?: mutableListOf()

    override val frame: ImageFrame
        get() = inputFrame

    override fun release() {
        // Nulls the frame's bytes, so any other holder of this frame sees them gone.
        inputFrame.bytes = null
        corners = null
        transformedCorners = null
    }
}
