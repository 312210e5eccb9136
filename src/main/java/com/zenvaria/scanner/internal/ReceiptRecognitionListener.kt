/*
 * Callback interface whose one method receives a DetectionResult when recognition ends.
 */
package com.zenvaria.scanner.internal

interface ReceiptRecognitionListener {

    fun onReceiptRecognitionEnded(result: DetectionResult)

}
