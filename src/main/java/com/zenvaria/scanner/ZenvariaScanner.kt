/*
 * Runs a camera screen that outlines a document in the live preview, saves a photo when the user
 * taps the shutter or a countdown runs out, and hands the saved images back to the caller as an
 * activity result. onCreate first copies intent extras over the shared Setup configuration, then
 * checks the license and applies that configuration to the views. Each detection result comes in
 * through onReceiptRecognitionEnded, which draws the edges, drives the timer and, when a capture
 * is pending, saves the frame. The save then goes through onPhotoTaken, the success indicator or
 * preview, and onImagesChanges, which restarts the camera. The takingPhoto and scanNextResult
 * flags keep a single capture in flight at a time.
 */
package com.zenvaria.scanner

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.github.florent37.kotlin.pleaseanimate.PleaseAnim
import com.github.florent37.kotlin.pleaseanimate.please
import com.zenvaria.scanner.internal.Callback2
import com.zenvaria.scanner.internal.ColorResolver.resolveColor as resolve
import com.zenvaria.scanner.internal.DetectionResult
import com.zenvaria.scanner.internal.DocumentDetector
import com.zenvaria.scanner.internal.LicenseParser
import com.zenvaria.scanner.internal.ReceiptRecognitionListener
import com.zenvaria.scanner.internal.ReceiptSaver
import com.zenvaria.scanner.internal.SaveResult
import com.zenvaria.scanner.internal.ScannerException
import com.zenvaria.scanner.internal.TensorFlowRecogniserEngineFactory
import com.zenvaria.scanner.internal.CameraUtils
import com.zenvaria.scanner.`object`.Image
import com.zenvaria.scanner.`object`.ImageColor
import com.zenvaria.scanner.view.ReceiptRecogniserView.ContinuousFocusListener
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableSingleObserver
import kotlinx.android.synthetic.main.activity_scan.*
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.interfaces.RSAPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.text.ParseException
import java.util.Date
import java.util.Locale

/**
 * The lint warning is silenced because counts and messages are written straight into TextViews,
 * for example photoCount.text = "0".
 */
@SuppressLint("SetTextI18n")
class ZenvariaScanner : AppCompatActivity(), ReceiptRecognitionListener {
    /**
     * Passed to requestPermissions; this class has no permission-result callback that checks this
     * code.
     */
    private val cameraPermissionRequestCode = 485
    /**
     * Matched in onActivityResult to pick out the result of the preview screen.
     */
    private val previewRequestCode = 278
    /**
     * Copied from colors.defaultColor in setupCustomization; its ImageColor is passed to the saver
     * and its name is written into the result intent.
     */
    private var defaultColor = DefaultColor.ORIGINAL
    /**
     * Set when the caller passed "original" or "grayscale" in lowercase, so finishScanner returns
     * the color name lowercased in the same style.
     */
    private var defaultColorLegacy = false
    private var isCropEnabled: Boolean = true
    private var isMultipleDocumentModeEnabled: Boolean = false
    private var allowMultipleDocumentMode: Boolean = false
    private var isTimerEnabled: Boolean = false
    private var isFlashEnabled: Boolean = false
    /**
     * Set by takePhoto and cleared by the next detection result that begins a save, so one shutter
     * press saves exactly one frame.
     */
    private var scanNextResult = false
    /**
     * Guards against a second capture while a save or preview is still running; onPhotoTaken,
     * startCamera and pauseCamera clear it.
     */
    private var takingPhoto: Boolean = false
    /**
     * A single animation is shared by the shutter flash and the image-limit banner; the running
     * one is reset before a new one replaces it.
     */
    private var animation: PleaseAnim? = null
    private var allowTimer = true


    /**
     * Falls back to the first non-null external media directory when no directory was configured.
     */
    private var outputDirectory: String = ""
    /**
     * When none was configured this holds a placeholder token that is handed to ReceiptSaver.
     */
    private var outputFileName: String = ""

    /**
     * A var because a disposed CompositeDisposable cannot be reused: anything added to it
     * afterwards is disposed at once, so startCamera replaces it.
     */
    private var compositeDisposable = CompositeDisposable()
    // One loader for the thumbnail, shut down with the activity.
    private val thumbnailLoader = lazy { Picasso.Builder(this).listener { _, _, _ -> }.build() }


    /**
     * Non-null only while the countdown runs; startTimer and pauseTimer both test this to decide
     * whether to act.
     */
    private var timerHandler: Handler? = null
    /**
     * Holds the countdown length in milliseconds once setupCustomization multiplies
     * durations.timerDuration by 1000, for example 3.0 s to 3000.0.
     */
    private var timerDurationInMs = 3.0
    /**
     * The clock time, truncated to Int, at which the current countdown began.
     */
    private var startTime = 0
    /**
     * Written by timerRunnable and compared with timerDurationInMs in canTakeScreenshot to trigger
     * the capture.
     */
    private var timeElapsed = 0
    /**
     * Within this class this is only ever set to 0, so the progress equals the milliseconds
     * elapsed since startTime.
     */
    private var totalElapsed = 0

    /**
     * Ticks on the main looper every 100 ms while the timer runs, moving the progress bar and
     * timeElapsed forward.
     */
    private var timerRunnable: Runnable = object : Runnable {
        override fun run() {
            // Example: startTime 1000 and a current clock of 2500 give a timeDelta of 1500, which
            // puts a bar with max 3000 at half.
            val timeDelta = totalElapsed + (System.currentTimeMillis().toInt() - startTime)
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.progress = timeDelta
            timeElapsed = timeDelta

            // Posts itself again; the loop ends only when pauseTimer removes the callbacks.
            timerHandler?.postDelayed(this, 100)
        }
    }

    /**
     * True for 2 s after the motion detector fires; while set it blocks the zoom message and
     * pauses the timer.
     */
    private var isMovingTooMuch = false
    /**
     * True for 2 s while the move-closer message shows; while set it blocks the moving message and
     * pauses the timer.
     */
    private var isZoomMessageVisible = false

    /**
     * Maps the caller's default color choice onto the ImageColor passed to the saver; valueOf on
     * this enum parses the intent string.
     */
    enum class DefaultColor(var color: ImageColor) {
        ORIGINAL(ImageColor.Original),
        GRAYSCALE(ImageColor.Grayscale)
    }

    /**
     * An empty move-closer or limit message keeps the layout's own text; an empty moving message
     * means that banner is never shown.
     */
    class Messages @JvmOverloads constructor(
        var moveCloserMessage: String = "",
        var imageLimitReached: String = "",
        var successMessage: String = "Success",
        var imageMovingMessage: String = ""
    )

