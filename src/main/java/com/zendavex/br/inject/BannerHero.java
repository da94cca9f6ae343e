/*
 * Shows a rounded-corner banner. It is built from a layout resource found by name, or, when no
 * such resource exists, from one ImageView created in code. Views and drawables are resolved by
 * name at runtime through resId, and a name that doesn't resolve gives id 0, so that step is
 * skipped. setBanners keeps the active items sorted by order and falls back to a local placeholder
 * item when none remain; only the first item's local drawable is applied. Remote bitmaps arrive
 * through showBitmapHd, which delegates to BannerHdLoader.bindHd, and enhanceExisting applies the
 * same flat, rounded styling to views already in an Activity.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Hero/Banner ultra leve.
 *
 * Sem Context.registerReceiver aqui.
 * Sem RemoteConfig aqui.
 * Sem downloads aqui.
 */
public class BannerHero extends FrameLayout {

    /**
     * Used when a BannerItem has no positive display time and when setFlipIntervalMs gets less
     * than one second.
     */
    public static final long DEFAULT_FLIP_MS = 8000L;
    /**
     * Corner radius in dp, converted to pixels by dp() each time an outline is applied.
     */
    private static final float CORNER_DP = 14f;

    /**
     * Immutable banner entry. A non-positive displayMs becomes DEFAULT_FLIP_MS, so both 0 and -5
     * become 8000; localDrawableRes 0 means no local drawable.
     */
    public static final class BannerItem {
        public final String id;
        public final String title;
        public final String imageUrl;
        public final int order;
        public final long displayMs;
        public final boolean active;
        public final int localDrawableRes;

        public BannerItem(String id, String title, String imageUrl, int order, long displayMs, boolean active, int localDrawableRes) {
            this.id = id;
            this.title = title;
            this.imageUrl = imageUrl;
            this.order = order;
            this.displayMs = displayMs > 0 ? displayMs : DEFAULT_FLIP_MS;
            this.active = active;
            this.localDrawableRes = localDrawableRes;
        }
    }

    /**
     * Holds at least one item after every setBanners call, because an empty result is replaced by
     * the placeholder.
     */
    private final List<BannerItem> items = new ArrayList<>();

    private ViewFlipper flipper;
    private ImageView imageView;

    private long flipIntervalMs = DEFAULT_FLIP_MS;

    public BannerHero(Context c) {
        super(c);
        init(c);
    }

    public BannerHero(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }

    public BannerHero(Context c, AttributeSet attrs, int defStyleAttr) {
        super(c, attrs, defStyleAttr);
        init(c);
    }

    /**
     * Order matters here: the layout must be inflated, or the fallback built, before the id
     * lookups, and imageView must be resolved before clipping, quality settings and the
     * placeholder.
     */
    private void init(Context ctx) {
        setClipToPadding(true);
        setClipChildren(true);

        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);
        // The banner is not focusable and blocks its children, so no part of it takes focus.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        setPadding(0, 0, 0, 0);
        setBackground(null);
        setBackgroundColor(Color.TRANSPARENT);

        setElevation(0f);
        setTranslationZ(0f);
        setStateListAnimator(null);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        int layoutRes = resId(ctx, "layout", "banner_hero");
        // banner_card is tried only when banner_hero is not found; with neither, the ImageView is
        // built in code.
        if (layoutRes == 0) layoutRes = resId(ctx, "layout", "banner_card");

        if (layoutRes != 0) {
            LayoutInflater.from(ctx).inflate(layoutRes, this, true);
        } else {
            buildFallback(ctx);
        }

        // Both views are looked up by resource name; a name that doesn't resolve keeps the image
        // view built in code, if any, or leaves the field null, and later steps skip it.
        ImageView foundImage = findImageByName(ctx, "bannerImage");
        if (foundImage != null) imageView = foundImage;
        flipper = findFlipperByName(ctx, "bannerFlipper");

