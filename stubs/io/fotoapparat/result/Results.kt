// Stand-in for Fotoapparat's results (io.fotoapparat.result): a pending result the stand-in camera
// answers at once, on the calling thread, and the focus outcome.
package io.fotoapparat.result

interface WhenDoneListener<T> {
    fun whenDone(it: T?)
}

class PendingResult<T>(private val value: T?) {
    fun whenDone(listener: WhenDoneListener<T>) = listener.whenDone(value)
}

sealed class FocusResult {
    object Focused : FocusResult()
}