    /**
     * The color fields are resource ids, turned into color ints through resolve before they are
     * used.
     */
    class Colors @JvmOverloads constructor(
        var defaultColor: DefaultColor = DefaultColor.ORIGINAL,
        var primaryColor: Int = R.color.zenvaria_scanner_sdk_color_Primary,
        var primaryColorDark: Int = R.color.zenvaria_scanner_sdk_color_PrimaryDark,
        var accentColor: Int = R.color.zenvaria_scanner_sdk_color_Accent,
        var overlayColor: Int = R.color.zenvaria_scanner_sdk_color_Overlay,
        var warningColor: Int = R.color.zenvaria_scanner_sdk_color_Warning,
        var iconDisabledColor: Int = R.color.zenvaria_scanner_sdk_color_IconDisabledColor,
        var iconEnabledColor: Int = R.color.zenvaria_scanner_sdk_color_IconEnabledColor,
        var reviewIconColor: Int = R.color.zenvaria_scanner_sdk_color_ReviewIconColor
    )

    /**
     * Flags for the toggles; when an allow flag is false, the matching enabled flag is forced off
     * and its button is hidden.
     */
    class Menu @JvmOverloads constructor(
        var isCropEnabled: Boolean = true,
        var allowMultiDocumentsMode: Boolean = true,
        var isMultiDocumentsModeEnabled: Boolean = false,
        var allowTimer: Boolean = true,
        var isTimerEnabled: Boolean = false
    )

    /**
     * An imageLimit of 0 or less means no limit. cropPadding goes to the recognizer engine and
     * imageMovingSensitivity to setLeniency.
     */
    class Images @JvmOverloads constructor(
        var resolutionMaxWidth: Int = 1000,
        var resolutionMaxHeight: Int = 1000,
        var outputQuality: Int = 100,
        var outputDirectory: String = "",
        var outputFileName: String = "",
        var imageLimit: Int = 5,
        var cropPadding: Size = Size(0, 0),
        var imageMovingSensitivity: Int = 50
    )

    /**
     * Used only when modelName and modelLabels are both non-empty; otherwise a DocumentDetector is
     * used instead.
     */
    class Model @JvmOverloads constructor(
        var modelName: String = "",
        var modelLabels: String = "",
        var threshold: Float = 0.5f,
        var inputSize: Int = 300,
        var imageMean: Float = 127.5f,
        var imageStd: Float = 127.5f,
        var isQuantized: Boolean = false
    )
    /**
     * All values are in seconds; a successPreviewDuration above 0 shows the success indicator in
     * place of the image preview.
     */
    class Durations @JvmOverloads constructor(
        var timerDuration: Double = 3.0,
        var successPreviewDuration: Double = 0.0,
        var previewDuration : Double = 1.0
    )

    /**
     * When allowShutterButton is false the button is disabled and grayed out, and
     * hideShutterButton then also removes it from the layout.
     */
    class ShutterButton @JvmOverloads constructor(
        var allowShutterButton: Boolean = true,
        var hideShutterButton: Boolean = false
    )

    /**
     * The configuration lives in the companion, so it is shared across instances and persists for
     * the life of the process; each launch uses the current values as defaults under the intent
     * extras.
     */
    companion object Setup {
        // Set to true when a model-based engine is chosen.
        private var runWithModel: Boolean = false

        var license = ""
        var messages = Messages()
        var colors = Colors()
        var menu = Menu()
        var model = Model()
        var images = Images()
        var durations = Durations()
        var shutterButton = ShutterButton()

        // Intent extra keys that setupScanner reads from the launching intent.
        const val LICENSE = "license"
        const val DEFAULT_COLOR = "defaultColor"
        const val DEFAULT_CROP = "defaultCrop"
        const val MODEL_NAME = "modelName"
        const val MODEL_LABELS_NAME = "modelLabelsName"
        const val MINIMUM_CONFIDENCE = "minimumConfidence"
        const val INPUT_SIZE = "inputSize"
        const val IMAGE_MEAN = "imageMean"
        const val IMAGE_STD = "imageStd"
        const val IS_QUANTIZED = "isQuantized"
        const val RESOLUTION_MAX_WIDTH = "resolutionMaxWidth"
        const val RESOLUTION_MAX_HEIGHT = "resolutionMaxHeight"
        const val OUTPUT_DIRECTORY = "outputDirectory"
        const val OUTPUT_FILENAME = "outputFilename"
        const val OUTPUT_QUALITY = "outputQuality"
        const val TIMER_DURATION = "timerDuration"
        const val SUCCESS_PREVIEW_DURATION = "successPreviewDuration"
        const val PREVIEW_DURATION = "previewDuration"
        const val IMAGE_LIMIT = "imageLimit"
        const val IMAGE_LIMIT_REACHED_MESSAGE = "imageLimitReachedMessage"
        const val SUCCESS_MESSAGE = "successMessage"
        const val IMAGE_MOVING_MESSAGE = "imageMovingMessage"
        const val MOVE_CLOSER_MESSAGE = "moveCloserMessage"

        const val PRIMARY_COLOR = "primaryColor"
        const val PRIMARY_DARK_COLOR = "primaryDarkColor"
        const val ACCENT_COLOR = "accentColor"
        const val OVERLAY_COLOR = "overlayColor"
        const val WARNING_COLOR = "warningColor"
        const val REVIEW_ICON = "reviewIcon"
        const val ICON_ENABLED_COLOR = "iconEnabledColor"
        const val ICON_DISABLED_COLOR = "iconDisabledColor"

        // Keys of the extras that finishScanner writes into the result intent.
        const val ERROR = "error"
        const val IMAGES = "images"
        const val COLOR = "color"
        const val CROP = "crop"
        const val CREATE_MULTIPLE_RECEIPTS = "createMultipleReceipts"
        const val TIMER_ENABLED = "timerEnabled"

        // Further input keys for the menu, crop padding and shutter options.
        const val ALLOW_CREATE_MULTIPLE_RECEIPTS = "allowCreateMultipleReceipts"
        const val DEFAULT_CREATE_MULTIPLE_RECEIPTS = "defaultCreateMultipleReceipts"
        const val ALLOW_TIMER = "allowTimer"
        const val CROP_PADDING_WIDTH = "cropPaddingWidth"
        const val CROP_PADDING_HEIGHT = "cropPaddingHeight"

        const val IMAGE_MOVING_SENSITIVITY ="imageMovingSensitivity"
        const val ALLOW_SHUTTER_BUTTON = "allowShutterButton"
        const val HIDE_SHUTTER_BUTTON = "hideShutterButton"
    }


