// Stand-in for PleaseAnimate (com.github.florent37.kotlin.pleaseanimate), the view animation DSL:
// only alpha expectations, played with Android's ObjectAnimator.
package com.github.florent37.kotlin.pleaseanimate

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.view.View

fun please(duration: Long = 300, interpolator: TimeInterpolator? = null, block: PleaseAnim.() -> Unit): PleaseAnim =
    PleaseAnim(duration, interpolator).apply(block)

class PleaseAnim(private var duration: Long = 300, private val interpolator: TimeInterpolator? = null) {

    private var startDelay: Long = 0
    private val animations = mutableListOf<ViewAnimation>()
    private val alphasBeforeStart = mutableListOf<Pair<View, Float>>()
    private var animator: Animator? = null

    fun animate(view: View): ViewAnimation = ViewAnimation(view).also { animations.add(it) }

    fun setDuration(duration: Long): PleaseAnim = apply { this.duration = duration }

    fun setStartDelay(startDelay: Long): PleaseAnim = apply { this.startDelay = startDelay }

    fun start(): PleaseAnim {
        animator?.cancel()
        alphasBeforeStart.clear()
        // Only alpha expectations become animators here, each starting from the view's current
        // alpha; the library also animates position, size, scale and rotation expectations.
        val animators = animations.mapNotNull { animation ->
            val alpha = animation.expectations.alpha ?: return@mapNotNull null
            alphasBeforeStart.add(animation.view to animation.view.alpha)
            ObjectAnimator.ofFloat(animation.view, View.ALPHA, animation.view.alpha, alpha)
        }
        animator = AnimatorSet().apply {
            playTogether(animators)
            setDuration(this@PleaseAnim.duration)
            setStartDelay(this@PleaseAnim.startDelay)
            this@PleaseAnim.interpolator?.let { setInterpolator(it) }
            start()
        }
        return this
    }

    /** Cancels the running animation and puts each view back to its alpha from before start. */
    fun reset() {
        animator?.cancel()
        animator = null
        alphasBeforeStart.forEach { (view, alpha) -> view.alpha = alpha }
        alphasBeforeStart.clear()
    }
}

class ViewAnimation internal constructor(val view: View) {
    internal val expectations = Expectations()

    infix fun toBe(block: Expectations.() -> Unit): ViewAnimation = apply { expectations.block() }
}

class Expectations internal constructor() {
    internal var alpha: Float? = null
        private set

    fun invisible() = alpha(0f)

    fun visible() = alpha(1f)

    fun alpha(value: Float) {
        alpha = value
    }
}
