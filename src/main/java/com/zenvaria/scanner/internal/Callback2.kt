package com.zenvaria.scanner.internal

/**
 * Single completion notification with no arguments.
 */
internal interface Callback2 {

    fun onComplete()
}
