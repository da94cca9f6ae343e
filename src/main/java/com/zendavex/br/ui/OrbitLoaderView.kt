/*
 * Draws three dots circling the view centre. One infinite ValueAnimator stores its 0–360 value in
 * angle and invalidates on each frame. Attaching, or becoming visible, starts the animator;
 * detaching or hiding cancels it. onDraw recomputes the geometry from the smaller padded side on
 * every frame.
 */
package com.zendavex.br.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.zendavex.br.R
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Loader de três pontos em órbita. Como o RotatingImageView, anima só enquanto está anexado
 * e visível.
 */
class OrbitLoaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.accent_purple)
    }
    private var angle = 0f
    private var orbit: ValueAnimator? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        start()
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // isShown also checks every ancestor, since changedView may be a parent whose visibility
        // changed rather than this view.
        if (visibility == VISIBLE && isShown) start() else stop()
    }

    private fun start() {
        // Stops repeated attach or visibility callbacks from restarting a running animator, or
        // from starting one while detached or hidden.
        if (!isAttachedToWindow || visibility != VISIBLE || orbit?.isRunning == true) return
        // One turn every 1.1 s at constant speed; the animator is reused after each stop.
        val anim = orbit ?: ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 1100L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                angle = it.animatedValue as Float
                invalidate()
            }
        }.also { orbit = it }
        anim.start()
    }

    private fun stop() {
        // cancel keeps the animator in orbit for start to reuse, and angle keeps its last value,
        // so the dots freeze where they were.
        orbit?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // Example: a 200x120 view with no padding gives size 120, dot 12 and radius 48. The lead
        // dot's outer edge then sits at 48+12=60, half of size, so it never clips.
        val size = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        // Padding that eats the whole view leaves nothing to draw.
        if (size <= 0f) return
        val dot = size / 10f
        val radius = size / 2f - dot
        // Three dots 120 degrees apart, smaller and fainter as they trail.
        for (i in 0 until 3) {
            val a = Math.toRadians((angle + i * 120f).toDouble())
            // Alphas 255, 195 and 135; radii dot, 0.85·dot and 0.7·dot.
            paint.alpha = 255 - i * 60
            canvas.drawCircle(cx + radius * cos(a).toFloat(), cy + radius * sin(a).toFloat(), dot * (1f - i * 0.15f), paint)
        }
    }
}
