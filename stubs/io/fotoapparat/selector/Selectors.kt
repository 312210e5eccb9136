// Stand-in for Fotoapparat's selectors (io.fotoapparat.selector): each picks one option out of
// those a camera offers, or null when none fits.
package io.fotoapparat.selector

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.LensPosition
import io.fotoapparat.parameter.Resolution

typealias Selector<T> = (Iterable<T>) -> T?

private fun <T> single(value: T): Selector<T> = { options -> options.firstOrNull { it == value } }

fun <T> firstAvailable(vararg selectors: Selector<T>): Selector<T> =
    { options -> selectors.asSequence().mapNotNull { it(options) }.firstOrNull() }

fun autoFlash(): Selector<Flash> = single(Flash.Auto)

fun autoRedEye(): Selector<Flash> = single(Flash.AutoRedEye)

fun off(): Selector<Flash> = single(Flash.Off)

fun torch(): Selector<Flash> = single(Flash.Torch)

fun autoFocus(): Selector<FocusMode> = single(FocusMode.Auto)

fun continuousFocusPicture(): Selector<FocusMode> = single(FocusMode.ContinuousFocusPicture)

fun fixed(): Selector<FocusMode> = single(FocusMode.Fixed)

fun back(): Selector<LensPosition> = single(LensPosition.Back)

fun highestFps(): Selector<FpsRange> = { options -> options.maxWithOrNull(compareBy({ it.max }, { it.min })) }

fun highestResolution(): Selector<Resolution> = { options -> options.maxByOrNull { it.area } }
