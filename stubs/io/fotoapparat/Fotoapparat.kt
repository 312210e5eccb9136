// Stand-in for Fotoapparat (io.fotoapparat), the camera library: the camera is a device, so this
// one keeps its configuration, answers focus and capabilities at once, and takes preview frames
// through onPreviewFrame, passing them to the frame processor while started.
package io.fotoapparat

import android.content.Context
import io.fotoapparat.capability.Capabilities
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.LensPosition
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.result.FocusResult
import io.fotoapparat.result.PendingResult
import io.fotoapparat.selector.Selector
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

class Fotoapparat internal constructor(builder: FotoapparatBuilder) {

    private val frameProcessor: FrameProcessor? = builder.frameProcessor
    private var flash: Selector<Flash>? = builder.flash

    @Volatile
    private var started = false

    /** The focus modes of the (back) camera this device stands for. */
    val capabilities: PendingResult<Capabilities>
        get() = PendingResult(Capabilities(setOf(FocusMode.ContinuousFocusPicture, FocusMode.Auto, FocusMode.Fixed)))

    /**
     * This only sets the flag that onPreviewFrame checks; the library's start opens the camera and
     * begins its preview.
     */
    fun start() {
        started = true
    }

    fun stop() {
        started = false
    }

    fun focus(): PendingResult<FocusResult> = PendingResult(FocusResult.Focused)

    /**
     * The flash selector is stored but never chosen from or applied, unlike the library, which
     * sets it on the running camera.
     */
    fun updateConfiguration(configuration: UpdateConfiguration) {
        configuration.flash?.let { flash = it }
    }

    /** Hands the device a preview frame; it reaches the frame processor only while started. */
    fun onPreviewFrame(image: ByteArray, width: Int, height: Int, rotation: Int) {
        if (!started) return
        frameProcessor?.process(Frame(Resolution(width, height), image, rotation))
    }

    companion object {
        @JvmStatic
        fun with(context: Context): FotoapparatBuilder = FotoapparatBuilder(context)
    }
}

class FotoapparatBuilder internal constructor(internal val context: Context) {

    internal var cameraView: CameraView? = null
    internal var focusView: FocusView? = null
    internal var scaleType: ScaleType = ScaleType.CenterCrop
    internal var photoResolution: Selector<Resolution>? = null
    internal var lensPosition: Selector<LensPosition>? = null
    internal var focusMode: Selector<FocusMode>? = null
    internal var previewFpsRange: Selector<FpsRange>? = null
    internal var flash: Selector<Flash>? = null
    internal var frameProcessor: FrameProcessor? = null

    fun into(view: CameraView) = apply { cameraView = view }

    fun focusView(view: FocusView) = apply { focusView = view }

    fun previewScaleType(scaleType: ScaleType) = apply { this.scaleType = scaleType }

    fun photoResolution(selector: Selector<Resolution>) = apply { photoResolution = selector }

    fun lensPosition(selector: Selector<LensPosition>) = apply { lensPosition = selector }

    fun focusMode(selector: Selector<FocusMode>) = apply { focusMode = selector }

    fun previewFpsRange(selector: Selector<FpsRange>) = apply { previewFpsRange = selector }

    fun flash(selector: Selector<Flash>) = apply { flash = selector }

    fun frameProcessor(processor: FrameProcessor) = apply { frameProcessor = processor }

    fun build(): Fotoapparat = Fotoapparat(this)
}