    /**
     * The order matters: configuration is read before setupCustomization uses it, and views are
     * wired only after the layout is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        // Must come before setupCustomization, which reads the companion values this replaces.
        setupScanner()
        setupCustomization()
        // If permission is missing the camera does not start now; startCamera proceeds on a later
        // call once both permissions are granted.
        requestCameraPermissionIfRequired()
        receipt_recogniser_view.setOnReceiptRecognitionEndedListener(this)
        setupOnClickListeners()

        // Runs even when the license check has already called finish, because finish only
        // schedules closing the activity.
        configureShutterButton(shutterButton.allowShutterButton, shutterButton.hideShutterButton)
    }

    /**
     * Each config object is rebuilt from intent extras, with its current companion value as the
     * default for every missing key.
     */
    private fun setupScanner() {
        // A missing extra keeps any license already set on the companion.
        license = this.intent.getStringExtra(LICENSE) ?: license

        images = Images(
            this.intent.getIntExtra(RESOLUTION_MAX_WIDTH, images.resolutionMaxWidth),
            this.intent.getIntExtra(RESOLUTION_MAX_HEIGHT, images.resolutionMaxHeight),
            this.intent.getIntExtra(OUTPUT_QUALITY, images.outputQuality),
            this.intent.getStringExtra(OUTPUT_DIRECTORY) ?: images.outputDirectory,
            this.intent.getStringExtra(OUTPUT_FILENAME) ?: images.outputFileName,
            this.intent.getIntExtra(IMAGE_LIMIT, images.imageLimit),
            Size(
                this.intent.getIntExtra(CROP_PADDING_WIDTH, images.cropPadding.width),
                this.intent.getIntExtra(CROP_PADDING_HEIGHT, images.cropPadding.height)
            ),
            this.intent.getIntExtra(IMAGE_MOVING_SENSITIVITY, images.imageMovingSensitivity)
        )

        messages = Messages(
            this.intent.getStringExtra(MOVE_CLOSER_MESSAGE) ?: messages.moveCloserMessage,

            this.intent.getStringExtra(IMAGE_LIMIT_REACHED_MESSAGE)
                ?: messages.imageLimitReached,

            this.intent.getStringExtra(SUCCESS_MESSAGE) ?: messages.successMessage,

            this.intent.getStringExtra(IMAGE_MOVING_MESSAGE) ?: messages.imageMovingMessage
        )

        // Lowercase legacy names are uppercased to match the enum; other strings go through
        // unchanged. Example: "grayscale" sets the legacy flag and yields "GRAYSCALE"; no extra
        // yields the current default's name.
        val defaultColorString =
            when (val defaultColorString: String? = this.intent.getStringExtra(DEFAULT_COLOR)) {
                "original", "grayscale" -> {
                    defaultColorLegacy = true
                    defaultColorString.uppercase()
                }
                else -> defaultColorString ?: colors.defaultColor.name
            }

        // DefaultColor.valueOf throws IllegalArgumentException for any string that is not exactly
        // ORIGINAL or GRAYSCALE.
        colors = Colors(
            DefaultColor.valueOf(defaultColorString),
            this.intent.getIntExtra(PRIMARY_COLOR, colors.primaryColor),
            this.intent.getIntExtra(PRIMARY_DARK_COLOR, colors.primaryColorDark),
            this.intent.getIntExtra(ACCENT_COLOR, colors.accentColor),
            this.intent.getIntExtra(OVERLAY_COLOR, colors.overlayColor),
            this.intent.getIntExtra(WARNING_COLOR, colors.warningColor),
            this.intent.getIntExtra(ICON_DISABLED_COLOR, colors.iconDisabledColor),
            this.intent.getIntExtra(ICON_ENABLED_COLOR, colors.iconEnabledColor),
            this.intent.getIntExtra(REVIEW_ICON, colors.reviewIconColor)
        )

        menu = Menu(
            this.intent.getBooleanExtra(DEFAULT_CROP, menu.isCropEnabled),
            this.intent.getBooleanExtra(
                ALLOW_CREATE_MULTIPLE_RECEIPTS,
                menu.allowMultiDocumentsMode
            ),
            this.intent.getBooleanExtra(
                DEFAULT_CREATE_MULTIPLE_RECEIPTS,
                menu.isMultiDocumentsModeEnabled
            ),
            this.intent.getBooleanExtra(ALLOW_TIMER, menu.allowTimer),
            this.intent.getBooleanExtra(TIMER_ENABLED, menu.isTimerEnabled)
        )


        model = Model(
            this.intent.getStringExtra(MODEL_NAME) ?: model.modelName,
            this.intent.getStringExtra(MODEL_LABELS_NAME) ?: model.modelLabels,
            this.intent.getFloatExtra(MINIMUM_CONFIDENCE, model.threshold),
            this.intent.getIntExtra(INPUT_SIZE, model.inputSize),
            this.intent.getFloatExtra(IMAGE_MEAN, model.imageMean),
            this.intent.getFloatExtra(IMAGE_STD, model.imageStd),
            this.intent.getBooleanExtra(IS_QUANTIZED, model.isQuantized)
        )

        durations = Durations(
            this.intent.getDoubleExtra(TIMER_DURATION, durations.timerDuration),
            this.intent.getDoubleExtra(
                SUCCESS_PREVIEW_DURATION,
                durations.successPreviewDuration
            ),
            this.intent.getDoubleExtra(PREVIEW_DURATION, durations.previewDuration)
        )

        shutterButton = ShutterButton(
            this.intent.getBooleanExtra(ALLOW_SHUTTER_BUTTON, shutterButton.allowShutterButton),
            this.intent.getBooleanExtra(HIDE_SHUTTER_BUTTON, shutterButton.hideShutterButton)
        )
    }

    /**
     * Called once per analyzed frame; it draws the edges, feeds the timer and saves the frame if a
     * capture was requested.
     */
    override fun onReceiptRecognitionEnded(detectionResult: DetectionResult) {
        // Edges are drawn only for results flagged isInverted; any other result clears the overlay
        // by passing null.
        if (detectionResult.isInverted) {
            val allPointsVisible = detectionResult.isComplete
            val receiptList = detectionResult.transformedPoints
            receipt_bounds_view.setEdges(receiptList, false)

            // An incomplete outline, where not all corners are visible, asks the user to move
            // closer.
            if (!allPointsVisible) showZoomMessage()
        } else
            receipt_bounds_view.setEdges(null, false)

        // The timer may fire takePhoto, which sets scanNextResult, so the check just below can
        // begin the save in this same call.
        if (isTimerEnabled) canTakeScreenshot(detectionResult)

        if (scanNextResult) {
            // Cleared before the asynchronous save begins, so the frames that follow do not start
            // a second save.
            scanNextResult = false
            // The camera stays paused until onImagesChanges or the error path in onPhotoTaken
            // starts it again.
            pauseCamera()

            // The save runs asynchronously, and either outcome reaches onPhotoTaken.
            val observer = ReceiptSaver.saveResult(
                detectionResult,
                outputDirectory,
                outputFileName,
                defaultColor.color,
                images.resolutionMaxWidth,
                images.resolutionMaxHeight,
                images.outputQuality,
                object : DisposableSingleObserver<SaveResult>() {
                    override fun onSuccess(t: SaveResult) {
                        onPhotoTaken(
                            t.imageLocation,
                            t.originalImageLocation,
                            t.receiptBoundList,
                            t.originalWidth,
                            t.originalHeight,
                            t.originalRotation,
                            t.color
                        )
                    }

                    // A failed save passes nulls, which onPhotoTaken treats as "no image": nothing
                    // is added and the camera restarts.
                    override fun onError(e: Throwable) {
                        onPhotoTaken(
                            null,
                            null,
                            null,
                            0,
                            0,
                            0,
                            defaultColor.color
                        )
                    }

                }
            )
            // Tracked so that onStop and onDestroy can dispose a pending save.
            compositeDisposable.add(observer)
        }
    }

