/*
 * Result of one save: both image paths, the detection points, the frame's width, height and
 * rotation, and the chosen colour.
 */
package com.zenvaria.scanner.internal

import android.graphics.Point

import com.zenvaria.scanner.`object`.ImageColor

class SaveResult(var imageLocation : String,
                     var originalImageLocation : String,
                     var receiptBoundList : List<Point>,
                     var originalWidth : Int,
                     var originalHeight : Int,
                     var originalRotation : Int,
                     var color: ImageColor) {
}
