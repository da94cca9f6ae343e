/*
 * Draws four small white icons in code (a globe, a football, a rounded box with end circles and
 * dashes, and an open house). Each goes into a new square ARGB bitmap of 18 dp and is set on an
 * ImageView. The existing color filter is cleared so the white lines are not tinted.
 * fixProfileRailIcons looks up three tagged entries under the decor view and gives the first
 * ImageView child of each its matching icon. Every draw method returns on a null view and swallows
 * any error, which leaves the previous image in place.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Ícones desenhados em código: internet, futebol, recarregar e pedidos.
 */
public final class MenuIcons {
    private MenuIcons() {}

    public static void applyInternet(ImageView iv, float density) {
        if (iv == null) {
            return;
        }
        try {
            // Side in pixels is round(density × 18), at least 1; density 2.0 gives 36 px. Each
            // call allocates a new bitmap.
            int size = Math.max(1, Math.round(density * 18f));
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            // An 8% pad doubles as the stroke width, with a minimum of 1.5. At 36 px both are
            // 2.88, which keeps the circle's stroke inside the bitmap.
            float pad = size * 0.08f;
            paint.setStrokeWidth(Math.max(1.5f, pad));
            float lo = pad;
            float hi = size - pad;
            RectF circle = new RectF(lo, lo, hi, hi);
            canvas.drawOval(circle, paint);
            // The icon is square, so cx is both the horizontal and vertical centre for the two
            // axis lines.
            float cx = size / 2f;
            canvas.drawLine(cx, lo, cx, hi, paint);
            canvas.drawLine(lo, cx, hi, cx, paint);
            // Meridiano (elipse estreita)
            RectF oval = new RectF(size * 0.28f, lo, size * 0.72f, hi);
            canvas.drawOval(oval, paint);
            iv.setImageDrawable(new BitmapDrawable(iv.getResources(), bmp));
            // A tint left on the view would otherwise recolor the white drawing.
            iv.clearColorFilter();
        } catch (Throwable ignored) {
        }
    }

