/*
 * Saves a detection result's frame as JPEG files off the main thread and reports the saved paths
 * through an RxJava Single. saveResult builds the bitmaps with DocumentProcessor, chosen by the
 * result's concrete type. It writes them with ImageSaver, recycles them, and emits a SaveResult
 * that pairs the paths with the points, frame geometry and colour. The observer is called on the
 * Android main thread.
 */
package com.zenvaria.scanner.internal

import android.graphics.Bitmap

import com.zenvaria.scanner.`object`.ImageColor

import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object ReceiptSaver {

    /**
     * JvmStatic lets Java callers use ReceiptSaver.saveResult without going through INSTANCE; the
     * returned value is the same observer, which the caller can dispose.
     */
    @JvmStatic
    fun saveResult(recognitionResult: DetectionResult,
                   imagePath: String,
                   imageFilename: String,
                   color: ImageColor,
                   targetWidth: Int, targetHeight: Int, outputQuality: Int,
                   observer: DisposableSingleObserver<SaveResult>): DisposableSingleObserver<*> {

        // An exception thrown inside Single.create reaches the observer's onError, so an invalid
        // result fails the save without emitting.
        return Single.create(SingleOnSubscribe<SaveResult> { emitter ->
            if (!recognitionResult.isValid) {
                throw Exception()
            }

            val frame = recognitionResult.frame

            val processor = DocumentProcessor()
            val originalBitmap: Bitmap?
            var processedBitmap: Bitmap? = null

            val pointList = recognitionResult.points
            val originalWidth = frame.width
            val originalHeight = frame.height
            val originalRotation = frame.rotation

            if (recognitionResult is ReceiptListResult) {
                val bounds = recognitionResult.points
                // toMutableList gives warpDocument its own list, so changes it makes to the list
                // do not alter recognitionResult.points, which pointList still refers to.
                val mutablePoints = bounds.toMutableList()
                processedBitmap = processor.warpDocument(frame, mutablePoints, color)
                // The original is always rendered in ImageColor.Original, whatever colour the
                // processed image uses.
                originalBitmap = processor.processFrame(frame, ImageColor.Original)
                recognitionResult.release()
            } else if (recognitionResult is StaticDetection) {
                processedBitmap = processor.processFrame(frame, color)
                originalBitmap = processor.processFrame(frame, ImageColor.Original)
                recognitionResult.release()
            } else {
                // For any other result type both bitmaps stay null, so nothing is written, yet
                // onSuccess still reports both paths.
                originalBitmap = null
            }

            // Both paths get the same timestamp and UUID and differ only in the suffix argument,
            // so the processed and original files of one save can be matched.
            val timestamp = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(Date())
            val receiptId = UUID.randomUUID().toString()

            val originalPath = ImageSaver.buildOutputPath(imagePath, imageFilename, receiptId, timestamp, "-original")
            val imageLocation = ImageSaver.buildOutputPath(imagePath, imageFilename, receiptId, timestamp, "")

            if (processedBitmap != null) {
                ImageSaver.saveBitmapAsJpeg(processedBitmap, imageLocation, targetWidth, targetHeight, outputQuality)
            }

            if (originalBitmap != null) {
                // Passing -1 for width, height and quality is how the original image is saved
                // apart from the target size and quality.
                ImageSaver.saveBitmapAsJpeg(originalBitmap, originalPath, -1, -1, -1)
            }

            // Recycling must follow both saves, because a recycled bitmap can no longer be
            // compressed.
            processedBitmap?.recycle()
            originalBitmap?.recycle()

            // subscribeOn runs this block on a fresh thread, and observeOn delivers onSuccess or
            // onError on the main thread.
            emitter.onSuccess(SaveResult(imageLocation, originalPath, pointList,
                originalWidth, originalHeight, originalRotation, color))
        }).subscribeOn(Schedulers.newThread())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeWith(observer)
    }

}
