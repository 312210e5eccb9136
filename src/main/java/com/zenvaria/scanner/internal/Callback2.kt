/*
 * Single no-argument completion notification, onComplete, with no result.
 */
package com.zenvaria.scanner.internal

interface Callback2 {

    fun onComplete()
}