    public static void applyFootball(ImageView iv, float density) {
        if (iv == null) {
            return;
        }
        try {
            int size = Math.max(1, Math.round(density * 18f));
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.WHITE);
            p.setStyle(Paint.Style.FILL);
            // Layers, in order: a white filled disc inset 6%, a dark filled pentagon, dark spokes,
            // then the dark outline on top.
            float pad = size * 0.06f;
            RectF circle = new RectF(pad, pad, size - pad, size - pad);
            canvas.drawOval(circle, p);
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setColor(0xFF1A1A1A);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(Math.max(1.2f, size * 0.07f));
            stroke.setStrokeJoin(Paint.Join.ROUND);
            float cx = size / 2f;
            float cy = size / 2f;
            // Spokes reach radius r = 0.38 of the size, and pentagon corners sit at 0.32 r. The
            // angles start at -90° and step 72°, so the first corner points straight up. At 36 px,
            // r is 13.68 and the corners are 4.38 from the centre.
            float r = size * 0.38f;
            Path patch = new Path();
            for (int i = 0; i < 5; i++) {
                double a = Math.toRadians(-90 + i * 72);
                float x = cx + (float) Math.cos(a) * r * 0.32f;
                float y = cy + (float) Math.sin(a) * r * 0.32f;
                if (i == 0) {
                    patch.moveTo(x, y);
                } else {
                    patch.lineTo(x, y);
                }
            }
            patch.close();
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(0xFF1A1A1A);
            canvas.drawPath(patch, fill);
            // Each spoke runs from a pentagon corner outward along the same angle to radius r.
            for (int i = 0; i < 5; i++) {
                double a = Math.toRadians(-90 + i * 72);
                float ox = cx + (float) Math.cos(a) * r * 0.32f;
                float oy = cy + (float) Math.sin(a) * r * 0.32f;
                float px = cx + (float) Math.cos(a) * r;
                float py = cy + (float) Math.sin(a) * r;
                canvas.drawLine(ox, oy, px, py, stroke);
            }
            // The outline is drawn last so it covers the spoke ends at the rim.
            canvas.drawOval(circle, stroke);
            iv.setImageDrawable(new BitmapDrawable(iv.getResources(), bmp));
            iv.clearColorFilter();
        } catch (Throwable ignored) {
        }
    }

    public static void applyRecharge(ImageView iv, float density) {
        if (iv == null) {
            return;
        }
        try {
            int size = Math.max(1, Math.round(density * 18f));
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            float stroke = size * 0.09f;
            paint.setStrokeWidth(Math.max(1.5f, stroke));
            // The body spans 12–88% across and 28–72% down. Small circles, with radius equal to
            // the stroke, sit on the middles of the top and bottom edges.
            float left = size * 0.12f;
            float right = size * 0.88f;
            float top = size * 0.28f;
            float bottom = size * 0.72f;
            RectF body = new RectF(left, top, right, bottom);
            float r = size * 0.08f;
            canvas.drawRoundRect(body, r, r, paint);
            float cx = size * 0.5f;
            canvas.drawCircle(cx, top, stroke, paint);
            canvas.drawCircle(cx, bottom, stroke, paint);
            // Copying the paint keeps the white anti-aliased stroke and only makes it thinner.
            Paint dash = new Paint(paint);
            dash.setStrokeWidth(Math.max(1f, size * 0.06f));
            // Dashes start 14% below the top, step by left (12%), are 6% long and are cut off at
            // bottom − left. At 36 px, the limit is 21.6, giving dashes 15.12–17.28 and
            // 19.44–21.6. The next start, 23.76, stops the loop.
            float y = top + size * 0.14f;
            while (y < bottom - left) {
                canvas.drawLine(cx, y, cx, Math.min(y + size * 0.06f, bottom - left), dash);
                y += left;
            }
            iv.setImageDrawable(new BitmapDrawable(iv.getResources(), bmp));
            iv.clearColorFilter();
        } catch (Throwable ignored) {
        }
    }

    public static void applyPedidos(ImageView iv, float density) {
        if (iv == null) {
            return;
        }
        try {
            int size = Math.max(1, Math.round(density * 18f));
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            float stroke = size * 0.09f;
            paint.setStrokeWidth(Math.max(1.5f, stroke));
            // The outline runs from the left eave at 38% height to the apex at pad, then down the
            // right wall and along the floor. Two extra lines add the eave line and the centre
            // line from the apex.
            float pad = size * 0.12f;
            // Casa desenhada aberta (sem preenchimento sólido)
            Path roof = new Path();
            roof.moveTo(pad, size * 0.38f);
            roof.lineTo(size * 0.5f, pad);
            roof.lineTo(size - pad, size * 0.38f);
            roof.lineTo(size - pad, size - pad);
            roof.lineTo(pad, size - pad);
            roof.close();
            canvas.drawPath(roof, paint);
            canvas.drawLine(pad, size * 0.38f, size - pad, size * 0.38f, paint);
            canvas.drawLine(size * 0.5f, pad, size * 0.5f, size * 0.38f, paint);
            iv.setImageDrawable(new BitmapDrawable(iv.getResources(), bmp));
            iv.clearColorFilter();
        } catch (Throwable ignored) {
        }
    }

    /** Re-aplica os ícones nas entradas marcadas por tag. */
    public static void fixProfileRailIcons(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        try {
            // Density comes from the Activity's own resources, so the icons match its display.
            float d = activity.getResources().getDisplayMetrics().density;
            android.view.View root = activity.getWindow().getDecorView();
            // The kind codes are 1 football, 2 the dashed box, and 3 the house. A tag that isn't
            // found changes nothing.
            applyOnEntry(root, "xplay_fav_team_entry", d, 1);
            applyOnEntry(root, "xplay_recarregar_entry", d, 2);
            applyOnEntry(root, "xplay_pedidos_entry", d, 3);
        } catch (Throwable ignored) {
        }
    }

    private static void applyOnEntry(
            android.view.View root, String tag, float d, int kind) {
        // Only a matching view that is a ViewGroup is used; any other view with the tag is
        // ignored.
        android.view.View entry = root.findViewWithTag(tag);
        if (!(entry instanceof ViewGroup)) {
            return;
        }
        ViewGroup vg = (ViewGroup) entry;
        // Only the first direct ImageView child is replaced; deeper children are not searched. Any
        // kind other than 1 or 2 draws the house.
        for (int i = 0; i < vg.getChildCount(); i++) {
            android.view.View ch = vg.getChildAt(i);
            if (ch instanceof ImageView) {
                ImageView ic = (ImageView) ch;
                if (kind == 1) {
                    applyFootball(ic, d);
                } else if (kind == 2) {
                    applyRecharge(ic, d);
                } else {
                    applyPedidos(ic, d);
                }
                return;
            }
        }
    }
}
