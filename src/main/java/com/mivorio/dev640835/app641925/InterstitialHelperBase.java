package com.mivorio.dev640835.app641925;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Base of the interstitial helpers: one ad network's full-screen ad. While an ad shows, audio is
 * paused through AudioService; the item it paused is kept here so the subclass can hand it back
 * with PLAY_IF_PAUSED once the ad closes.
 */
public abstract class InterstitialHelperBase {

    /** Context that asked AudioService to pause; null when no pause is pending. */
    protected Context audioContext;
    /** Whether a started AudioService answered the pause request. */
    protected boolean audioServiceExists;
    /** True from the pause request until AudioService's PAUSED broadcast arrives. */
    protected boolean awaitingAudioPause;
    /** The item AudioService paused for the ad, or null. */
    protected AudioItem pausedAudioItem;
    protected LocalBroadcastManager audioBroadcastManager;

    private BroadcastReceiver audioReceiver;

    protected InterstitialHelperBase() {
    }

    protected abstract boolean isEnabled();

    protected abstract boolean initialize(Activity activity);

    protected abstract int getType();

    protected abstract boolean show(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void clearAd();

    protected void destroy() {
    }

    /**
     * Listens on audioBroadcastManager for AudioService's PAUSED broadcast and keeps the item it
     * paused.
     */
    protected void registerAudioReceiver() {
        if (audioBroadcastManager == null || audioReceiver != null) {
            return;
        }
        audioReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (awaitingAudioPause) {
                    awaitingAudioPause = false;
                    pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
                }
            }
        };
        audioBroadcastManager.registerReceiver(audioReceiver, new IntentFilter(AudioService.BROADCAST_PAUSED));
    }

    protected void unregisterAudioReceiver() {
        if (audioBroadcastManager != null && audioReceiver != null) {
            audioBroadcastManager.unregisterReceiver(audioReceiver);
        }
        audioReceiver = null;
    }

    /** Called by the subclass once its ad has been closed. */
    protected void onInterstitialClosed() {
        Log.d("InterstitialHelperBase", "Interstitial closed, type " + getType());
    }

    /** Called by the subclass when its ad could not be loaded. */
    protected void onInterstitialFailed() {
        Log.d("InterstitialHelperBase", "Interstitial failed, type " + getType());
    }
}
