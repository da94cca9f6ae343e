package com.zendavex.br.inject;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Compat: layouts antigos podem ainda usar {@code BannerCard}.
 * Alias fino sobre {@link BannerHero}.
 */
@Deprecated
public class BannerCard extends BannerHero {

    public BannerCard(Context context) { super(context); }

    public BannerCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
