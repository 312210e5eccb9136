// Stand-in for Fotoapparat's FrameProcessor (io.fotoapparat.preview): receives each preview frame.
package io.fotoapparat.preview

interface FrameProcessor {
    fun process(frame: Frame)
}