        // The flipper, when present, is the view stretched to fill the banner; otherwise the image
        // view is.
        View mainView = flipper != null ? flipper : imageView;
        if (mainView != null) {
            FrameLayout.LayoutParams lp;
            // Existing FrameLayout params are reused so other fields set in the layout survive;
            // params of another type are replaced.
            if (mainView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                lp = (FrameLayout.LayoutParams) mainView.getLayoutParams();
            } else {
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.setMargins(0, 0, 0, 0);

            mainView.setLayoutParams(lp);
            mainView.setBackground(null);
            mainView.setPadding(0, 0, 0, 0);
        }

        View poster = findViewByName(ctx, "posterContainer");
        // Skipped when the name resolves to this view itself.
        if (poster != null && poster != this) {
            poster.setBackground(null);
            poster.setPadding(0, 0, 0, 0);
            poster.setElevation(0f);
        }

        // The outline reads the view's size, which is 0 before layout; onSizeChanged applies it
        // again once real sizes are known.
        applyRoundedClip(this, dp(ctx, CORNER_DP));
        if (imageView != null) {
            applyRoundedClip(imageView, dp(ctx, CORNER_DP));
        }

        configureImageQuality(imageView);
        ensurePlaceholder(ctx);
        // Starts with one placeholder item, so items is filled before any caller supplies banners.
        setBanners(Collections.singletonList(localPlaceholderItem(ctx)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyRoundedClip(this, dp(getContext(), CORNER_DP));
        if (imageView != null) {
            applyRoundedClip(imageView, dp(getContext(), CORNER_DP));
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setFlipIntervalMs(long ms) {
        // Values under one second fall back to 8000 ms, not to 1000; values above
        // Integer.MAX_VALUE are clamped before the int cast.
        if (ms < 1000L) ms = DEFAULT_FLIP_MS;
        flipIntervalMs = ms;
        if (flipper != null) flipper.setFlipInterval((int) Math.min(Integer.MAX_VALUE, ms));
    }

    public void setBanners(List<BannerItem> incoming) {
        items.clear();
        if (incoming != null) {
            for (BannerItem it : incoming) {
                // Null and inactive items are dropped before sorting.
                if (it != null && it.active) items.add(it);
            }
        }

        Collections.sort(items, new Comparator<BannerItem>() {
            @Override
            public int compare(BannerItem a, BannerItem b) {
                // Ascending order; Collections.sort is stable, so items with equal order keep
                // their incoming sequence.
                return Integer.compare(a.order, b.order);
            }
        });

        if (items.isEmpty()) {
            items.add(localPlaceholderItem(getContext()));
        }

        BannerItem first = items.get(0);
        // Only the first item's local drawable is applied; an item with only an imageUrl leaves
        // the current image until a caller passes a bitmap to showBitmapHd.
        if (imageView != null && first.localDrawableRes != 0) {
            try {
                imageView.setImageResource(first.localDrawableRes);
            } catch (Throwable ignored) {
                // If the resource can't be loaded, the promo or default drawable is shown instead.
                ensurePlaceholder(getContext());
            }
        }

        configureImageQuality(imageView);

        if (flipper != null) {
            // Flipping is stopped on every call, and the interval is set only when more than one
            // item remains.
            flipper.stopFlipping();
            if (items.size() > 1) {
                flipper.setFlipInterval((int) flipIntervalMs);
            }
        }
    }

    public void showBitmap(Bitmap bmp) {
        showBitmapHd(bmp);
    }

    public void showBitmapHd(Bitmap bmp) {
        if (imageView == null || bmp == null || bmp.isRecycled()) return;

        BannerHdLoader.bindHd(imageView, bmp);
        // Runs the quality settings on the new drawable and applies the rounded clip again after
        // the image change.
        configureImageQuality(imageView);
        applyRoundedClip(imageView, dp(getContext(), CORNER_DP));
    }

    public void clearAndShowPlaceholder() {
        ensurePlaceholder(getContext());
    }

    /**
     * Works on views found by name in the Activity's window, not on a BannerHero; each view that
     * isn't found is skipped.
     */
    public static void enhanceExisting(Activity act) {
        if (act == null || act.isFinishing()) return;

        View bannerContainer = findView(act, "bannerContainer");
        ImageView bannerImage = findImage(act, "bannerImage");
        View posterContainer = findView(act, "posterContainer");

        if (bannerContainer != null) {
            bannerContainer.setPadding(0, 0, 0, 0);
            bannerContainer.setBackground(null);
            bannerContainer.setBackgroundColor(Color.TRANSPARENT);
            bannerContainer.setElevation(0f);
            bannerContainer.setTranslationZ(0f);
            bannerContainer.setStateListAnimator(null);
            applyRoundedClip(bannerContainer, dp(act, CORNER_DP));
        }

        if (posterContainer != null && posterContainer != bannerContainer) {
            posterContainer.setBackground(null);
            posterContainer.setPadding(0, 0, 0, 0);
            posterContainer.setElevation(0f);
        }

        if (bannerImage != null) {
            bannerImage.setBackground(null);
            bannerImage.setPadding(0, 0, 0, 0);
            applyRoundedClip(bannerImage, dp(act, CORNER_DP));

            // A placeholder is set only when the view has no drawable, so an image that is already
            // loaded is kept.
            if (bannerImage.getDrawable() == null) {
                int banner = resId(act, "drawable", "img_banner_promo");
                int fallback = resId(act, "drawable", "img_banner_default");
                if (banner != 0) bannerImage.setImageResource(banner);
                else if (fallback != 0) bannerImage.setImageResource(fallback);
            }

            configureImageQuality(bannerImage);
        }
    }

    /**
     * Settings act on the drawable set at the time of the call, so it must run again after each
     * image change, as setBanners and showBitmapHd do.
     */
    static void configureImageQuality(ImageView iv) {
        if (iv == null) return;

        iv.setPadding(0, 0, 0, 0);
        iv.setBackground(null);

        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setAdjustViewBounds(false);
        iv.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        Drawable d = iv.getDrawable();
        if (d != null) {
            d.setFilterBitmap(true);
            // A failure of setDither is ignored so the BitmapDrawable settings below still apply.
            try {
                d.setDither(true);
            } catch (Throwable ignored) {}

            if (d instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) d;
                bd.setAntiAlias(true);
                bd.setFilterBitmap(true);
                bd.setDither(true);

                Bitmap bmp = bd.getBitmap();
                if (bmp != null && !bmp.isRecycled()) {
                    // Density 0 keeps the bitmap from being scaled by the screen density when
                    // drawn.
                    bmp.setDensity(0);
                }
            }
        }
    }

    /**
     * Prefers img_banner_promo, then img_banner_default; with neither, the current image is left
     * unchanged.
     */
    private void ensurePlaceholder(Context ctx) {
        if (imageView == null) return;

        int banner = resId(ctx, "drawable", "img_banner_promo");
        int fallback = resId(ctx, "drawable", "img_banner_default");

        if (banner != 0) imageView.setImageResource(banner);
        else if (fallback != 0) imageView.setImageResource(fallback);

        configureImageQuality(imageView);
    }

    /**
     * Uses the promo drawable id, which is 0 when that resource is missing; setBanners then leaves
     * the image unchanged for this item.
     */
    private BannerItem localPlaceholderItem(Context ctx) {
        int banner = resId(ctx, "drawable", "img_banner_promo");

        return new BannerItem(
                "local_default",
                "XPlay TV",
                null,
                0,
                DEFAULT_FLIP_MS,
                true,
                banner
        );
    }

    private void buildFallback(Context ctx) {
        ImageView iv = new ImageView(ctx);
        // The bannerImage id is assigned when it exists, so the later lookup by name in init can
        // find this view.
        int imageId = resId(ctx, "id", "bannerImage");
        if (imageId != 0) iv.setId(imageId);

        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setBackground(null);

        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );

        addView(iv, lp);
        imageView = iv;
    }

    private ImageView findImageByName(Context act, String idName) {
        View v = findViewByName(act, idName);
        return v instanceof ImageView ? (ImageView) v : null;
    }

    private ViewFlipper findFlipperByName(Context act, String idName) {
        View v = findViewByName(act, idName);
        return v instanceof ViewFlipper ? (ViewFlipper) v : null;
    }

    private View findViewByName(Context act, String idName) {
        int id = resId(act, "id", idName);
        // Searches only this view's subtree, while findView searches the whole Activity window.
        return id != 0 ? findViewById(id) : null;
    }

    private static ImageView findImage(Activity act, String idName) {
        View v = findView(act, idName);
        return v instanceof ImageView ? (ImageView) v : null;
    }

    private static View findView(Activity act, String idName) {
        int id = resId(act, "id", idName);
        return id != 0 ? act.findViewById(id) : null;
    }

    /**
     * Clips the view and its children to a rounded rectangle; the provider reads width and height
     * on each outline query, and invalidateOutline requests a new query now.
     */
    private static void applyRoundedClip(View target, final float r) {
        if (target == null) return;

        target.setClipToOutline(true);
        target.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(
                        0,
                        0,
                        Math.max(0, view.getWidth()),
                        Math.max(0, view.getHeight()),
                        r
                );
            }
        });
        target.invalidateOutline();
    }

    private static int dp(Context ctx, float dp) {
        // Converts dp to pixels using the display density, e.g. 14 dp gives 28 px at density 2.0
        // and 21 px at density 1.5.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                ctx.getResources().getDisplayMetrics()
        ));
    }

    private static int resId(Context ctx, String type, String name) {
        try {
            // getIdentifier returns 0 for an unknown name, and exceptions also map to 0, which
            // every caller treats as absent.
            return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
        } catch (Throwable ignored) {
            return 0;
        }
    }
}
