// Stand-in for OpenCV's Android bridge (org.opencv.android.Utils), missing from the desktop OpenCV
// jar: copies an 8-bit gray, RGB or RGBA Mat into a Bitmap of the same size as opaque pixels.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {

    @JvmStatic
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height
        val channels = mat.channels()
        require(mat.cols() == width && mat.rows() == height) {
            "Mat is ${mat.cols()}x${mat.rows()} but the bitmap is ${width}x$height"
        }
        require(mat.depth() == CvType.CV_8U && channels in setOf(1, 3, 4)) {
            "Mat must be CV_8UC1, CV_8UC3 or CV_8UC4, was ${CvType.typeToString(mat.type())}"
        }
        val data = ByteArray(width * height * channels)
        mat.get(0, 0, data)
        // Alpha is always 255 here; OpenCV copies a fourth channel's alpha.
        val pixels = IntArray(width * height) { i ->
            val o = i * channels
            val r = data[o].toInt() and 0xFF
            val g = if (channels == 1) r else data[o + 1].toInt() and 0xFF
            val b = if (channels == 1) r else data[o + 2].toInt() and 0xFF
            (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }
}
