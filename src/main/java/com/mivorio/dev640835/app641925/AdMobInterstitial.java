/*
 * Wraps one Google Mobile Ads interstitial for a single ad unit id, loading it in initialize and
 * showing it in show. Before showing, it registers an audio receiver through the inherited audio
 * state and asks AudioService to pause playback. When the ad closes, the listener unregisters the
 * receiver and asks the service to resume any paused item. initialize must run before show,
 * because show does nothing until the ad has loaded. Closing or failing to load drops the ad
 * reference, so each later ad needs a fresh initialize.
 */
package com.mivorio.dev640835.app641925;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings({"ConstantConditions", "PointlessArithmeticExpression"})
public final class AdMobInterstitial extends InterstitialHelperBase {

    // Set once by the constructor and passed to setAdUnitId on each initialize.
    private String unitId;

    // Null before initialize and after close, load failure, clearAd or destroy; isLoaded and show
    // rely on this to tell that no ad is ready.
    InterstitialAd interstitial;

    public AdMobInterstitial(String unitId) {
        this.unitId = unitId;
    }

    @Override
    protected final boolean isEnabled() {
        // Always enabled; the null helpers return false here instead.
        return true;
    }

    @Override
    protected final boolean initialize(Activity activity) {
        // A null activity returns false and creates no ad.
        if (activity != null) {
            new StringBuilder().append("initializeInterstitial: AdMob unitID - ").append(unitId);

            // Built from the application context, so the ad holds no reference to the activity;
            // each call replaces any earlier ad and its listener.
            interstitial = new InterstitialAd(activity.getApplicationContext());
            interstitial.setAdUnitId(unitId);
            if (interstitial != null) {
                if (!interstitial.isLoaded()) {
                    AdRequest request = buildAdRequest();
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public final void onAdClosed() {
                            // Cleared first, so isLoaded reports false for the rest of the close
                            // handling.
                            interstitial = null;
                            Context context = audioContext;
                            // Audio is restored only when show found the service; without it, show
                            // already cleared audioContext and this block is skipped.
                            if (context != null && audioServiceExists) {
                                unregisterAudioReceiver();
                                // A recorded paused item is sent back in a PLAY_IF_PAUSED intent
                                // and then cleared, so it is not resumed twice; with no item, the
                                // wait flag is simply dropped.
                                if (pausedAudioItem != null) {
                                    Intent intent = new Intent("com.mivorio.dev640835.app641925.audio.action.PLAY_IF_PAUSED");
                                    intent.setClass(context, AudioService.class);
                                    intent.putExtra("com.mivorio.dev640835.app641925.extra.AUDIO_ITEM", pausedAudioItem);

                                    context.startService(intent);

                                    pausedAudioItem = null;
                                } else {
                                    awaitingAudioPause = false;
                                }
                            }
                            // Cleared in every case, so the activity is not kept after the ad
                            // closes.
                            audioContext = null;

                            // The base-class callback runs last, after the audio state has been
                            // reset.
                            AdMobInterstitial.this.onInterstitialClosed();
                        }
                        @Override
                        public final void onAdFailedToLoad(int errorCode) {
                            // Pool unit check; its result is not used
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(unitId);
                            // isLoaded now reports false, so another initialize is needed before
                            // show can succeed.
                            interstitial = null;
                            onInterstitialFailed();
                        }
                        @Override
                        public final void onAdLoaded() {
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(unitId);
                        }
                        @Override
                        public final void onAdOpened() {
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(unitId);
                        }
                    });

                    // Loading is asynchronous: true is returned once the request is sent, and the
                    // listener reports the outcome later.
                    interstitial.loadAd(request);
                }

                return true;
            }
        }
        return false;
    }

    @Override
    protected final int getType() {
        return AdNetworkType.ADMOB;
    }

    @Override
    protected final boolean show(Activity activity) {
        new StringBuilder().append("showInterstitial - AdMob unitID").append(unitId);

        // Without a loaded ad this returns false and leaves the audio state unchanged.
        if (interstitial != null && interstitial.isLoaded()) {
            // Register for the audio events
            LocalBroadcastManager audioEventsManager = LocalBroadcastManager.getInstance(activity);
            // The manager and activity go into shared base-class state so the close listener can
            // later unregister the receiver and restart audio.
            audioBroadcastManager = audioEventsManager;

            audioContext = activity;
            registerAudioReceiver();
            // Set before the pause request, so a PAUSED broadcast is expected from this point.
            awaitingAudioPause = true;

            // Ask the audio service to pause itself
            Intent intent = new Intent("com.mivorio.dev640835.app641925.audio.action.PAUSE_IF_PLAYING");
            intent.setClass(activity, AudioService.class);

            ComponentName name = activity.startService(intent);
            // startService returns null when no matching service exists, so a null name means
            // there is no AudioService.
            audioServiceExists = name != null;
            new StringBuilder().append("Audio service exists: ").append(audioServiceExists);
            // With no service nothing will be paused, so the subscription is undone at once.
            if (!audioServiceExists) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");

                // No audio service, clear subscription and start ad now
                audioContext = null;
                awaitingAudioPause = false;
                unregisterAudioReceiver();
            }

            // The ad is shown immediately, without waiting for the pause broadcast.
            interstitial.show();

            return true;
        }
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return interstitial != null && interstitial.isLoaded();
    }

    @Override
    protected final void clearAd() {
        if (interstitial != null) {
            interstitial = null;
        }
    }

    @Override
    protected final void destroy() {
        if (interstitial != null) {
            interstitial = null;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private static AdRequest.Builder addTestDevices(AdRequest.Builder adBuilder, List<String> devIDs) {
        // A null builder or an empty list returns the builder unchanged; a null list would throw
        // at isEmpty.
        if (adBuilder != null && !devIDs.isEmpty()) {
            for (int i = 0; i < devIDs.size(); i++) {
                adBuilder.addTestDevice(devIDs.get(i));
            }
        }
        return adBuilder;
    }

    private static AdRequest buildAdRequest() {
        AdRequest.Builder adBuilder = new AdRequest.Builder();
        adBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

        // AdMob test devices
        adBuilder = addTestDevices(adBuilder, Arrays.asList(new String[]{"C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541",
                "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D",
                "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92",
                "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E",
                "C59B8D0CED3705D8942A7832FB2A3C28"}));

        String devIds = "38BCB5295DB8F413904E8CA20AD0F447";
        // The split trims whitespace around commas, so "a , b" gives two ids and a single id gives
        // a list of one.
        if (!devIds.isEmpty()) {
            adBuilder = addTestDevices(adBuilder, !devIds.isEmpty() ? Arrays.asList(devIds.split("\\s*,\\s*")) : new ArrayList<String>());
        }

        // Without consent for personalised ads, an AdMob extras bundle with "npa" set to "1"
        // requests non-personalised ads.
        if (!AdConsent.canShowPersonalizedAds()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return adBuilder.build();
    }
}
