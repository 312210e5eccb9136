package com.zenvaria.scanner

import android.os.Looper
import com.zenvaria.scanner.internal.DetectionResult
import com.zenvaria.scanner.internal.ReceiptSaver
import com.zenvaria.scanner.internal.SaveResult
import com.zenvaria.scanner.`object`.ImageColor
import io.reactivex.observers.DisposableSingleObserver
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * An NV21 frame: a dark ground (luma 20) with a light convex polygon (luma 230) whose corners run
 * clockwise on screen; no corners gives a flat frame. Chroma is neutral unless v tints it red.
 */
fun nv21(width: Int, height: Int, vararg corners: Pair<Int, Int>, v: Int = 128): ByteArray {
    // After the width * height luma bytes, NV21 interleaves V then U; with width * height even,
    // the even indices are V.
    val frame = ByteArray(width * height * 3 / 2) { if (it >= width * height && it % 2 == 0) v.toByte() else 128.toByte() }
    for (y in 0 until height) for (x in 0 until width) {
        // all() is true over no corners, so the emptiness check keeps a flat frame flat. A pixel
        // is inside when it lies right of, or on, every edge taken clockwise with y pointing down.
        val inside = corners.isNotEmpty() && corners.indices.all { i ->
            val (ax, ay) = corners[i]
            val (bx, by) = corners[(i + 1) % corners.size]
            (bx - ax) * (y - ay) - (by - ay) * (x - ax) >= 0
        }
        frame[y * width + x] = (if (inside) 230 else 20).toByte()
    }
    return frame
}

/** Runs the main looper, moving the clock on 10 ms at a time (Picasso batches its results), until value() gives something. */
fun <T> awaitMain(timeoutMs: Long = 10_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Moves Robolectric's clock on 10 ms and runs the main-looper tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        value()?.let { return it }
        // Throws IllegalStateException once timeoutMs has passed, so a value() that stays null
        // fails here.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Real time for work on other threads to go on.
        Thread.sleep(10)
    }
}

/** ReceiptSaver.saveResult as ZenvariaScanner calls it, waiting for its SaveResult. */
fun save(result: DetectionResult, dir: File, color: ImageColor = ImageColor.Original, maxWidth: Int = 1000,
         maxHeight: Int = 1000, fileName: String = "%randomUUID%"): SaveResult {
    // Holds the SaveResult or the Throwable; an error is rethrown as an AssertionError.
    var saved: Any? = null
    ReceiptSaver.saveResult(result, dir.path, fileName, color, maxWidth, maxHeight, 100,
        object : DisposableSingleObserver<SaveResult>() {
            override fun onSuccess(t: SaveResult) { saved = t }
            override fun onError(e: Throwable) { saved = e }
        })
    return awaitMain { saved } as? SaveResult ?: throw AssertionError(saved)
}
