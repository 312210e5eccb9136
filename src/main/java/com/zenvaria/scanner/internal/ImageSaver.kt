package com.zenvaria.scanner.internal

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object ImageSaver {

    /**
     * Scales the bitmap down to fit maxWidth x maxHeight (a value <= 0 keeps that side) and writes
     * it as a JPEG of the given quality (<= 0 means 100).
     */
    fun saveBitmapAsJpeg(bitmap: Bitmap, path: String, maxWidth: Int, maxHeight: Int, quality: Int) {
        // Capping at 1.0 means images are only ever shrunk; e.g. 4000 x 3000 with maxWidth 2000
        // and maxHeight 0 gives 0.5, so 2000 x 1500.
        val scale = minOf(
            if (maxWidth > 0) maxWidth.toDouble() / bitmap.width else 1.0,
            if (maxHeight > 0) maxHeight.toDouble() / bitmap.height else 1.0,
            1.0
        )
        val scaled = if (scale < 1.0) {
            // coerceAtLeast(1) keeps a very small scale from asking for a zero-sized bitmap.
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        } else bitmap
        val file = File(path)
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, if (quality <= 0) 100 else quality, it) }
        // Only the scaled copy is recycled; the caller's bitmap stays usable.
        if (scaled != bitmap) scaled.recycle()
    }

    /**
     * dir/fileName + suffix + ".jpg", with %randomUUID% and %dateTime% in the name replaced.
     */
    fun buildOutputPath(dir: String, fileName: String, receiptId: String, timestamp: String, suffix: String): String {
        // Every occurrence of each placeholder is replaced, and the suffix goes before the
        // extension.
        val name = fileName.replace("%randomUUID%", receiptId).replace("%dateTime%", timestamp)
        return File(dir, name + suffix + ".jpg").path
    }
}
