package com.mivorio.dev640835.app641925;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the map published under that name, or else the one saved
 * in the file (a new one when there is no file), gets the URI as downloaded and kept, and is
 * written back. Answers with a SAVED, CANCELLED or ERROR local broadcast carrying the request's
 * extras. It is started with startForegroundService, so every start enters the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev640835.app641925.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev640835.app641925.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev640835.app641925.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev640835.app641925.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev640835.app641925.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev640835.app641925.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev640835.app641925.extra.PATH";

    /** Set when the service is destroyed while an update runs. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = BROADCAST_ERROR;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final String fromUri = intent.getStringExtra(EXTRA_KEY);
            final String path = intent.getStringExtra(EXTRA_PATH);
            try {
                AudioCacheMap cache = AudioCacheService.findCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.readFrom(this, filename);
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(null);
                    }
                }
                cache.setFilename(fromUri, new File(path).getName());
                cache.setCached(fromUri, true);
                cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                cache.writeTo(this, filename);
                action = cancelled ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
