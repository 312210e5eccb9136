/*
 * Exposes a detection's flags, its corners in frame and view coordinates, source frame, and
 * release.
 */
package com.zenvaria.scanner.internal

import android.graphics.Point

interface DetectionResult {

    val isValid: Boolean

    val isInverted: Boolean

    val isComplete: Boolean

    val points: List<Point>

    val transformedPoints: List<Point>

    val frame: ImageFrame

    fun release()
}
