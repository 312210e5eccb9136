/*
 * Mutable camera frame: raw bytes, which release may null, plus size and rotation.
 */
package com.zenvaria.scanner.internal

class ImageFrame(
    var bytes: ByteArray?,
    var width: Int,
    var height: Int,
    var rotation: Int,
)
