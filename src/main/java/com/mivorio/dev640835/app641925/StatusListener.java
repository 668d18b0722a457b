package com.mivorio.dev640835.app641925;

/**
 * Told by AudioCacheMap whenever the state of the entry for a URI changes.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
