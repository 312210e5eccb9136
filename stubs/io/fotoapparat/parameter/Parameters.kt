// Stand-in for Fotoapparat's camera parameters (io.fotoapparat.parameter): the values the
// selectors choose from and the preview scale type.
package io.fotoapparat.parameter

enum class FocusMode { ContinuousFocusPicture, Auto, Fixed }

enum class Flash { Off, Torch, Auto, AutoRedEye }

enum class LensPosition { Back }

enum class ScaleType { CenterCrop }

data class Resolution(val width: Int, val height: Int) {
    val area: Int get() = width * height
}

data class FpsRange(val min: Int, val max: Int)
