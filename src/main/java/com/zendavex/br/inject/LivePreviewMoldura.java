/*
 * Builds the rounded, bordered background for the live preview window and clips the view to the
 * same rounded shape. radiusPx and strokePx scale fixed dp sizes by screen density, so create and
 * apply always agree on the corner size.
 */
package com.zendavex.br.inject;

import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewOutlineProvider;

/** Moldura na janela de preview (canto arredondado, borda). */
public final class LivePreviewMoldura {

    public static final int STROKE = 0xFF60A5FA;
    public static final int STROKE_FOCUS = 0xFF60A5FA;
    public static final int FILL = 0xFF000000;

    private LivePreviewMoldura() {
    }

    /**
     * The corner radius is 14 dp in pixels, e.g. 28 px at density 2.0.
     */
    public static float radiusPx(float density) {
        return 14f * density;
    }

    public static int strokePx(float density) {
        // Rounds 2.5 dp and never goes below 2 px: density 0.75 gives round(1.875) = 2, and
        // density 1.0 gives 3.
        return Math.max(2, Math.round(2.5f * density));
    }

    public static GradientDrawable create(float density, boolean focused) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(FILL);
        g.setCornerRadius(radiusPx(density));
        g.setStroke(strokePx(density), focused ? STROKE_FOCUS : STROKE);
        return g;
    }

    public static void apply(View root, float density) {
        apply(root, density, false);
    }

    public static void apply(View root, float density, boolean focused) {
        if (root == null) {
            return;
        }
        // Background and outline are set in separate try blocks, so a failure in one still lets
        // the other apply.
        try {
            root.setBackground(create(density, focused));
        } catch (Throwable ignored) {
        }
        try {
            final float radius = radiusPx(density);
            root.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline reads the view size each time it is queried, so it follows later
                    // resizes, and clipping to it keeps children inside the rounded corners.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            root.setClipToOutline(true);
        } catch (Throwable ignored) {
        }
    }
}
