// Stand-in for Fotoapparat's FocusView (io.fotoapparat.view): the tap-to-focus overlay; here a plain container.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class FocusView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
