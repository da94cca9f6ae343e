/*
 * Replaces a TextView's content with a 17dp square icon decoded from a bundled asset, and shows a
 * headphone emoji instead when the asset cannot be read or any step throws. On API 23 and above
 * the icon is the view's centered foreground; below that it is a left compound drawable.
 */
package com.zendavex.br.inject;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;

/** Renderiza o ícone de suporte a partir de asset, com emoji como alternativa. */
public final class SupportHeadsetIcon {
    private SupportHeadsetIcon() {}

    public static void apply(TextView btn) {
        if (btn == null) return;
        try {
            // 17dp in pixels, e.g. density 2.0 gives 34px.
            final int sizePx = Math.round(17f * btn.getResources().getDisplayMetrics().density);
            Bitmap source = loadAssetBitmap(btn);
            if (source == null) {
                btn.setText("🎧");
                btn.setGravity(Gravity.CENTER);
                return;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(source, sizePx, sizePx, true);
            // Recycled only when scaling made a new bitmap, since the two can be the same object.
            if (scaled != source) try { source.recycle(); } catch (Throwable ignored) {}

            BitmapDrawable drawable = new BitmapDrawable(
                    btn.getResources(), scaled);
            // setCompoundDrawables uses existing bounds, so they must be set first.
            drawable.setBounds(0, 0, sizePx, sizePx);
            drawable.setGravity(Gravity.CENTER);
            drawable.setFilterBitmap(true);

            btn.setCompoundDrawables(null, null, null, null);
            btn.setCompoundDrawablePadding(0);
            btn.setText("");
            btn.setIncludeFontPadding(false);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(0, 0, 0, 0);
            // View.setForeground is only available from API 23.
            if (Build.VERSION.SDK_INT >= 23) {
                btn.setForeground(drawable);
                btn.setForegroundGravity(Gravity.CENTER);
            } else {
                btn.setCompoundDrawables(drawable, null, null, null);
            }
            // Taken out of focus handling, with any current focus dropped.
            btn.setFocusable(false);
            btn.setFocusableInTouchMode(false);
            btn.setSelected(false);
            btn.clearFocus();
            btn.refreshDrawableState();
            btn.setContentDescription("Reportar problema");
        } catch (Throwable ignored) {
            btn.setText("🎧");
            btn.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Null when the asset is missing or cannot be decoded; the stream is closed in every case.
     */
    private static Bitmap loadAssetBitmap(TextView btn) {
        InputStream stream = null;
        try {
            stream = btn.getContext().getAssets().open("xplay_support_icon.webp");
            return BitmapFactory.decodeStream(stream);
        } catch (Throwable ignored) {
            return null;
        } finally {
            try { if (stream != null) stream.close(); } catch (Throwable ignored) {}
        }
    }
}
