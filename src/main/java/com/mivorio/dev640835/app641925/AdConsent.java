package com.mivorio.dev640835.app641925;

/**
 * The user's ad consent. The app asks for none, so only non-personalized ads are requested.
 */
public final class AdConsent {
    private AdConsent() {
    }

    public static boolean canShowPersonalizedAds() {
        return false;
    }
}
