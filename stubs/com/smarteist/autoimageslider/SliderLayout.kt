// Stand-in for SliderLayout (com.smarteist.autoimageslider): shows its slides one at a time, moving on every few seconds.
package com.smarteist.autoimageslider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout

class SliderLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    var scrollTimeInSec = 2
    private var current = 0
    private var fade = false
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val dotRadius = 3 * resources.displayMetrics.density
    private val advance = object : Runnable {
        override fun run() {
            if (childCount > 1) show((current + 1) % childCount)
            postDelayed(this, scrollTimeInSec * 1000L)
        }
    }

    /** SWAP is the only indicator animation: the filled dot moves straight to the shown slide. */
    fun setIndicatorAnimation(animation: IndicatorAnimations) {}

    fun setSliderTransformAnimation(animation: SliderAnimations) {
        fade = animation == SliderAnimations.FADETRANSFORMATION
    }

    fun addSliderView(sliderView: DefaultSliderView) {
        sliderView.visibility = if (childCount == current) VISIBLE else GONE
        addView(sliderView)
    }

    private fun show(index: Int) {
        getChildAt(current).visibility = GONE
        current = index
        val slide = getChildAt(current)
        slide.visibility = VISIBLE
        if (fade) {
            slide.alpha = 0f
            slide.animate().alpha(1f)
        }
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        postDelayed(advance, scrollTimeInSec * 1000L)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(advance)
        super.onDetachedFromWindow()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val step = dotRadius * 4
        var x = (width - step * (childCount - 1)) / 2
        for (i in 0 until childCount) {
            dotPaint.style = if (i == current) Paint.Style.FILL else Paint.Style.STROKE
            canvas.drawCircle(x, height - step, dotRadius, dotPaint)
            x += step
        }
    }
}
