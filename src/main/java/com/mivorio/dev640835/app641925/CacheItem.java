package com.mivorio.dev640835.app641925;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of a track's download or playback, whether its
 * downloaded file is kept, the name of that file inside the cache directory, the download
 * progress in percent and the saved playback position in milliseconds.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean keep;
    public String localFileName = "";
    public int progress;
    public int playbackPosition;

    /**
     * A new item each time, so a caller that changes it does not change anybody else's.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