    /**
     * Adds the saved image, then chooses how to show it. In every branch takingPhoto is cleared,
     * so another capture may begin.
     */
    private fun onPhotoTaken(
        imageLocation: String?,
        originalImageLocation: String?,
        receiptBoundList: List<Point>?,
        originalWidth: Int,
        originalHeight: Int,
        originalRotation: Int,
        color: ImageColor
    ) {
        // An image is recorded only when all three values are present; a partial result is
        // dropped.
        if (imageLocation != null && originalImageLocation != null && receiptBoundList != null)
            capturedImages.add(
                Image(
                    imageLocation,
                    originalImageLocation,
                    receiptBoundList,
                    originalWidth,
                    originalHeight,
                    originalRotation,
                    color
                )
            )

        // With the defaults, a success preview of 0.0 and a preview of 1.0, the branch below shows
        // the photo for 1000 ms.
        val successPreviewDuration = durations.successPreviewDuration
        val previewDuration:Double = durations.previewDuration

        // A failed save has no image to show: the indicator goes and the camera starts again.
        // If success preview duration > 0, show an indicator before showing preview of image
        if (imageLocation == null || originalImageLocation == null || receiptBoundList == null) {
            removeIndicator()
            startCamera()
        } else if (successPreviewDuration > 0)
            indicateSuccess(successPreviewDuration)
        else
            showPreview(previewDuration) // else, just show simple preview

        // Cleared right away, even though the indicator or preview is still running on its own
        // countdown.
        takingPhoto = false
    }

    /**
     * Shows the move-closer banner for 2 s, tinting the outline with the warning color, unless one
     * of the two banners is already up.
     */
    private fun showZoomMessage() {
        if (isZoomMessageVisible || isMovingTooMuch) return

        isZoomMessageVisible = true
        receipt_bounds_view.setColor(
            resolve(
                this,
                colors.warningColor
            )
        )
        zoom_message.visibility = View.VISIBLE

        // Restores the overlay color and hides the banner after 2000 ms; the flag blocks repeats
        // until then.
        Handler(Looper.getMainLooper()).postDelayed({
            isZoomMessageVisible = false
            receipt_bounds_view.setColor(resolve(this, colors.overlayColor))
            zoom_message.visibility = View.INVISIBLE
        }, 2000)
    }

    /**
     * Started by the motion detector callback that setupCustomization installs.
     */
    private fun showMovingTooMuchMessage() {
        if (isMovingTooMuch || isZoomMessageVisible) return

        isMovingTooMuch = true

        // With no message text the banner stays hidden, but the flag is still set for 2 s, so the
        // timer pauses all the same.
        val isMessageEmpty = moving_too_much_message.text == ""

        if (!isMessageEmpty)
            moving_too_much_message.visibility = View.VISIBLE

        Handler(Looper.getMainLooper()).postDelayed({
            isMovingTooMuch = false
            if (!isMessageEmpty)
                moving_too_much_message.visibility = View.INVISIBLE
        }, 2000)
    }

    /**
     * Disposing here cancels a pending save; startCamera makes a fresh container when the activity
     * comes back.
     */
    override fun onStop() {
        if (!compositeDisposable.isDisposed) compositeDisposable.dispose()
        super.onStop()
    }

