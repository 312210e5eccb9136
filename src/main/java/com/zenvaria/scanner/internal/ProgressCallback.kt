/*
 * Picasso load callback that hides the given progress view when loading ends, whether it succeeds
 * or fails.
 */
package com.zenvaria.scanner.internal

import android.view.View
import com.squareup.picasso.Callback

class ProgressCallback(private val progressBar: View) : Callback {
    override fun onSuccess() {
        progressBar.visibility = View.GONE
    }

    override fun onError(e: Exception) {
        progressBar.visibility = View.GONE
    }

}
