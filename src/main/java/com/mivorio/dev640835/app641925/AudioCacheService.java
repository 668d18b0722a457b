/*
 * Runs as an Android service that keeps a map of audio download entries keyed by source URI, and
 * persists that map to named files through separate saver, loader and updater services. It starts
 * downloads through a downloader service. Callers reach it through the AudioCacheManager methods
 * when bound, or through action intents when started. Each operation starts a helper service,
 * passing a filename or URI in extras. Four local broadcast receivers registered in onCreate
 * handle the helpers' results: they update the current map, re-broadcast AudioCache events and
 * keep the pending-download bookkeeping. The static filename-to-map table is where startSaver
 * publishes a map before a save, and where selectCache and mergeCache look up a loaded one. While
 * activeDownloads is above zero the service stays in the foreground; when it drops to zero the map
 * is saved if it changed, and foreground mode ends.
 */
package com.mivorio.dev640835.app641925;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheManager methods all act on the single current map held in cache, and the name of
 * the file backing it is kept in currentFilename.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * The same id is used to create the channel in onCreate on API 26 and later, and to build the
     * download notification, so the two must match.
     */
    private static final String NOTIFICATION_CHANNEL_AUDIO_CACHE = "audio_cache";

    /**
     * Both constants are used only for the not-found flags. A key is PREF_FILE_NOT_FOUND followed
     * by the cache filename. markNotFound sets the key to true, and requestMergeAndDelete reads it
     * to skip merges for that file.
     */
    private static final String PREF_FILE_NAME = "AudioCacheService";
    private static final String PREF_FILE_NOT_FOUND = "notfound_";

    /**
     * The table is static, so it is shared by every instance and outlives any one service. It
     * stays null until the first putCache, and until then findCache returns null for every name.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Holds the URIs with a download in flight. Each removal sets the set back to null once it is
     * empty, so membership is always checked through isPendingDownload, which handles null.
     */
    private Set<String> pendingDownloads;
    /**
     * download raises this once for each download it starts. Completion, cancel or error lowers it
     * for a pending URI, and the value is clamped at zero so an extra decrement cannot make it
     * negative.
     */
    private int activeDownloads;

    /**
     * savingFile and loadingFile hold the filename of the save or load in flight, and "" when
     * there is none. startSaver and startLoader refuse a second request for the same name while it
     * is set.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * When non-empty, the saver receiver starts a load for this name once the current save ends.
     * startLoader and the LOADED handler clear it.
     */
    private String queuedFilename = "";

    /**
     * hasUnsavedChanges compares lastChangeTime with lastSavedTime. The status listener and
     * completed loads stamp lastChangeTime. lastSavedTime is stamped only when the saver reports
     * SAVED for savingFile.
     */
    private long lastChangeTime;
    private long lastSavedTime;

    /**
     * The empty string marks an unnamed map. setCacheFile merges such a map into the first file
     * that gets selected.
     */
    private String currentFilename = "";

    /**
     * Created in onCreate. Every broadcast this service sends goes through it, so events are
     * delivered only inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    private StatusListener listener;

    /**
     * Attached to every map the service adopts. It turns a map's delete result into a DELETED
     * broadcast or into an ERROR broadcast with a message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(final String fromUri, final String fullPath, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, fullPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fullPath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set when this initial
     * map is built. onCreate replaces the map only if it is null or the shared EMPTY_CACHE.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Each status change stamps lastChangeTime, which makes hasUnsavedChanges true until the next
     * SAVED arrives. The change is then re-broadcast and forwarded to listener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChanged(fromUri, state);
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * Records that a cache file is absent. A null or empty name is ignored. apply() writes the
     * preference in the background and returns at once.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_FILE_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/'. For
     * example "a/b/c.mp3" gives "c.mp3", a bare "c.mp3" is returned unchanged, and null gives "".
     */
    private static String fileNameOf(String relativePath) {
        String result = "";
        if (relativePath != null) {
            result = relativePath;
            int start = relativePath.lastIndexOf('/');
            if (start < 0) {
                start = relativePath.lastIndexOf('\\');
            }
            if (start >= 0) {
                result = relativePath.substring(start + 1);
            }
        }
        return result;
    }

    /**
     * Returns null for a null or empty name, before the table exists, or when no map is stored
     * under that name.
     */
    public static AudioCacheMap findCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && audioCaches != null) {
            result = audioCaches.get(filename);
        }
        return result;
    }

    /**
     * Creates the table on first use. A null map removes the entry instead of being stored, which
     * ConcurrentHashMap would reject. A null or empty name is ignored.
     */
    public static void putCache(final String filename, final AudioCacheMap cache) {
        if (filename != null &&
                filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put(filename, cache);
                } else {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Reports a finished download to in-app listeners with the source URI and the local path.
     */
    final void broadcastDownloaded(final String fromUri, final String fullPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640835.app641925.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640835.app641925.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev640835.app641925.extra.TO_PATH", fullPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both values are wall-clock milliseconds. For example, a change at 1000 and a save at 1200
     * give false, and a later change at 1300 gives true. Changes stamped before a SAVED arrives
     * count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * The builder is built once and shared, so content text and progress set by one caller stay
     * until changed. download resets the text to "" for that reason. setOnlyAlertOnce keeps the
     * repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_AUDIO_CACHE)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use, and adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Used when a save or load the service was tracking is cancelled.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640835.app641925.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640835.app641925.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name string in the STATUS extra, next to the URI in the FILE
     * extra.
     */
    final void broadcastStatusChanged(final String filename, final CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640835.app641925.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640835.app641925.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev640835.app641925.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, for failures with no specific file or
     * text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640835.app641925.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640835.app641925.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a human-readable message and the affected file or URI.
     */
    final void broadcastErrorMessage(final String filename, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640835.app641925.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640835.app641925.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev640835.app641925.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a cached audio file was removed from disk, by the delete callbacks in deleteAudio
     * and in deleteListener.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640835.app641925.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640835.app641925.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev640835.app641925.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that a cache file was read into memory or merged into the current map.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640835.app641925.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640835.app641925.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name, whether or not that name is currentFilename.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Called when the last active download ends and in onDestroy, so the map is written only if
     * something changed since the last SAVED.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Skips a null or empty name, a null map, or a name already being saved. The map is published
     * under the filename before the saver starts, because the saver receives only the name.
     * ContextCompat starts it as a foreground service on API 26 and later and as a plain service
     * before that.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null &&
                filename.length() > 0 &&
                map != null &&
                !filename.equals(savingFile)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);
            saver.putExtra("com.mivorio.dev640835.app641925.extra.FILENAME", filename);
            savingFile = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * False for a null URI or when no download is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Skips a null or empty name and a load already in flight for that name. Starting a load for
     * the queued name clears the queue so the saver receiver does not start it a second time.
     */
    final void startLoader(String filename) {
        if (filename != null &&
                filename.length() > 0 &&
                !filename.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.mivorio.dev640835.app641925.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loader);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Makes filename the current cache. If audioCaches has no map for it yet, a placeholder (the
     * current map when useCurrent is set, else an empty one) is published and the loader is
     * started. When the loader's LOADED broadcast arrives for currentFilename, this runs again
     * with useCurrent true, and if a different map is found then, entries added to the
     * placeholder in the meantime are merged into it.
     */
    private void selectCache(String filename, boolean useCurrent) {
        AudioCacheMap loadedCache = findCache(filename);
        if (loadedCache == null) {
            // The placeholder keeps taking status changes while the load runs. Published under the
            // name, it is what findCache returns until the loader supplies its own map.
            cache = useCurrent && cache != null ? cache : new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            AudioCacheService.putCache(filename, cache);
            startLoader(filename);
        } else {
            loadedCache.deleteListener = deleteListener;
            loadedCache.statusListener = statusListener;
            // Merging only when the loaded map is a different object keeps a map from being merged
            // into itself when the placeholder is all that was found.
            if (useCurrent && cache != null && loadedCache != cache) {
                loadedCache.merge(cache);
            }
            cache = loadedCache;
        }
        currentFilename = filename;
    }

    /**
     * All three strings must be non-empty. The downloader broadcast's extras are copied first, so
     * values such as AUTOPLAY and AUTOPLAY_INTENT go with the request. The filename, key and path
     * are then set over them.
     */
    private static void startUpdater(AudioCacheService service, String filename, String fromUri, String fullPath, Intent intent) {
        if (filename != null &&
                !filename.isEmpty() &&
                fromUri != null &&
                !fromUri.isEmpty() &&
                fullPath != null &&
                !fullPath.isEmpty()) {
            final Intent updater = new Intent("com.mivorio.dev640835.app641925.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, service.getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updater.putExtras(intent.getExtras());
            }
            updater.putExtra("com.mivorio.dev640835.app641925.extra.AUDIO_CACHE_FILENAME", filename);
            updater.putExtra("com.mivorio.dev640835.app641925.extra.KEY", fromUri);
            updater.putExtra("com.mivorio.dev640835.app641925.extra.PATH", fullPath);
            android.support.v4.content.ContextCompat.startForegroundService(service, updater);
        }
    }

    /**
     * Acts only on a name that is not currentFilename and whose map has been loaded. For example,
     * with "a" current and "b" loaded, b's map takes in a's entries, becomes the cache stored
     * under "a", the file "b" is deleted and marked not found, and b's table entry is dropped. A
     * true result makes the caller stamp a change and broadcast LOADED.
     */
    static boolean mergeCache(final AudioCacheService service, final String filename) {
        boolean success = false;
        if (filename != null &&
                filename.length() > 0 &&
                !filename.equals(service.currentFilename)) {
            final AudioCacheMap loadedCache = findCache(filename);
            if (loadedCache != null) {
                if (loadedCache != null) {
                    loadedCache.deleteListener = service.deleteListener;
                    loadedCache.statusListener = service.statusListener;
                    if (loadedCache != service.cache && service.cache != null) {
                        loadedCache.merge(service.cache);
                    }
                    service.cache = loadedCache;
                    // The adopted map is stored under the current name, so a later save or lookup
                    // of currentFilename finds the merged map.
                    AudioCacheService.putCache(service.currentFilename, service.cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache file sits.
                final File file = service.getFileStreamPath(filename);
                final String fullPath = file.getAbsolutePath();
                if (file.exists()) {
                    // The outcome of the delete is not used. The file is marked not found below
                    // either way.
                    final FileDeleteTask deleteTask =
                            new FileDeleteTask(deleted -> {
                                // Nothing to do
                            });
                    deleteTask.execute(fullPath);
                }
                // Once marked, requestMergeAndDelete never asks the loader to merge this name
                // again.
                markNotFound(service, filename);
                // Remove the merged entry from the static map
                if (filename != null &&
                        filename.length() > 0 &&
                        audioCaches != null) {
                    audioCaches.remove(filename);
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * These setters forward to the current map and do nothing once onDestroy has set cache to
     * null.
     */
    @Override
    public final void setProgress(String fromUri, int percent) {
        if (cache != null) {
            cache.setProgress(fromUri, percent);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(fromUri, state);
        }
    }

    @Override
    public final void setItemFlag(String fromUri, boolean value) {
        if (cache != null) {
            cache.setCached(fromUri, value);
        }
    }

    @Override
    public final void setPlaybackPosition(String fromUri, int position) {
        if (cache != null) {
            cache.setPlaybackPosition(fromUri, position);
        }
    }

    /**
     * Shorthand for a download with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean downloadAudio(String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            // Already pending
            return true;
        }
        if (cache != null &&
                fromUri != null &&
                fromUri.length() > 0) {
            if (!overwrite && cache.isCached(fromUri)) {
                // Already in cache--return valid filename
                final String filename = cache.getFilePath(fromUri);
                final File file = new File(filename);
                if (file.exists()) {
                    // Setting READY goes through the status listener, so listeners get a status
                    // change before the ALREADY_IN_CACHE broadcast.
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev640835.app641925.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev640835.app641925.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev640835.app641925.extra.TO_PATH", filename);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Without a connection nothing is queued and the method returns false, so the item
            // keeps its previous status.
            if (ConnectivityChecker.isConnected()) {
                // Store link as queued in cache
                // And queue download operation
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Ensure output directory exists
                final File outputDir = new File(cache.getDirectory());
                outputDir.mkdirs();
                // Get a filename for use in the cache
                final String toFile = cache.createFilename(fromUri);
                cache.setFilename(fromUri, toFile);
                // Ask FileDownloader to download the file
                final Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.mivorio.dev640835.app641925.extra.FROM_URI", fromUri);
                downloader.putExtra("com.mivorio.dev640835.app641925.extra.TO_PATH", cache.getFilePath(fromUri));
                downloader.putExtra("com.mivorio.dev640835.app641925.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.mivorio.dev640835.app641925.extra.AUTOPLAY", autoplay);
                // The receivers compare this name with currentFilename. If the cache file was
                // switched during the download, DOWNLOADED is sent on to the updater for the file
                // named here.
                downloader.putExtra("com.mivorio.dev640835.app641925.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.mivorio.dev640835.app641925.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.mivorio.dev640835.app641925.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Overwrite disabled in the downloader
                downloader.putExtra("com.mivorio.dev640835.app641925.extra.OVERWRITE", false);
                // HTML responses are not accepted
                final ArrayList<String> nonaudioTypes = new ArrayList<>();
                nonaudioTypes.add("text/html");
                downloader.putStringArrayListExtra("com.mivorio.dev640835.app641925.extra.UNACCEPTABLE_MIME_TYPES", nonaudioTypes);
                startService(downloader);
                // The counter and the foreground notification are raised only here, where a
                // download starts.
                final Notification notification =
                        getNotificationBuilder()
                                .setContentText("")
                                .build();
                // Each started download adds exactly one to the counter. startForeground posts the
                // shared notification under the same id that progress updates replace later.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                // Track the download as pending
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void requestMergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean(PREF_FILE_NOT_FOUND + filename, false);
                }
            }
            if (!notfound && !filename.equals(currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev640835.app641925.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev640835.app641925.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (cache != null &&
                fromUri != null &&
                fromUri.length() > 0) {
            final CacheItem.CacheState status = cache.getStatus(fromUri);
            if ( status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                final Intent downloader =
                        new Intent("com.mivorio.dev640835.app641925.FileDownloader.action.CANCEL",
                                null, getApplicationContext(), FileDownloader.class);
                downloader.putExtra("com.mivorio.dev640835.app641925.extra.FROM_URI", fromUri);
                downloader.putExtra("com.mivorio.dev640835.app641925.extra.TIMESTAMP", System.currentTimeMillis());
                downloader.putExtra("com.mivorio.dev640835.app641925.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(downloader);
            }
        }
    }

    /**
     * Requires a map, a non-empty URI, a connection and a cached item, and returns false
     * otherwise. It returns true once deletion is attempted or the entry is cleared, and the file
     * is deleted asynchronously.
     */
    public final boolean deleteAudio(final String fromUri) {
        if (cache != null &&
                fromUri != null &&
                fromUri.length() > 0 &&
                ConnectivityChecker.isConnected() &&
                cache.isCached(fromUri)) {
            final String fullPath = cache.getFilePath(fromUri);
            if (fullPath != null && fullPath.length() > 0) {
                final File file = new File(fullPath);
                if (file.exists()) {
                    final FileDeleteTask deleteTask =
                            new FileDeleteTask(deleted -> {
                                // The callback runs after the delete finishes. The item stays
                                // marked cached when the delete fails.
                                if (deleted) {
                                    cache.setCached(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, fullPath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fullPath));
                                }
                            });
                    deleteTask.execute(fullPath);
                    // Deletion result is broadcast from the callback
                    return true;
                } else {
                    // There was no file to delete
                    // Set status appropriately
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final void setCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    // Cache is already being used
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCache(currentFilename, cache);
                    saveCache(currentFilename);
                } else {
                    // Current cache has an empty filename
                    // Merge it into the selected cache
                    selectCache(filename, true);
                    return;
                }
            }
            selectCache(filename, false);
        }
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean hasCachedFile(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final String getCachePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Each bind returns a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_AUDIO_CACHE,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                    notificationChannel.setShowBadge(false);
                    notificationChannel.enableLights(false);
                    notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if (cache == null ||
                cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        // Downloaded files should be managed
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app641925.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev640835.app641925.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev640835.app641925.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev640835.app641925.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev640835.app641925.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app641925.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev640835.app641925.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev640835.app641925.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app641925.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev640835.app641925.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev640835.app641925.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev640835.app641925.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app641925.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev640835.app641925.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev640835.app641925.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev640835.app641925.AudioCache.action.START")) {
            // Keep running
        } else if (action.equals("com.mivorio.dev640835.app641925.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.FILENAME");
            if ((filename == null ||
                    filename.length() == 0) &&
                    currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev640835.app641925.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged ||
                    hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev640835.app641925.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.FILENAME");
            if ((filename == null ||
                    filename.length() == 0) &&
                    currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev640835.app641925.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev640835.app641925.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev640835.app641925.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev640835.app641925.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev640835.app641925.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev640835.app641925.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.FROM_URI");
            deleteAudio(fromUri);
        }
        // Do not restart after being killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * matchingCache is true when the broadcast names the current cache file. Otherwise a broadcast
     * is handled only when its URI is already an entry of the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.AUDIO_CACHE_FILENAME");
            final boolean matchingCache = filename != null && filename.equals(currentFilename);

            // This also records downloads that were not started through download, so their later
            // completion lowers the counter in the usual way.
            if ("com.mivorio.dev640835.app641925.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        (matchingCache || cache.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    final Intent downloading = new Intent();
                    downloading.setAction("com.mivorio.dev640835.app641925.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.mivorio.dev640835.app641925.extra.FROM_URI", fromUri);
                    downloading.putExtra("com.mivorio.dev640835.app641925.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloading);
                }
            }

            if ("com.mivorio.dev640835.app641925.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Begin FileDownloadReceiver BROADCAST_DOWNLOADED
                // When new file is downloaded, notify registered activities
                final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchingCache || cache.contains(fromUri)) {
                        // Set status appropriately
                        final String toPath = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev640835.app641925.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev640835.app641925.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //Autoplay will not happen then
                                }
                            }
                        }

                        // This must be read before the URI is removed below, because removal would
                        // make isPendingDownload return false.
                        final boolean pending = matchingCache || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast the completion of the download
                        broadcastDownloaded(fromUri, toPath);
                        // With two downloads active, the first DOWNLOADED leaves the count at 1
                        // and the notification stays. The second brings it to 0, saves the map if
                        // it changed, and stopForeground(true) removes the notification.
                        if (pending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The broadcast names another cache file, so the updater records the finished
                    // download there, even when the current map was updated as well.
                    if (!matchingCache) {
                        final String path = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.TO_PATH");
                        startUpdater(AudioCacheService.this, filename, fromUri, path, intent);
                    }
                }
            } // End FileDownloaderReceiver BROADCAST_DOWNLOADED

            // Begin FileDownloaderReceiver BROADCAST_PROGRESS
            if ("com.mivorio.dev640835.app641925.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        (matchingCache || cache.contains(fromUri))) {
                    // Both totals are cast to int for the notification. With totalBytes at 0 and
                    // indeterminate false, the notification shows no progress bar.
                    final long progress = intent.getLongExtra("com.mivorio.dev640835.app641925.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev640835.app641925.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.TO_PATH");
                    String file = "";
                    if (toPath != null) {
                        file = fileNameOf(toPath);
                    }
                    final Notification notificationDownloading =
                            getNotificationBuilder()
                                    .setContentText(file)
                                    .setProgress((int) totalBytes, (int) progress, false)
                                    .build();
                    // Posting under the foreground notification's id replaces that notification
                    // instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notificationDownloading);
                }
            } // End FileDownloadReceiver BROADCAST_PROGRESS

            // Begin FileDownloadReceiver BROADCAST_CANCELLED
            if ("com.mivorio.dev640835.app641925.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        (matchingCache || cache.contains(fromUri))) {
                    // The bookkeeping that follows matches the DOWNLOADED path, but without
                    // marking the item cached.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (matchingCache ||
                            isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } // End FileDownloaderReceiver BROADCAST_CANCELLED

            // Begin FileDownloaderReceiver BROADCAST_ERROR
            if ("com.mivorio.dev640835.app641925.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        (matchingCache || cache.contains(fromUri))) {
                    // When a message is present it is re-broadcast without a FILE extra. Otherwise
                    // the generic error is sent.
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent error = new Intent();
                        error.setAction("com.mivorio.dev640835.app641925.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.mivorio.dev640835.app641925.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(error);
                    } else {
                        broadcastError();
                    }
                    if (matchingCache ||
                            isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } // End FileDownloaderReceiver BROADCAST_ERROR
        }
    }

    /**
     * Each result is acted on only when it is for savingFile. Results for any other file are
     * ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app641925.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.FILENAME");
                if (filename != null &&
                        filename.equals(savingFile)) {
                    // Only a confirmed save stamps lastSavedTime. CANCELLED and ERROR leave it
                    // unchanged, so hasUnsavedChanges stays true.
                    lastSavedTime = System.currentTimeMillis();
                    final Intent saved = new Intent();
                    saved.setAction("com.mivorio.dev640835.app641925.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev640835.app641925.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saved);
                    savingFile = "";
                    if (queuedFilename != null &&
                            queuedFilename.length() > 0) {
                        // A load is queued until the running save ends, then started here.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev640835.app641925.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.FILENAME");
                if (filename != null &&
                        filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFilename != null &&
                            queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev640835.app641925.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.FILENAME");
                if (filename != null &&
                        filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFilename != null &&
                            queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Load results are checked in this order: merge requests first, then the current file, then
     * any other file being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app641925.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev640835.app641925.extra.MERGE_AND_DELETE", false);
                    // A merge load never set loadingFile, so loadingFile is left as it is in this
                    // case.
                    if (mergeAndDelete) {
                        if (mergeCache(AudioCacheService.this, filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // useCurrent is true, so entries added to the placeholder while the load
                        // ran are merged into the loaded map.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev640835.app641925.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.FILENAME");
                if (filename != null &&
                        filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev640835.app641925.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev640835.app641925.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only flagged. For the current file's own load,
                // the placeholder published by selectCache stays in use as the cache.
                if (mergeAndDelete) {
                    // Remember the missing file so no further merge is requested for it
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null &&
                        filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev640835.app641925.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev640835.app641925.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads raise no broadcast.
                if (!mergeAndDelete &&
                        filename != null &&
                        filename.equals(loadingFile)) {
                    // Halt loading for the file because of an error
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * The updater has written a finished download into a cache file other than the current one.
     * From here it is handled much like DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app641925.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.KEY");
                if (fromUri != null &&
                        fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev640835.app641925.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev640835.app641925.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //Autoplay will not happen then
                            }
                        }
                    }
                    // Read before the URI is removed, because removal changes the answer.
                    final boolean pending = isPendingDownload(fromUri);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast the completion of the download
                        broadcastDownloaded(fromUri, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is sent even when the URI was not pending, but the counter is
                        // left unchanged.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev640835.app641925.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Update number of pending downloads properly
                final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.KEY");
                // Only a pending URI releases its slot in the counter. Otherwise nothing happens.
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev640835.app641925.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Update number of pending downloads properly
                final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.KEY");
                // An update that failed frees its slot the same way a cancelled one does, and no
                // error is broadcast.
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
