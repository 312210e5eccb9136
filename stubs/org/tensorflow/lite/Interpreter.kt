// Stand-in for TensorFlow Lite's Interpreter (org.tensorflow.lite), whose natives load on Android
// only: instead of running the model it boxes the pixels brighter than the image's mean, in the
// output layout of an object-detection model (boxes, classes, scores, count).
package org.tensorflow.lite

import java.nio.ByteBuffer

class Interpreter(model: ByteBuffer) {

    private var model: ByteArray? = null

    init {
        val buffer = model.duplicate()
        buffer.position(0)
        require(buffer.remaining() > 0) { "The model buffer is empty" }
        this.model = ByteArray(buffer.remaining()).also { buffer.get(it) }
    }

    /**
     * inputs[0] is a [1][size][size][3] image of floats or unsigned bytes; fills outputs 0 to 3
     * with one box (top, left, bottom, right from 0 to 1) around the pixels brighter than the mean,
     * class 0, score 1, count 1, or count 0 when no pixel is brighter.
     */
    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) {
        checkNotNull(model) { "The interpreter has already been closed" }
        require(inputs.isNotEmpty()) { "No input given" }
        val rows = (inputs[0] as Array<*>)[0] as Array<*>
        val brightness = rows.map { row ->
            (row as Array<*>).map { pixel ->
                when (pixel) {
                    is FloatArray -> pixel[0].toDouble() + pixel[1] + pixel[2]
                    is ByteArray -> (0..2).sumOf { pixel[it].toInt() and 0xFF }.toDouble()
                    else -> throw IllegalArgumentException("Unsupported input pixel type")
                }
            }
        }
        val height = brightness.size
        val width = if (height == 0) 0 else brightness[0].size
        val mean = brightness.sumOf { it.sum() } / (height * width)

        var minRow = Int.MAX_VALUE
        var minCol = Int.MAX_VALUE
        var maxRow = -1
        var maxCol = -1
        brightness.forEachIndexed { r, row ->
            row.forEachIndexed { c, value ->
                if (value > mean) {
                    minRow = minOf(minRow, r)
                    maxRow = maxOf(maxRow, r)
                    minCol = minOf(minCol, c)
                    maxCol = maxOf(maxCol, c)
                }
            }
        }

        val count = outputs[3] as FloatArray
        if (maxRow < 0) {
            count[0] = 0f
            return
        }
        // Only the first box, class and score are written; TensorFlow Lite copies every output
        // element from the model.
        val box = ((outputs[0] as Array<*>)[0] as Array<*>)[0] as FloatArray
        box[0] = minRow.toFloat() / height
        box[1] = minCol.toFloat() / width
        box[2] = (maxRow + 1).toFloat() / height
        box[3] = (maxCol + 1).toFloat() / width
        ((outputs[1] as Array<*>)[0] as FloatArray)[0] = 0f
        ((outputs[2] as Array<*>)[0] as FloatArray)[0] = 1f
        count[0] = 1f
    }

    fun close() {
        model = null
    }
}
