package com.mivorio.dev640835.app641925;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Entry point of the screens to their ads. The app's banner and interstitial helpers are the
 * disabled ones, so no ad is shown and the banner layout stays empty.
 */
public final class AdHelper {
    private static final BannerHelperBase bannerHelper = new NullBannerHelper();
    private static final InterstitialHelperBase interstitialHelper = new NullInterstitialHelper();

    private AdHelper() {
    }

    /**
     * Shows the content banner inside the layout, if the banner helper is enabled.
     */
    public static boolean showBanner(final Activity activity, final LinearLayout layout) {
        return bannerHelper.isEnabled() && bannerHelper.initializeBanner(activity, layout, 0);
    }

    /**
     * Called when a screen restarts: drops the interstitial shown before, so a fresh one is loaded.
     */
    public static void resume() {
        interstitialHelper.clearAd();
    }
}
