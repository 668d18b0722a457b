package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd. Plain: loadAd loads at once (a request
 * with an ad unit id set); show opens the ad at once and closes it by itself after SHOW_MILLIS on
 * the main thread, as a user closing it would, so what the app does while an ad is up (pausing
 * audio) has happened by then. The AdListener hears each step. Part of the plain ads stand-in in
 * stubs/: no network, nothing drawn.
 */
public final class InterstitialAd {
    /** How long a shown ad stays up. */
    private static final long SHOW_MILLIS = 1000L;

    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(final Context context) {
        this.context = context;
    }

    public void setAdUnitId(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(final AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(final AdRequest request) {
        loaded = context != null && request != null && adUnitId != null && !adUnitId.isEmpty();
        if (adListener != null) {
            if (loaded) {
                adListener.onAdLoaded();
            } else {
                // ERROR_CODE_INVALID_REQUEST of the real SDK
                adListener.onAdFailedToLoad(1);
            }
        }
    }

    public void show() {
        if (!loaded) {
            return;
        }
        // An interstitial is shown once.
        loaded = false;
        final AdListener listener = adListener;
        if (listener != null) {
            listener.onAdOpened();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onAdClosed();
                }
            }, SHOW_MILLIS);
        }
    }
}
