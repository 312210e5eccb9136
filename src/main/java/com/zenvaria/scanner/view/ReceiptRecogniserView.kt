/*
 * Shows a camera preview and feeds each preview frame into two processes. Every frame is stored in
 * nextData, nextWidth and nextHeight. The ready, focused and processing flags then decide whether
 * to ask the camera to focus or to send the frame to a single-thread executor. That executor runs
 * recogniserEngine and posts the result back to the UI thread, which reopens the gate. Separately,
 * a running DetectionThread checks the latest stored frame about every half second with
 * ChangeDetector and posts motionDetectorCallback when a change is found.
 */
package com.zenvaria.scanner.view

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.zenvaria.scanner.R
import com.zenvaria.scanner.internal.CameraUtils
import com.zenvaria.scanner.internal.Callback2
import com.zenvaria.scanner.internal.ChangeDetector
import com.zenvaria.scanner.internal.Detector
import com.zenvaria.scanner.internal.DetectionResult
import com.zenvaria.scanner.internal.ImageFrame
import com.zenvaria.scanner.internal.ReceiptRecognitionListener
import io.fotoapparat.Fotoapparat
import io.fotoapparat.capability.Capabilities
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.result.FocusResult
import io.fotoapparat.result.WhenDoneListener
import io.fotoapparat.selector.autoFlash
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.autoRedEye
import io.fotoapparat.selector.back
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.off
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.torch
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class ReceiptRecogniserView : FrameLayout {

    lateinit var fotoapparat: Fotoapparat
    private lateinit var changeDetector : ChangeDetector
    private var flashOn: Boolean = false
    /**
     * When true, frames skip focus requests and go straight to recognition; only
     * ContinuousFocusListener sets it.
     */
    @Volatile private var focused : Boolean = false
    /**
     * Set by FocusResultListener after a successful focus and cleared once a result is delivered;
     * together with focused it chooses focus or submit.
     */
    @Volatile private var processing : Boolean = false
    /**
     * Read and written only by DetectionThread, to space change checks.
     */
    private var lastProcessedTime: Long = 0
    var detectionThread: DetectionThread? = null
    var recogniserEngine: Detector? = null
    private var motionDetectorCallback: Callback2? = null

    private var receiptRecognitionListener: ReceiptRecognitionListener? = null
    /**
     * A single thread, so recognition tasks run one after another in submission order; it ends
     * when idle, so a view that is gone leaves no thread behind.
     */
    private val executor : Executor = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())
        .apply { allowCoreThreadTimeOut(true) }
    /**
     * Gate so that one frame at a time is taken: cleared when a frame is taken, set again after a
     * focus request or once a result is delivered.
     */
    @Volatile private var ready : Boolean = true
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, so motion
     * callbacks run there.
     */
    private val handler = Handler()

    /**
     * Overwritten by every preview frame and never cleared, so DetectionThread may check the same
     * frame twice if no new one has arrived.
     */
    internal val nextData = AtomicReference<ByteArray?>()
    internal val nextWidth = AtomicInteger()
    internal val nextHeight = AtomicInteger()

    inner class DetectionThread : Thread() {
        // Clearing this ends the loop after the current pass.
        val running = AtomicBoolean(true)
        override fun run() {
            while (running.get()) {
                val currentTime = System.currentTimeMillis()
                // With a last check at 1000 ms, the next one runs on the first pass after 1500 ms,
                // for example at 1501.
                if (currentTime - lastProcessedTime > 500){
                    lastProcessedTime = currentTime
                    // Stays null until the first preview frame, so no check runs before then.
                    nextData.get()?.let {

                        val lum = CameraUtils.extractLuminance(it, nextWidth.get(), nextHeight.get())
                        // The sensitivity comes from changeDetector.threshold, set through
                        // setLeniency.
                        val moved = changeDetector.detectChange(lum, nextWidth.get(), nextHeight.get())

                        if (moved) {
                            // Run callback on the UI thread
                            if (motionDetectorCallback != null) {
                                handler.post {
                                    motionDetectorCallback!!.onComplete()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private val frameProcessor = FrameListener()

    private inner class FrameListener: FrameProcessor
    {
        override fun process(frame: Frame)
        {
            nextData.set(frame.image)
            nextWidth.set(frame.size.width)
            nextHeight.set(frame.size.height)
            if (ready)
            {
                ready = false
                // Starting with ready true and both flags false, each frame requests focus and
                // reopens the gate. Once focus succeeds and processing is true, the next frame is
                // submitted and ready stays false until its result is posted.
                if (!focused && !processing)
                {
                    triggerFocus()
                    ready = true
                }
                else
                {
                    submitFrame(frame.image, frame.size.width, frame.size.height, frame.rotation)
                }
            }
        }
    }
    /**
     * Marks the view as focused if the camera lists continuous picture focus, so later frames
     * bypass triggerFocus.
     */
    class ContinuousFocusListener(private val view: ReceiptRecogniserView): WhenDoneListener<Capabilities>
    {
        override fun whenDone(capabilities: Capabilities?)
        {
            if (capabilities == null) return

            capabilities.focusModes.forEach {
                if (it == FocusMode.ContinuousFocusPicture)
                {
                    view.focused = true
                    // This returns from whenDone itself, not only from the forEach lambda, so
                    // scanning stops at the first match.
                    return
                }
            }
        }
    }

    private class FocusResultListener(private val view: ReceiptRecogniserView): WhenDoneListener<FocusResult>
    {
        override fun whenDone(result: FocusResult?)
        {
            if (result == null) return

            // Any other result leaves processing false, so the next frame requests focus again.
            if (result == FocusResult.Focused)
            {
                view.processing = true
            }
        }
    }

    private class RecognitionTask(private val view: ReceiptRecogniserView, private val bytes: ByteArray, private val width: Int, private val height: Int, private val rotation: Int) : Runnable
    {
        override fun run()
        {
            val imageFrame = ImageFrame(bytes, width, height, rotation)

            // The view's current pixel size is passed along with the frame's own size.
            val result = view.recogniserEngine?.detect(imageFrame, view.width, view.height)
            if (result != null) view.setResultOnUiThread(result)
        }
    }

    private fun setResultOnUiThread(result: DetectionResult)
    {
        post {
            // The listener runs before the flags reset. With focused still false, the next frame
            // starts a new focus cycle.
            receiptRecognitionListener?.onReceiptRecognitionEnded(result)
            ready = true
            processing = false
        }
    }

    /**
     * Property initializers run before each constructor body, so frameProcessor already exists
     * when initCamera hands it to Fotoapparat.
     */
    constructor(context: Context) : super(context) {
        initCamera(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initCamera(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initCamera(context)
    }

    fun setFlashMode(flashMode: Boolean) {
        flashOn = flashMode
        // An IllegalStateException from updateConfiguration is swallowed, and flashOn keeps the
        // new value.
        try {
            if(flashMode){
                fotoapparat.updateConfiguration(
                    UpdateConfiguration.builder()
                        .flash(torch())
                        .build()
                )
            }
            else {
                // Turning the flash off restores the same fallback list initCamera uses: red-eye
                // auto, then auto, then off.
                fotoapparat.updateConfiguration(
                    UpdateConfiguration.builder()
                        .flash(
                            firstAvailable(
                                autoRedEye(),
                                autoFlash(),
                                off()
                            )
                        )
                        .build()
                )
            }
        }
        catch(e : IllegalStateException){

        }
    }

    fun setLeniency(leniency: Int) {
        // changeDetector is created in initCamera, which every constructor calls, so it is set
        // before this can run.
        changeDetector.threshold = leniency
    }

    fun setMotionDetectorCallback(motionDetectorCallback: Callback2) {
        // Replaces any earlier callback; it is invoked on the handler's thread each time a change
        // is detected.
        this.motionDetectorCallback = motionDetectorCallback
    }

    fun setOnReceiptRecognitionEndedListener(listener: ReceiptRecognitionListener?) {
        this.receiptRecognitionListener = listener
    }

    private fun initCamera(context: Context) {
        // Inflating into this FrameLayout attaches the layout as children, which is why
        // findViewById finds both views.
        View.inflate(context, R.layout.receipt_recogniser_view_layout, this)

        val cameraView: CameraView = findViewById(R.id.receipt_recogniser_view_camera_view)
        val focusView: FocusView = findViewById(R.id.receipt_recogniser_view_focus_view)
        // Created before the camera is built, so setLeniency and DetectionThread always find it
        // set.
        changeDetector = ChangeDetector()

        // Each firstAvailable list is tried in order, falling back when the camera lacks a mode,
        // for example continuous picture focus, then auto, then fixed.
        fotoapparat = Fotoapparat
            .with(context)
            .into(cameraView)
            .focusView(focusView)
            .previewScaleType(ScaleType.CenterCrop)
            .photoResolution(highestResolution())
            .lensPosition(back())
            .focusMode(firstAvailable(
                continuousFocusPicture(),
                autoFocus(),
                fixed()
              ))
            .previewFpsRange(highestFps())
            .flash(
                firstAvailable(
                    autoRedEye(),
                    autoFlash(),
                    off()
                ))
            .frameProcessor(frameProcessor)
            .build()
    }

    private fun triggerFocus()
    {
        // The outcome arrives asynchronously in FocusResultListener, which is what lets the next
        // frame be submitted.
        fotoapparat
            .focus()
            .whenDone(FocusResultListener(this))
    }

    private fun submitFrame(bytes: ByteArray, width: Int, height: Int, rotation: Int)
    {
        // The queue is unbounded, so tasks wait rather than being rejected. The ready gate keeps
        // usually one task in flight.
        executor.execute(RecognitionTask(this, bytes, width, height, rotation))
    }
}
