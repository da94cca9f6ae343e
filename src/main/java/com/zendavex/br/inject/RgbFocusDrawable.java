/*
 * Draws a rounded-rectangle focus frame as two strokes on the same path: a wider, fainter glow
 * with a solid line on top, both inset from the bounds and sized by screen density. setAlpha
 * drives both paints, and the constant state lets the framework build copies with the same density
 * and radius.
 */
package com.zendavex.br.inject;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Moldura de foco azul com brilho, em cantos arredondados.
 */
public final class RgbFocusDrawable extends Drawable {

    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private final float dens;
    private final float cornerRadiusPx;

    private final FocusConstantState constantState;

    public RgbFocusDrawable(float density, float cornerRadiusPx) {
        // A non-positive density falls back to 1, and a negative radius is clamped to 0.
        this.dens = density > 0 ? density : 1f;
        this.cornerRadiusPx = Math.max(0f, cornerRadiusPx);
        this.constantState = new FocusConstantState(dens, this.cornerRadiusPx);

        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeJoin(Paint.Join.ROUND);
        glowPaint.setStrokeCap(Paint.Cap.ROUND);
        glowPaint.setColor(0x5560A5FA);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(0xFF60A5FA);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.width() <= 0 || b.height() <= 0) return;

        // At density 2: stroke 5, glow 5 + 6 = 11 and inset max(2.75, 2.4) = 2.75 px. At density
        // 1: stroke 2.5, glow 5.5 and inset 1.375 px.
        float strokeW = Math.max(2f, 2.5f * dens);
        float glowW = strokeW + Math.max(2f, 3f * dens);
        // Strokes are centred on the path, and the inset is at least 0.55 of the stroke width, so
        // the solid line stays inside the bounds; the wider glow can reach past them.
        float inset = Math.max(strokeW * 0.55f, 1.2f * dens);

        oval.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
        if (oval.width() < 2f || oval.height() < 2f) return;

        // The radius is capped at half the shorter side: 40 on a 60×30 frame becomes 15.
        float rx = Math.min(cornerRadiusPx, Math.min(oval.width(), oval.height()) * 0.5f);

        // Keeps the alpha set through setAlpha and reapplies the fixed RGB.
        glowPaint.setColor((glowPaint.getAlpha() << 24) | 0x0060A5FA);
        glowPaint.setStrokeWidth(glowW);
        canvas.drawRoundRect(oval, rx, rx, glowPaint);

        strokePaint.setShader(null);
        strokePaint.setColor((strokePaint.getAlpha() << 24) | 0x0060A5FA);
        strokePaint.setStrokeWidth(strokeW);
        canvas.drawRoundRect(oval, rx, rx, strokePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // The glow gets 40% of the requested alpha (255 gives 102) and the stroke gets all of it.
        glowPaint.setAlpha(Math.min(255, (int) (alpha * 0.4f)));
        strokePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        glowPaint.setColorFilter(colorFilter);
        strokePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public ConstantState getConstantState() {
        return constantState;
    }

    @Override
    public Drawable mutate() {
        return this;
    }

    /**
     * Holds only density and radius, so a drawable built by newDrawable does not carry over the
     * alpha or color filter set on the original.
     */
    private static final class FocusConstantState extends ConstantState {
        private final float dens;
        private final float cornerRadiusPx;

        FocusConstantState(float dens, float cornerRadiusPx) {
            this.dens = dens;
            this.cornerRadiusPx = cornerRadiusPx;
        }

        @Override
        public Drawable newDrawable() {
            return new RgbFocusDrawable(dens, cornerRadiusPx);
        }

        @Override
        public int getChangingConfigurations() {
            return 0;
        }
    }
}
