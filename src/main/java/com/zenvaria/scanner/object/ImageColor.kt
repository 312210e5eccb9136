/*
 * Colour modes for saved images; Image parcels them by ordinal.
 */
package com.zenvaria.scanner.`object`

enum class ImageColor {
    Original, Grayscale, BlackWhite
}
