/*
 * Row-major pixel values with their width and height, read by block comparison.
 */
package com.zenvaria.scanner.internal

internal class ScanMap(
    internal val map: IntArray,
    internal val width: Int,
    internal val height: Int,
)
