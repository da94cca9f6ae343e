package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class HomeController {

    // ═══════════════════════════════════════════════════════════════
    //  Estado
    // ═══════════════════════════════════════════════════════════════

    private static final HashMap<String, Bitmap> categoryCoverCache = new HashMap<>();
    private static int homeStripMode = 0;
    
    private static LinearLayout contentColumn;
    private static HorizontalScrollView channelsHsv;
    private static LinearLayout channelsRow;
    private static int homeChannelTileW;
    private static int homeChannelLogoSize;

    // ═══════════════════════════════════════════════════════════════
    //  CATEGORY COVER BITMAP BUILDER
    // ═══════════════════════════════════════════════════════════════

    private static Bitmap buildCategoryCoverBitmap(String name, int px) {
        if (px <= 0) return null;

        int[] theme = categoryCoverTheme(name);
        // The key holds the theme colours, size and initials, not the raw name, so names with the
        // same theme and initials share one bitmap. Initials are in the key because the default
        // icon draws them.
        String key = theme[0] + "|" + theme[1] + "|" + px + "|" + categoryInitials(name);

        try {
            Bitmap existing = categoryCoverCache.get(key);
            // A recycled bitmap is not returned; a new one is drawn and replaces it under the same
            // key.
            if (existing != null && !existing.isRecycled()) return existing;
        } catch (Throwable ignored) {}

        try {
            Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            float cx = px * 0.5f, cy = px * 0.5f, r = px * 0.48f;

            // Fundo circular com cor da categoria
            p.setShader(new LinearGradient(0, 0, px, px, theme[0], lightenColor(theme[0], 0.22f), Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, r, p);
            // The shader is cleared so the border and icon use the plain paint colour instead of
            // the gradient.
            p.setShader(null);

            // Borda azul sutil
            p.setStyle(Paint.Style.STROKE);
            // The stroke is never thinner than 2 px, so the border stays visible on small covers.
            p.setStrokeWidth(Math.max(2f, px * 0.035f));
            p.setColor(0xFF60A5FA);
            // The stroke is centred on the path, so the radius is pulled in by half the stroke
            // width to keep the border inside the filled disc. For px=100: r=48, stroke 3.5, ring
            // drawn at 46.25.
            c.drawCircle(cx, cy, r - p.getStrokeWidth() * 0.5f, p);

            // Ícone por tipo
            p.setStyle(Paint.Style.FILL);
            drawCategoryIcon(c, p, theme[1], cx, cy, px, name);

            // The whole cache is dropped once it holds more than 48 entries, so it never exceeds
            // 49. Clearing does not recycle anything, and bitmaps already handed out stay usable.
            if (categoryCoverCache.size() > 48) {
                try { categoryCoverCache.clear(); } catch (Throwable ignored) {}
            }
            categoryCoverCache.put(key, bmp);
            return bmp;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Each colour channel moves toward 255 by the given fraction, and alpha is kept. For r=100 and
     * amount 0.22: 100 + 155*0.22 = 134.1, which becomes 134.
     */
    private static int lightenColor(int color, float amount) {
        int a = (color >>> 24) & 0xFF;
        int r = (color >>> 16) & 0xFF;
        int g = (color >>> 8) & 0xFF;
        int b = color & 0xFF;
        r = Math.min(255, (int)(r + (255 - r) * amount));
        g = Math.min(255, (int)(g + (255 - g) * amount));
        b = Math.min(255, (int)(b + (255 - b) * amount));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * s is the icon's half-size, 28% of the cover. Cases change the paint's colour, style and
     * stroke width and leave those changes on the shared paint.
     */
    private static void drawCategoryIcon(Canvas c, Paint p, int type, float cx, float cy, int px, String name) {
        int lightColor = 0xFFF8FAFC; // cor clara
        p.setColor(lightColor);
        float s = px * 0.28f;
        switch (type) {
            case 1: { // bola
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(2f, px * 0.04f));
                c.drawCircle(cx, cy, s, p);
                float left = cx - s, top = cy - s, right = cx + s, bottom = cy + s;
                c.drawArc(left, top, right, bottom, 200f, 80f, false, p);
                c.drawArc(left, top, right, bottom, 20f, 80f, false, p);
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(cx, cy, s * 0.18f, p);
                break;
            }
            case 2: { // troféu
                Path cup = new Path();
                float topHalf = s * 0.7f;
                float cupTop = cy - topHalf;
                cup.moveTo(cx - topHalf, cupTop);
                cup.lineTo(cx + topHalf, cupTop);
                float bottomHalf = s * 0.35f;
                float cupBottom = cy + s * 0.15f;
                cup.lineTo(cx + bottomHalf, cupBottom);
                cup.lineTo(cx - bottomHalf, cupBottom);
                cup.close();
                c.drawPath(cup, p);
                float stemHalf = s * 0.12f;
                float stemBottom = cy + s * 0.55f;
                c.drawRect(cx - stemHalf, cupBottom, cx + stemHalf, stemBottom, p);
                float baseHalf = s * 0.4f;
                c.drawRect(cx - baseHalf, stemBottom, cx + baseHalf, cy + s * 0.72f, p);
                break;
            }
            case 4: { // documento com linhas
                float halfH = s * 0.85f;
                float radius = s * 0.15f;
                c.drawRoundRect(cx - s, cy - halfH, cx + s, cy + halfH, radius, radius, p);
                p.setColor(0xFF1D4ED8);
                float lineLeft = cx - s * 0.7f;
                float lineRight = cx + s * 0.7f;
                c.drawRect(lineLeft, cy - s * 0.5f, lineRight, cy - s * 0.25f, p);
                c.drawRect(lineLeft, cy - s * 0.05f, lineRight, cy + radius, p);
                float shortRight = s * 0.35f;
                c.drawRect(lineLeft, cy + shortRight, cx + shortRight, cy + s * 0.55f, p);
                break;
            }
            case 5: { // rosto com orelhas
                float head = s * 0.55f;
                c.drawCircle(cx, cy - s * 0.15f, head, p);
                float earY = cy - head;
                float earR = s * 0.22f;
                c.drawCircle(cx - head, earY, earR, p);
                c.drawCircle(cx + head, earY, earR, p);
                // Olhos
                p.setColor(0xFF831843);
                float eyeY = cy - s * 0.2f;
                float eyeR = s * 0.08f;
                c.drawCircle(cx - earR, eyeY, eyeR, p);
                c.drawCircle(cx + earR, eyeY, eyeR, p);
                break;
            }
            case 6: { // claquete
                float left = cx - s;
                float right = cx + s;
                float radius = s * 0.12f;
                c.drawRoundRect(left, cy - s * 0.4f, right, cy + s * 0.85f, radius, radius, p);
                p.setColor(0xFF4C1D95);
                float stripTop = cy - s * 0.75f;
                float stripBottom = cy - s * 0.35f;
                c.drawRect(left, stripTop, right, stripBottom, p);
                p.setColor(lightColor);
                // There are four stripes 0.22s wide at 0.5s steps. The last one ends at left +
                // 1.72s, inside the 2s-wide board.
                for (int i = 0; i < 4; i++) {
                    float x = left + i * (s * 0.5f);
                    c.drawRect(x, stripTop, x + s * 0.22f, stripBottom, p);
                }
                break;
            }
            case 7: { // TV com suporte
                float halfW = s * 1.05f;
                float halfH = s * 0.7f;
                float screenBottom = cy + s * 0.55f;
                float radius = s * 0.12f;
                c.drawRoundRect(cx - halfW, cy - halfH, halfW + cx, screenBottom, radius, radius, p);
                float standHalf = s * 0.35f;
                float standBottom = cy + s * 0.75f;
                c.drawRect(cx - standHalf, screenBottom, cx + standHalf, standBottom, p);
                c.drawRect(cx - halfH, standBottom, cx + halfH, cy + s * 0.88f, p);
                break;
            }
            case 8: { // nota musical
                float ns = s;
                c.drawCircle(cx - ns * 0.35f, cy + ns * 0.35f, ns * 0.32f, p);
                c.drawCircle(cx + ns * 0.45f, cy + ns * 0.15f, ns * 0.28f, p);
                p.setStrokeWidth(Math.max(2.5f, px * 0.05f));
                p.setStyle(Paint.Style.STROKE);
                c.drawLine(cx - ns * 0.05f, cy + ns * 0.35f, cx - ns * 0.05f, cy - ns * 0.7f, p);
                c.drawLine(cx + ns * 0.72f, cy + ns * 0.15f, cx + ns * 0.72f, cy - ns * 0.85f, p);
                p.setStyle(Paint.Style.FILL);
                Path beam = new Path();
                beam.moveTo(cx - ns * 0.05f, cy - ns * 0.7f);
                beam.lineTo(cx + ns * 0.72f, cy - ns * 0.85f);
                beam.lineTo(cx + ns * 0.72f, cy - ns * 0.55f);
                beam.lineTo(cx - ns * 0.05f, cy - ns * 0.4f);
                beam.close();
                c.drawPath(beam, p);
                break;
            }
            case 9: { // globo
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(2f, px * 0.04f));
                c.drawCircle(cx, cy, s, p);
                c.drawOval(cx - s * 0.45f, cy - s, cx + s * 0.45f, cy + s, p);
                c.drawLine(cx - s, cy, cx + s, cy, p);
                p.setStyle(Paint.Style.FILL);
                break;
            }
            case 10: { // coração
                Path heart = new Path();
                float hs = s;
                heart.moveTo(cx, cy + hs * 0.65f);
                heart.cubicTo(cx - hs * 1.2f, cy + hs * 0.05f, cx - hs * 0.9f, cy - hs * 0.85f, cx, cy - hs * 0.25f);
                heart.cubicTo(cx + hs * 0.9f, cy - hs * 0.85f, cx + hs * 1.2f, cy + hs * 0.05f, cx, cy + hs * 0.65f);
                c.drawPath(heart, p);
                break;
            }
            case 11: { // estrela
                Path star = new Path();
                // The star has five outer points 72° apart, starting straight up at -90°. Between
                // them are inner points offset by 36° on a radius of 0.42s, giving ten vertices in
                // all.
                for (int i = 0; i < 5; i++) {
                    double outerAngle = Math.toRadians(-90 + i * 72);
                    double innerAngle = Math.toRadians(-90 + i * 72 + 36);
                    float ox = (float) Math.cos(outerAngle) * s + cx;
                    float oy = (float) Math.sin(outerAngle) * s + cy;
                    float ix = (float) Math.cos(innerAngle) * s * 0.42f + cx;
                    float iy = (float) Math.sin(innerAngle) * s * 0.42f + cy;
                    if (i == 0) star.moveTo(ox, oy); else star.lineTo(ox, oy);
                    star.lineTo(ix, iy);
                }
                star.close();
                c.drawPath(star, p);
                break;
            }
            case 12: { // cruz
                float arm = s * 0.28f;
                float radius = arm * 0.4f;
                c.drawRoundRect(cx - arm, cy - s, cx + arm, cy + s, radius, radius, p);
                float armW = s * 0.75f;
                c.drawRoundRect(cx - armW, cy - arm, cx + armW, cy + arm, radius, radius, p);
                break;
            }
            default: {
                // Genérico: tela com as iniciais da categoria
                float halfW = s * 1.05f;
                float screenBottom = cy + s * 0.55f;
                c.drawRoundRect(cx - halfW, cy - s * 0.65f, halfW + cx, screenBottom, s * 0.14f, s * 0.14f, p);
                p.setColor(0xFF312E81);
                c.drawRoundRect(cx - s * 0.85f, cy - s * 0.45f, cx + s * 0.85f, cy + s * 0.35f,
                    s * 0.08f, s * 0.08f, p);
                p.setColor(lightColor);
                c.drawRect(cx - s * 0.2f, screenBottom, cx + s * 0.2f, cy + s * 0.78f, p);
                // Iniciais da categoria
                String label = categoryInitials(name);
                // Text settings are set only here, because only the default icon draws text.
                p.setTextAlign(Paint.Align.CENTER);
                p.setTextSize(px * 0.22f);
                p.setTypeface(Typeface.DEFAULT_BOLD);
                c.drawText(label, cx, cy + px * 0.07f, p);
                break;
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  HOME STRIP TILE WIDTHS
    // ═══════════════════════════════════════════════════════════════

    private static void applyHomeStripTileWidths(float d) {
        if (channelsRow == null) return;
        // Mode 0 is the live layout, with wider tiles, larger logos and bigger gaps. Any other
        // mode uses the compact sizes.
        boolean live = (homeStripMode == 0);
        int gap = Math.round((live ? 10f : 4f) * d); // margem maior em live
        int tile = Math.round((live ? 96f : 70f) * d);
        homeChannelTileW = tile;
        homeChannelLogoSize = Math.round((live ? 78f : 48f) * d);
        int n = channelsRow.getChildCount();
        for (int i = 0; i < n; i++) {
            View v = channelsRow.getChildAt(i);
            // Only clickable children are tiles. Other children keep their layout.
            if (v == null || !v.isClickable()) continue;
            ViewGroup.LayoutParams raw = v.getLayoutParams();
            LinearLayout.LayoutParams lp;
            // Existing params are reused so other margins and gravity survive.
            if (raw instanceof LinearLayout.LayoutParams) {
                lp = (LinearLayout.LayoutParams) raw;
            } else {
                lp = new LinearLayout.LayoutParams(tile, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            lp.width = tile;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Weight is forced to 0 so the fixed width is not stretched by leftover space.
            lp.weight = 0f;
            // The last child gets no gap, judged by index even when that child is not a tile.
            lp.rightMargin = (i < n - 1) ? gap : 0;
            v.setLayoutParams(lp);
            // Logo size is rewritten only in the compact mode. In live mode the logo keeps its
            // current params. Only direct children tagged "home_channel_logo" are matched.
            if (!live && v instanceof ViewGroup) {
                ViewGroup tileVg = (ViewGroup) v;
                for (int j = 0; j < tileVg.getChildCount(); j++) {
                    View iv = tileVg.getChildAt(j);
                    if (iv == null) continue;
                    if ("home_channel_logo".equals(iv.getTag())) {
                        ViewGroup.LayoutParams ilp = iv.getLayoutParams();
                        if (ilp != null) {
                            ilp.width = homeChannelLogoSize;
                            ilp.height = homeChannelLogoSize;
                            iv.setLayoutParams(ilp);
                        }
                    }
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  LISTAR CATEGORIAS
    // ═══════════════════════════════════════════════════════════════

    private static List listLiveCategories(Activity activity) {
        // An empty list from the first source counts as missing and falls through to the
        // activity's "categories" field. The result is never null.
        if (activity == null) return Collections.emptyList();
        try {
            Object prefs = newPrefs(activity);
            Method m = prefs.getClass().getMethod("getLiveCategories");
            Object out = m.invoke(prefs);
            if (out instanceof List && !((List) out).isEmpty()) return (List) out;
        } catch (Throwable ignored) {}
        try {
            Field f = activity.getClass().getDeclaredField("categories");
            f.setAccessible(true);
            Object out = f.get(activity);
            if (out instanceof List && !((List) out).isEmpty()) return (List) out;
        } catch (Throwable ignored) {}
        return Collections.emptyList();
    }

    private static String liveCategoryId(Object cat) {
        if (cat == null) return "";
        try {
            // getCategoryId is tried first, then getId. A null result or a missing method falls
            // through, and the method returns "" rather than null.
            Method m = cat.getClass().getMethod("getCategoryId");
            Object o = m.invoke(cat);
            if (o != null) return String.valueOf(o);
        } catch (Throwable ignored) {}
        try {
            Method m = cat.getClass().getMethod("getId");
            Object o = m.invoke(cat);
            if (o != null) return String.valueOf(o);
        } catch (Throwable ignored) {}
        return "";
    }

    private static String liveCategoryName(Object cat) {
        if (cat == null) return "";
        try {
            Method m = cat.getClass().getMethod("getCategoryName");
            Object o = m.invoke(cat);
            if (o != null) return String.valueOf(o);
        } catch (Throwable ignored) {}
        try {
            Method m = cat.getClass().getMethod("getName");
            Object o = m.invoke(cat);
            if (o != null) return String.valueOf(o);
        } catch (Throwable ignored) {}
        return "";
    }

    private static String streamCategoryId(Object stream) {
        if (stream == null) return "";
        try {
            // Streams have no getId fallback.
            Method m = stream.getClass().getMethod("getCategoryId");
            Object o = m.invoke(stream);
            return o == null ? "" : String.valueOf(o);
        } catch (Throwable ignored) {}
        return "";
    }

    private static String normalizeCatId(String s) {
        if (s == null) return "";
        // Trimming lets " 12 " match "12"; null becomes "".
        return s.trim();
    }

    /** Detecção de categoria adulta por nome e id. */
    private static boolean isHomeAdultCategory(String id, String name) {
        // 1) tenta AdultContentController por nome
        if (name != null) {
            try {
                if (AdultContentController.isAdultName(name)) return true;
            } catch (Throwable ignored) {}
        }
        // 2) tenta AdultContentController por id
        if (id != null) {
            try {
                // The id is run through the same name check. Errors from that controller are
                // ignored, and the local keyword test still runs.
                if (AdultContentController.isAdultName(id)) return true;
            } catch (Throwable ignored) {}
        }
        // 3) heurística local
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        String i = id   == null ? "" : id.toLowerCase(Locale.ROOT);
        return n.contains("xxx") || n.contains("adult") || n.contains("+18")
            || n.contains("porn") || n.contains("erotic") || n.contains("sexy")
            || n.contains("hotbird")
            || i.contains("xxx") || i.contains("adult") || i.contains("+18")
            || i.contains("porn");
    }

    /**
     * Examples: "Sports News" gives "SN", "Filmes" gives "FI", "X" gives "X", and null or blank
     * gives "?".
     */
    private static String categoryInitials(String name) {
        if (name == null) return "?";
        String s = name.trim();
        if (s.isEmpty()) return "?";
        // Iniciais das duas primeiras palavras
        String[] parts = s.split("\\s+");
        if (parts.length >= 2 && parts[0].length() > 0 && parts[1].length() > 0) {
            return "" + Character.toUpperCase(parts[0].charAt(0)) + Character.toUpperCase(parts[1].charAt(0));
        }
        if (s.length() >= 2) return s.substring(0, 2).toUpperCase(Locale.ROOT);
        return s.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    /** Calcula quantos slots de canal cabem dentro da largura do painel de canais. */
    private static int computeChannelSlots(Activity a, float d) {
        int panelW = 0;
        try {
            // The scroll view's inner width is used only once it is laid out; below 64 px it
            // counts as unmeasured.
            if (channelsHsv != null && channelsHsv.getWidth() > 64) {
                panelW = channelsHsv.getWidth() - channelsHsv.getPaddingLeft() - channelsHsv.getPaddingRight();
            }
        } catch (Throwable ignored) {}
        if (panelW < 64 && contentColumn != null && contentColumn.getWidth() > 64) panelW = contentColumn.getWidth();
        // The last fallback is screen width minus 32dp, never below 280 px.
        if (panelW < 64 && a != null) {
            int sw = a.getResources().getDisplayMetrics().widthPixels;
            panelW = Math.max(280, sw - Math.round(32f * d));
        }
        int gap = Math.round(4f * d);
        int min = Math.round(70f * d);
        int target = Math.round(48f * d);
        if (min < target) min = target;
        // n tiles need n widths and n-1 gaps, so slots = (W + gap) / (min + gap). With d=1 and
        // W=1000: 1004 / 74 = 13.
        int slot = (panelW + gap) / Math.max(1, min + gap);
        if (slot < 6) slot = 6;   // MIN 6
        if (slot > 32) slot = 32;  // MAX 32
        // The leftover width is split evenly across the slots, with a 44dp floor. For the example:
        // (1000 - 4*12) / 13 = 73 px. When the count is forced up to 6, tiles can shrink below
        // 70dp.
        homeChannelTileW = Math.max(Math.round(44f * d), (panelW - gap * Math.max(0, slot - 1)) / slot);
        // The logo is 58% of the tile, kept within 32..50dp. For the example, 73*0.58 rounds to
        // 42. This overwrites the sizes set by applyHomeStripTileWidths.
        homeChannelLogoSize = Math.round(homeChannelTileW * 0.58f);
        int maxLogo = Math.round(50f * d);
        int minLogo = Math.round(32f * d);
        if (homeChannelLogoSize > maxLogo) homeChannelLogoSize = maxLogo;
        if (homeChannelLogoSize < minLogo) homeChannelLogoSize = minLogo;
        return slot;
    }

    /** Conta quantos tiles clicáveis e visíveis estão atualmente no strip. */
    private static int countChannelTiles() {
        if (channelsRow == null) return 0;
        int n = 0;
        for (int i = 0; i < channelsRow.getChildCount(); i++) {
            View v = channelsRow.getChildAt(i);
            // The count includes only clickable and visible children, matching the tiles that
            // applyHomeStripTileWidths resizes.
            if (v != null && v.isClickable() && v.getVisibility() == View.VISIBLE) n++;
        }
        return n;
    }

}
