/*
 * Spins the image endlessly at constant speed, one full turn every 900 ms, by animating the view's
 * rotation property from 0 to 360 degrees. Attaching to the window or becoming visible starts the
 * spin, while detaching or any non-visible state stops it. One animator is created lazily and
 * reused across every restart.
 */
package com.zendavex.br.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * ImageView com rotacao continua via ObjectAnimator na propriedade "rotation".
 * A rotacao roda enquanto a view esta anexada e visivel.
 */
public class RotatingImageView extends ImageView {

    private ObjectAnimator spin;

    public RotatingImageView(Context context) {
        super(context);
        init();
    }

    public RotatingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RotatingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_INSIDE);
        // Camada de hardware para a animacao
        try { setLayerType(View.LAYER_TYPE_HARDWARE, null); } catch (Throwable ignored) {}
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startSpin();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling before the superclass detaches keeps the infinitely repeating animator from
        // running on a view that is off-window.
        stopSpin();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The visibility belongs to changedView, which may be an ancestor, so startSpin still
        // checks this view's own visibility before starting.
        if (visibility == View.VISIBLE) {
            startSpin();
        } else {
            stopSpin();
        }
    }

    private void startSpin() {
        if (getVisibility() != View.VISIBLE) return;
        // Returning while already running avoids restarting from 0 degrees, which would make the
        // image jump.
        if (spin != null && spin.isRunning()) return;
        if (spin == null) {
            // Built once; later calls only restart this same animator.
            spin = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
            spin.setDuration(900);
            spin.setRepeatCount(ObjectAnimator.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
        }
        try { spin.start(); } catch (Throwable ignored) {}
    }

    private void stopSpin() {
        try { if (spin != null) spin.cancel(); } catch (Throwable ignored) {}
        // Also cancels any property animation started through animate() on this view.
        try { animate().cancel(); } catch (Throwable ignored) {}
    }
}
