package com.mivorio.dev640835.app641925;

import android.app.PendingIntent;

/**
 * What the screens may ask of the audio cache: item state, downloads, and which cache file is in
 * use. Implemented by AudioCacheService. All items are keyed by the track's URI.
 */
public interface AudioCacheManager {
    void setProgress(String fromUri, int percent);

    void setItemStatus(String fromUri, CacheItem.CacheState state);

    void setItemFlag(String fromUri, boolean value);

    void setPlaybackPosition(String fromUri, int position);

    boolean downloadAudio(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    void requestMergeAndDelete(String filename);

    void setCacheFile(String filename);

    CacheItem getCacheItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean hasCachedFile(String fromUri);

    String getCachePath(String fromUri);
}
