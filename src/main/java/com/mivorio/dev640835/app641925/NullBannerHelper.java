package com.mivorio.dev640835.app641925;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Disabled banner: never enabled, initialized or shown. Every call returns false, and getType
 * returns AdNetworkType.NONE.
 */
public final class NullBannerHelper extends BannerHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean showBanner(Activity activity, View bannerView) {
        return false;
    }

    @Override
    public final boolean initializeBanner(Activity activity, ViewGroup wrapperView, int requestId) {
        return false;
    }

    @Override
    protected final int getType() {
        return AdNetworkType.NONE;
    }
}
