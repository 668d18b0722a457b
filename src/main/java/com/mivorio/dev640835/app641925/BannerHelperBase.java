package com.mivorio.dev640835.app641925;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the banner helpers: one ad network's banner, shown inside a wrapper layout.
 */
public abstract class BannerHelperBase {
    protected abstract boolean isEnabled();

    protected abstract boolean showBanner(Activity activity, View bannerView);

    public abstract boolean initializeBanner(Activity activity, ViewGroup wrapperView, int requestId);

    protected abstract int getType();
}
