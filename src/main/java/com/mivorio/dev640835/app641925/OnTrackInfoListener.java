package com.mivorio.dev640835.app641925;

/**
 * Receives the TrackInfo looked up for a track; null when nothing was found.
 */
public interface OnTrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
