package com.mivorio.dev640835.app641925;

import android.app.Activity;

/**
 * Disabled interstitial: never enabled, loaded or shown. Every call returns false, and clearAd
 * does nothing.
 */
public final class NullInterstitialHelperTwo extends InterstitialHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean initialize(Activity activity) {
        return false;
    }

    @Override
    protected final int getType() {
        return AdNetworkType.NONE;
    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final void clearAd() {
    }
}