    /**
     * The preview screen may return an edited image list, which fully replaces capturedImages.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == previewRequestCode && resultCode == Activity.RESULT_OK) {
            data?.getParcelableArrayListExtra<Image>(IMAGES)?.let {
                capturedImages = it
                // Also restarts the camera that onPhotoThumbnailClicked paused.
                onImagesChanges()
            }
            return
        }
        // Other results, including a canceled preview, go to the default handling; onResume
        // restarts the camera anyway.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // startCamera does nothing with the camera until the permissions are granted.
        startCamera()
    }

    override fun onPause() {
        super.onPause()
        // Stopping the timer here also resets its progress, so a countdown never carries over a
        // pause.
        pauseCamera()
        pauseTimer()
    }

    override fun onDestroy() {
        if (!compositeDisposable.isDisposed) compositeDisposable.dispose()
        // Checking isInitialized avoids building a Picasso instance just to shut it down.
        if (thumbnailLoader.isInitialized()) thumbnailLoader.value.shutdown()
        super.onDestroy()
    }

    /**
     * Wires each control to its handler; the capture button gets both a touch and a click
     * listener.
     */
    private fun setupOnClickListeners() {
        // Swap the capture button image while it is pressed
        capture.setOnTouchListener({ view: View?, event: MotionEvent? ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Pressing swaps the button image, and lifting restores it.
                    capture.setImageResource(R.color.medium_gray)
                }
                MotionEvent.ACTION_UP -> {
                    capture.setImageResource(R.color.light_gray)
                }
            }
            // Forwarding to onTouchEvent keeps the normal click handling, so the click listener
            // below still fires.
            view?.onTouchEvent(event) ?: true
        })


        capture.setOnClickListener {
            takePhoto()
        }

        photoPreview.setOnClickListener {
            onPhotoThumbnailClicked()
        }

        toggleCrop.setOnClickListener {
            toggleCrop()
        }

        toggleDocumentMode.setOnClickListener {
            toggleDocumentMode()
        }

        toggleFlash.setOnClickListener {
            toggleFlash()
        }

        toggleTimer.setOnClickListener {
            toggleTimer()
        }

        // Returns the images captured so far with RESULT_OK.
        nextButton.setOnClickListener {
            finishScanner(null, capturedImages)
        }
    }

    /**
     * Called with an error or with an image list; if both are null, no result is set before
     * finishing.
     */
    private fun finishScanner(error: String?, images: ArrayList<Image>?) {
        val intent = Intent()

        // An error takes precedence and returns RESULT_CANCELED, with the message under the
        // "error" key.
        if (error != null) {
            intent.putExtra(ERROR, error)
            setResult(Activity.RESULT_CANCELED, intent)
        } else if (images != null) {
            intent.putParcelableArrayListExtra(IMAGES, images)
            // The current toggle states are returned together with the images, so the caller sees
            // the user's final choices.
            intent.putExtra(CREATE_MULTIPLE_RECEIPTS, isMultipleDocumentModeEnabled)
            intent.putExtra(CROP, isCropEnabled)
            intent.putExtra(TIMER_ENABLED, isTimerEnabled)

            // Example: an intent that said "grayscale" gets the color name back in lowercase;
            // otherwise the name is returned as it is.
            val colorString = if (defaultColorLegacy)
                defaultColor.color.name.lowercase(Locale.ROOT)
            else
                defaultColor.color.name
            intent.putExtra(COLOR, colorString)

            setResult(Activity.RESULT_OK, intent)
        }
        // finish only schedules the close, so the caller's own code after this still runs.
        finish()
    }

    /**
     * Handles a shutter tap or a timer expiry by arming the next detection result to be saved.
     */
    private fun takePhoto() {
        val imageLimit = images.imageLimit
        // The progress indicator appears before the guards below, so it also appears on a tap that
        // is then ignored.
        startIndicating()

        // Prevents a second capture while one is in flight.
        if (takingPhoto) return

        // Example: with a limit of 5 and 5 images captured, the banner shows and fades, and
        // nothing is captured.
        if (imageLimit > 0 && capturedImages.size >= imageLimit) {
            // Ends any running animation at once before the banner animation replaces it.
            animation?.setDuration(0)?.setStartDelay(0)?.reset()
            animation?.reset()

            image_limit_reached_message.visibility = View.VISIBLE

            animation = please {
                animate(image_limit_reached_message) toBe {
                    invisible()
                }
            }.start()
            removeIndicator()

            return
        }

        // The actual save happens in onReceiptRecognitionEnded when the next frame arrives.
        scanNextResult = true
        takingPhoto = true
        showShutterEffect()
    }

    /**
     * Flashes the shutter overlay visible, then animates it out of view.
     */
    private fun showShutterEffect() {
        animation?.setDuration(0)?.setStartDelay(0)?.reset()

        shutter.visibility = View.VISIBLE
        animation = please {
            animate(shutter) toBe {
                invisible()
            }
        }.start()
    }

    /**
     * Used from onResume and after each capture or preview; it stops first so repeated calls do
     * not stack camera sessions.
     */
    private fun startCamera() {
        if (hasRequiredPermissions()) {
            try {
                // stopping fotoapparat if it's running
                receipt_recogniser_view.fotoapparat.stop()
                // starting fotoapparat
                receipt_recogniser_view.fotoapparat.start()

                // creating and starting new Detection thread
                receipt_recogniser_view.fotoapparat.capabilities.whenDone(ContinuousFocusListener(receipt_recogniser_view))
                // A new detection thread is created on every start; pauseCamera stops the previous
                // one through its running flag.
                receipt_recogniser_view.detectionThread = receipt_recogniser_view.DetectionThread()
                receipt_recogniser_view.detectionThread?.start()
            } catch (e: Exception) {
                // Camera failures are only logged, and the rest of the method still runs.
                Log.e("tag", e.toString())
            }
        }

        // Runs even without permission, so a restart always clears a pending capture.
        takingPhoto = false
        // Reapplies the flash state, since the camera was just restarted.
        receipt_recogniser_view.setFlashMode(isFlashEnabled)
        // Replaces the container that onStop disposed, so new saves can be tracked.
        if (compositeDisposable.isDisposed) compositeDisposable = CompositeDisposable()
    }

    /**
     * Clears the capture flags so no frame is saved while paused, then stops the camera and the
     * detection thread.
     */
    private fun pauseCamera() {
        scanNextResult = false
        takingPhoto = false
        if (hasRequiredPermissions()) {
            try {
                // stopping fotoapparat if it's running
                receipt_recogniser_view.fotoapparat.stop()
                // Ends the detection loop through its running flag rather than by joining the
                // thread.
                receipt_recogniser_view.detectionThread?.running?.set(false)
            } catch (e: Exception) {
                Log.e("tag", e.toString())
            }
        }
    }

    /**
     * Does nothing when the shutter is allowed; the hide flag is considered only for a disallowed
     * shutter.
     */
    private fun configureShutterButton(allowShutterButton: Boolean, hideShutterButton: Boolean) {
        if (!allowShutterButton) {
            capture.isEnabled = false
            capture.setCircleBackgroundColor(ContextCompat.getColor(this, android.R.color.darker_gray))
            if (hideShutterButton)capture.visibility= View.GONE
        }
    }

    /**
     * Verifies the license, then applies the configuration to the views and the engine. Any
     * ScannerException ends the scanner with its message as the error result and skips all view
     * setup.
     */
    private fun setupCustomization() {
        try {
            val context: Context = this

            val licenseParser = LicenseParser();

            // An empty license fails right away with the message "No license given".
            if (license.equals(""))
                throw (ScannerException("No license given"))

            val licenseString: String
            try {
                val keyFactory: KeyFactory = KeyFactory.getInstance("RSA")
                val publicKey: PublicKey = keyFactory.generatePublic(
                    X509EncodedKeySpec(licenseParser.publicKey)
                )
                val publicKeyRSA: RSAPublicKey = publicKey as RSAPublicKey
                val signature: Signature = Signature.getInstance("SHA512withRSA")
                // The license is Base64 text. Once decoded, its last line holds a Base64 signature
                // over everything before that line.
                val redirectedLicenseKeyString = String(Base64.decode(license, Base64.DEFAULT))
                val licenseParts = redirectedLicenseKeyString.split(Regex("\\r?\\n")).toTypedArray()

                //The last part contains the signature, so it is split back to get the signature
                val signatureString = licenseParts.last()
                // Example: decoded "A\nB\nSIG" gives the signature "SIG" and the signed text
                // "A\nB\n", which keeps the final newline. If the decoded text ends in a newline,
                // the last part is empty and the whole text is treated as signed.
                licenseString = redirectedLicenseKeyString.substring(
                    0,
                    redirectedLicenseKeyString.length - signatureString.length
                )
                signature.initVerify(publicKeyRSA)
                // The signed text is turned into bytes with the platform default charset.
                signature.update(licenseString.toByteArray())
                val signatureBytes: ByteArray = Base64.decode(signatureString, Base64.DEFAULT)
                val signatureCorrect: Boolean = signature.verify(signatureBytes)
                if (!signatureCorrect)
                    throw (ScannerException("Invalid license signature"))
            } catch (e: java.lang.Exception) {
                // Key, algorithm and Base64 errors become ScannerExceptions; the bad-signature
                // ScannerException thrown above reaches this catch and is rethrown unchanged by
                // the last line.
                if (e is NoSuchAlgorithmException
                    || e is InvalidKeySpecException
                    || e is IllegalArgumentException
                    || e is InvalidKeyException
                    || e is SignatureException
                ) {
                    throw (ScannerException(e.message ?: ""))
                }
                // Exceptions of any other type leave this method uncaught by its outer
                // ScannerException handler.
                throw e
            }

            var licenseExpired = false
            try {
                // The license counts as expired if any one of its dates is earlier than the
                // current time.
                val dates = LicenseParser.parseExpireDates(licenseString)
                val currentDate = Date()
                dates.forEach {
                    if (currentDate.after(it))
                        licenseExpired = true
                }
            } catch (e: java.lang.Exception) {
                // Only IOException and ParseException are converted; other exceptions are
                // swallowed here, and the check goes on with licenseExpired as it stands.
                if (e is IOException || e is ParseException)
                    throw (ScannerException(e.message ?: ""))
            }
            if (licenseExpired)
                throw (ScannerException("The license has expired"))

            var signatureInvalid = false
            var appSignatureFoundString: String
            var licenseSignatureFoundString: String
            try {
                // Compares the app's signing key hashes with those listed in the license; a single
                // match is enough.
                val appSignatures = LicenseParser.getSignatureHashes(context)
                val licenseSignatures = LicenseParser.parseSignatureHashes(licenseString)
                // An empty list is rejected; this ScannerException reaches the catch below and is
                // rethrown as it is.
                if (licenseSignatures.isEmpty()) {
                    throw (ScannerException("No signatures found in license"))
                }
                // Builds a comma-separated list of the app's hashes for the error message.
                appSignatureFoundString = ""
                appSignatures.forEach {
                    if (appSignatureFoundString.isNotEmpty()) appSignatureFoundString += ", "
                    appSignatureFoundString = "$appSignatureFoundString$it"
                }
                licenseSignatureFoundString = ""
                // Nested loops stop at the first match. licenseSignatureFoundString gets one entry
                // per comparison made, so with two app hashes, two license hashes and no match it
                // reads "l1, l2, l1, l2".
                for (appSignature in appSignatures) {
                    for (licenseSignature in licenseSignatures) {
                        if (licenseSignatureFoundString.isNotEmpty()
                        ) licenseSignatureFoundString += ", "
                        licenseSignatureFoundString = "$licenseSignatureFoundString$licenseSignature"
                        if (appSignature == licenseSignature) {
                            // signatureInvalid is set only when a match is found, and the check
                            // below fails when it remains false.
                            signatureInvalid = true
                            break
                        }
                    }
                    if (signatureInvalid) {
                        break
                    }
                }
            } catch (e: java.lang.Exception) {
                if (
                    e is IOException
                    || e is PackageManager.NameNotFoundException
                    || e is NoSuchAlgorithmException
                ) {
                    throw (ScannerException(e.message ?: ""))
                }
                throw e
            }

            // Reached with no match found, which ends the scanner and reports both lists.
            if (!signatureInvalid) {
                throw (ScannerException("App signing key not allowed, found: " + appSignatureFoundString + ", allowed: " + licenseSignatureFoundString))
            }

            val packageName = context.packageName
            try {
                // The running app's package name must appear in the license's list, and an empty
                // list fails as well.
                val allowedPackageNames = LicenseParser.parseAndroidPackageNames(licenseString)
                if (allowedPackageNames.isEmpty()) {
                    throw (ScannerException("No allowed package names found in license"))
                }
                if (!allowedPackageNames.contains(packageName)) {
                    throw (ScannerException("Package name is not allowed, found: $packageName"))
                }
            } catch (e: IOException) {
                throw (ScannerException(e.message ?: ""))
            }

            try {
                // The license must list the "Scanner" capability, and the message names every
                // capability it does list.
                val allowedCapabilities = LicenseParser.parseCapabilities(licenseString)
                if (allowedCapabilities.isEmpty()) {
                    throw (ScannerException("No allowed capabilities found in license"))
                }

                var allowedCapabilitiesString = ""
                allowedCapabilities.forEach {
                    if (allowedCapabilitiesString.isNotEmpty()) allowedCapabilitiesString += ", "
                    allowedCapabilitiesString = "$allowedCapabilitiesString$it"
                }

                if (!allowedCapabilities.contains("Scanner")) throw (
                        ScannerException(
                            "Scanner usage is not allowed for this license, allowed capabilities: $allowedCapabilitiesString"
                        )
                        )
            } catch (e: IOException) {
                throw (ScannerException(e.message ?: ""))
            }
        } catch (scannerException: ScannerException) {
            // Ends the activity with the error result; the return skips the whole view setup
            // below.
            finishScanner(scannerException.message, null)
            return
        }

        // Starting toggle states come from the menu; the allow flags further down can still force
        // them off.
        isCropEnabled = menu.isCropEnabled

        isMultipleDocumentModeEnabled = menu.isMultiDocumentsModeEnabled

        isTimerEnabled = menu.isTimerEnabled

        val primaryColorDark = resolve(this, colors.primaryColorDark)
        val accentColor = resolve(this, colors.accentColor)
        val overlayColor = resolve(this, colors.overlayColor)
        val warningColor = resolve(this, colors.warningColor)
        val iconEnabledColor = resolve(this, colors.iconEnabledColor)
        val iconDisabledColor = resolve(this, colors.iconDisabledColor)

        // Example: a timerDuration of 2.5 s gives 2500.0 ms, which startTimer uses as the progress
        // bar maximum.
        timerDurationInMs = durations.timerDuration * 1000

        // Picks the recognizer engine: a TensorFlow model when both names are set, otherwise a
        // DocumentDetector.
        receipt_recogniser_view.recogniserEngine = when {
            model.modelName != "" && model.modelLabels != "" -> {
                runWithModel = true
                try {
                    TensorFlowRecogniserEngineFactory().create(
                        this,
                        model.modelName,
                        model.modelLabels,
                        model.inputSize,
                        model.imageMean,
                        model.imageStd,
                        model.isQuantized,
                        model.threshold
                    )
                } catch (e: IOException) {
                    // A model that fails to load ends the scanner with its message. The engine is
                    // left null, so the ?. calls later on skip it.
                    finishScanner(e.message, null)
                    null
                }
            }

            else ->
                DocumentDetector()
        }

        // Tints the status bar with the configured dark primary color.
        window.statusBarColor = primaryColorDark

        // Each toggle icon is tinted with the enabled or disabled color to match its starting
        // state.
        val cropTint = if (isCropEnabled) iconEnabledColor else iconDisabledColor
        val timerTint = if (isTimerEnabled) iconEnabledColor else iconDisabledColor
        val flashTint = if (isFlashEnabled) iconEnabledColor else iconDisabledColor
        val createMultipleReceiptsTint = if (isMultipleDocumentModeEnabled) iconEnabledColor else iconDisabledColor

        toggleCrop.setColorFilter(cropTint, PorterDuff.Mode.MULTIPLY)
        toggleTimer.setColorFilter(timerTint, PorterDuff.Mode.MULTIPLY)
        toggleFlash.setColorFilter(flashTint, PorterDuff.Mode.MULTIPLY)
        toggleDocumentMode.setColorFilter(createMultipleReceiptsTint, PorterDuff.Mode.MULTIPLY)

        receipt_bounds_view.setColor(overlayColor)

        (photoCountBackground.background as GradientDrawable).setColor(accentColor)
        // The accent color is shared by the photo count badge, the shutter border and the next
        // button.
        capture.setBorderColor(accentColor)
        (nextButtonBackground.background as GradientDrawable).setColor(accentColor)

        (zoom_message.background as GradientDrawable).setColor(warningColor)
        // An empty custom message keeps the text from the layout.
        if (messages.moveCloserMessage != "") zoom_message.text = messages.moveCloserMessage

        success_message.text = messages.successMessage
        moving_too_much_message.text = messages.imageMovingMessage
        (moving_too_much_message.background as GradientDrawable).setColor(warningColor)
        (image_limit_reached_message.background as GradientDrawable).setColor(warningColor)
        if (messages.imageLimitReached != "") image_limit_reached_message.text = messages.imageLimitReached

        // The padding goes to the engine before it is enabled for the starting crop state.
        receipt_recogniser_view.recogniserEngine?.setPadding(images.cropPadding)

        toggleCrop.isSelected = isCropEnabled
        receipt_recogniser_view.recogniserEngine?.setEnabled(isCropEnabled)

        if (isCropEnabled) {
            receipts_bounds_helper.visibility = View.VISIBLE
            receipts_bounds_helper_bg.visibility = View.VISIBLE
        }

        // Reassigned from the menu here so the allow check below can override it.
        isMultipleDocumentModeEnabled = menu.isMultiDocumentsModeEnabled
        allowMultipleDocumentMode = menu.allowMultiDocumentsMode

        // When multiple documents are not allowed, the button is hidden and the mode forced off,
        // whatever the default was.
        if (!allowMultipleDocumentMode) {
            documentButton.visibility = View.GONE
            isMultipleDocumentModeEnabled = false
        }
        toggleDocumentMode.isSelected = isMultipleDocumentModeEnabled

        allowTimer = menu.allowTimer
        // When the timer is not allowed, its button is hidden and timer mode forced off.
        if (!allowTimer) {
            timerButton.visibility = View.GONE
            isTimerEnabled = false
        }

        toggleTimer.isSelected= isTimerEnabled

        defaultColor = colors.defaultColor

        // The first non-null external media directory is used when no output directory was
        // configured; if all are null, the directory stays empty.
        val mediaDir = externalMediaDirs
        outputDirectory = images.outputDirectory

        if (outputDirectory == "") {
            for (m in mediaDir) {
                if (m != null) {
                    outputDirectory = m.absolutePath
                    break
                }
            }
        }

        outputFileName = images.outputFileName
        // An empty configured name is replaced with a placeholder token, which is passed to
        // ReceiptSaver.
        if (images.outputFileName.isEmpty()) {
            outputFileName = "%randomUUID%"
        }

        // The motion detector reports too much movement through this callback, which shows the
        // moving message for 2 s.
        receipt_recogniser_view.setMotionDetectorCallback(object : Callback2 {
            override fun onComplete() {
                showMovingTooMuchMessage()
            }
        })

        // The configured sensitivity, 50 by default, becomes the recognizer view's leniency.
        receipt_recogniser_view.setLeniency(images.imageMovingSensitivity)
    }

    /**
     * Requests both permissions together, but only when at least one of them is missing.
     */
    private fun requestCameraPermissionIfRequired() {
        if (!hasRequiredPermissions()) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.INTERNET
                ), cameraPermissionRequestCode
            )
        }
    }

    /**
     * Both CAMERA and INTERNET must be granted before the camera is started or stopped.
     */
    private fun hasRequiredPermissions(): Boolean {
        return hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.INTERNET)
    }

    private fun hasPermission(permission: String): Boolean {
        return PermissionChecker.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Brings the thumbnail, the count and the next button up to date with capturedImages, then
     * restarts the camera.
     */
    private fun onImagesChanges() {
        // An empty list hides the preview and the next button, and resets the button's alpha so it
        // fades in again later.
        if (capturedImages.size == 0) {
            photoCount.text = "0"
            preview.visibility = View.INVISIBLE
            nextButton.visibility = View.INVISIBLE
            nextButton.alpha = 0F
            return
        }

        // The thumbnail shows the most recently added image.
        val f = capturedImages[capturedImages.size - 1].filePath

        // The memory cache is neither read nor written, so a file rewritten at the same path is
        // loaded fresh.
        thumbnailLoader.value
            .load(f)
            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
            .fit()
            .noPlaceholder()
            .into(photoPreview, object : com.squareup.picasso.Callback {
                // The count changes only after the thumbnail loads; a failed load leaves the
                // previous count showing.
                override fun onSuccess() {
                    preview.visibility = View.VISIBLE

                    photoCount.text = capturedImages.size.toString()

                    please {
                        animate(photoCount) toBe {
                            visible()
                        }
                    }.start()
                }

                override fun onError(e: Exception) {}
            })

        nextButton.visibility = View.VISIBLE

        // The next button fades in only on its first appearance, when its alpha is still 0.
        if (nextButton.alpha == 0f) {
            please {
                animate(nextButton) toBe {
                    alpha(1f)
                }
            }.start()
        }

        // This is where the camera restarts after a capture's indicator or preview ends.
        startCamera()
    }

    /**
     * Switches cropping on the engine, the icon tint and the bounds guide views together.
     */
    private fun toggleCrop() {
        isCropEnabled = !isCropEnabled

        with(toggleCrop) {
            setColorFilter(
                resolve(this@ZenvariaScanner, if (isCropEnabled) colors.iconEnabledColor else colors.iconDisabledColor),
                PorterDuff.Mode.MULTIPLY
            )
        }

        // The engine gets the new crop state, and the ?. call skips a null engine.
        receipt_recogniser_view.recogniserEngine?.setEnabled(isCropEnabled)

        val viewState = if (isCropEnabled) View.VISIBLE else View.INVISIBLE

        receipts_bounds_helper.visibility = viewState
        receipts_bounds_helper_bg.visibility = viewState
    }

    /**
     * Flips the flash, updates its icon tint and applies it to the camera at once; startCamera
     * applies it again after each restart.
     */
    private fun toggleFlash() {
        isFlashEnabled = !isFlashEnabled

        with(toggleFlash) {
            setColorFilter(
                resolve(this@ZenvariaScanner, if (isFlashEnabled) colors.iconEnabledColor else colors.iconDisabledColor),
                PorterDuff.Mode.MULTIPLY
            )
        }

        receipt_recogniser_view.setFlashMode(isFlashEnabled)
    }

    /**
     * Changes only the stored flag and the icon tint, and finishScanner reports the flag in the
     * result.
     */
    private fun toggleDocumentMode() {
        isMultipleDocumentModeEnabled = !isMultipleDocumentModeEnabled

        with(toggleDocumentMode) {
            setColorFilter(
                resolve(this@ZenvariaScanner, if (isMultipleDocumentModeEnabled) colors.iconEnabledColor else colors.iconDisabledColor),
                PorterDuff.Mode.MULTIPLY
            )
        }
    }

    /**
     * Switches timer mode. Turning it on also switches on cropping, and turning it off stops any
     * running countdown.
     */
    private fun toggleTimer() {
        isTimerEnabled = !isTimerEnabled

        with(toggleTimer) {
            setColorFilter(
                resolve(this@ZenvariaScanner, if (isTimerEnabled) colors.iconEnabledColor else colors.iconDisabledColor),
                PorterDuff.Mode.MULTIPLY
            )
        }

        // Turn on crop mode if this mode isn't active while activating timer mode
        if(isTimerEnabled && !isCropEnabled) {
            toggleCrop()
        }

        // Pause timer if timer is disabled
        if(!isTimerEnabled) {
            pauseTimer()
        }
    }

    /**
     * Does nothing while a countdown is already running, so repeated frames do not restart it.
     */
    private fun startTimer() {
        if (timerHandler == null) {
            // Example: timerDurationInMs 3000.0 sets the bar maximum to 3000, which the runnable
            // fills in 100 ms steps.
            progressBar.max = timerDurationInMs.toInt()
            startTime = System.currentTimeMillis().toInt()
            timerHandler = Handler(Looper.getMainLooper())
            timerHandler?.postDelayed(timerRunnable, 0)
            if (progressBar.visibility == View.INVISIBLE) {
                progressBar.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The images captured so far, in capture order; the preview screen can replace this list.
     */
    private var capturedImages: ArrayList<Image> = ArrayList()
    /**
     * Opens the preview screen with the current list; while a capture is in flight, taps are
     * ignored.
     */
    private fun onPhotoThumbnailClicked() {
        if (takingPhoto) return

        val intent = Intent(this, PreviewActivity::class.java)
        intent.putParcelableArrayListExtra(IMAGES, capturedImages)
        // Pauses the camera before the preview screen opens; onActivityResult or onResume starts
        // it again.
        pauseCamera()
        startActivityForResult(intent, previewRequestCode)
    }

    /**
     * Shows the progress spinner inside the indicator, but only when the indicator is hidden, so a
     * success state on screen is left alone.
     */
    private fun startIndicating() {
        if (success_indicator.visibility == View.GONE) {
            success_indicator.visibility = View.VISIBLE
            indicate_progress.visibility = View.VISIBLE
            indicate_success.visibility = View.GONE
        }
    }

    /**
     * Switches the indicator to its success state for the given number of seconds, then updates
     * the thumbnail and restarts the camera.
     */
    private fun indicateSuccess(seconds: Double) {
        success_indicator.visibility = View.VISIBLE
        indicate_progress.visibility = View.GONE
        indicate_success.visibility = View.VISIBLE

        // Only onFinish matters here, and the 1000 ms ticks are unused. Example: 1.5 s gives a
        // 1500 ms countdown.
        object : CountDownTimer((seconds * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                removeIndicator()
                onImagesChanges()
            }
        }.start()
    }


    /**
     * Shows the newest image full screen for the given seconds, then hides it and goes through
     * onImagesChanges.
     */
    private fun showPreview(seconds: Double) {
        removeIndicator()

        // Called only after an image was added, so the list is not empty at this point.
        val f = capturedImages[capturedImages.size - 1].file
        previewView.visibility = View.VISIBLE
        // When the file is missing, the preview still shows, without a new bitmap being set.
        if (f.exists()) {
            val myBitmap = BitmapFactory.decodeFile(f.absolutePath)
            previewViewImage.setImageBitmap(myBitmap)
        }


        // Example: the default previewDuration of 1.0 hides the preview after 1000 ms.
        object : CountDownTimer((seconds * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                previewView.visibility = View.GONE
                onImagesChanges()
            }
        }.start()
    }

    /**
     * Hides the indicator and its success image, so the next startIndicating starts from a hidden
     * state.
     */
    private fun removeIndicator() {
        if (success_indicator.visibility == View.VISIBLE) {
            success_indicator.visibility = View.GONE
        }

        if (indicate_success.visibility == View.VISIBLE) {
            indicate_progress.visibility = View.GONE
        }

        if (indicate_success.visibility == View.VISIBLE) {
            indicate_success.visibility = View.GONE
        }
    }

    /**
     * Stops the countdown and resets its progress to zero, so the next start begins a full
     * countdown.
     */
    private fun pauseTimer() {
        if (timerHandler != null) {
            totalElapsed = 0
            timeElapsed = 0
            timerHandler?.removeCallbacks(timerRunnable)
            timerHandler = null
            progressBar.progress = 0
            if (progressBar.visibility == View.VISIBLE) {
                progressBar.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Runs on each frame in timer mode. It starts the countdown while the document stays inside
     * the bounds view, and takes the photo once the countdown has run its length.
     */
    private fun canTakeScreenshot(result: DetectionResult) {
        // Any banner, or a visible indicator, resets the countdown, so a capture needs an
        // uninterrupted run.
        if (isZoomMessageVisible || (success_indicator.visibility == View.VISIBLE) || isMovingTooMuch) {
            pauseTimer()
        } else {
            // One corner outside the bounds view is enough to reset the countdown; an empty point
            // list passes this check.
            result.transformedPoints.forEach {
                if (!CameraUtils.isPointInView(receipt_bounds_view, it.x, it.y)) {
                    pauseTimer()
                    return
                }
            }
            // Starts the countdown on the first frame that passes the checks above.
            if (timerHandler == null) {
                startTimer()
            }
            // The capture happens on the first frame after timeElapsed reaches the duration, for
            // example 3000 ms, and only if no capture is already in flight.
            if (timeElapsed >= timerDurationInMs) {
                if (!takingPhoto) {
                    pauseTimer()
                    takePhoto()
                }
            }
        }
    }
}
