// Stand-in for Fotoapparat's preview Frame (io.fotoapparat.preview): one preview image from the
// camera with its size and rotation.
package io.fotoapparat.preview

import io.fotoapparat.parameter.Resolution

class Frame(val size: Resolution, val image: ByteArray, val rotation: Int)
