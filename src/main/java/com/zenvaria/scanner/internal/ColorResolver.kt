package com.zenvaria.scanner.internal

import android.content.Context
import android.content.res.Resources
import androidx.core.content.ContextCompat

object ColorResolver {

    /**
     * A colour setting is either a colour resource id (the defaults are R.color.*) or a plain
     * colour int given in an intent extra.
     */
    fun resolveColor(context: Context, color: Int): Int =
        try {
            // An id that names no colour resource throws, so the value is then used as the colour
            // itself.
            ContextCompat.getColor(context, color)
        } catch (e: Resources.NotFoundException) {
            color
        }
}
