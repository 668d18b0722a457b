package com.mivorio.dev640835.app641925;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track URI. Downloaded files live in one directory
 * under external storage, each under the name recorded in its entry. A state change is reported to
 * statusListener; a file dropped by merge is deleted and the result reported to deleteListener.
 * The map is written to and read from a private file by AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater through Java serialisation; the listeners are not written.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Shared placeholder for "no map"; AudioCacheService never attaches listeners to it.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    private static final String CACHE_DIRECTORY = "Android/data/com.mivorio.dev640835.app641925/files/audio_cache";

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String fullPath, boolean deleted);
    }

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    transient DeleteListener deleteListener;
    transient StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map written by writeTo from the app's private file filename.
     */
    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        try (FileInputStream in = context.openFileInput(filename);
             ObjectInputStream objects = new ObjectInputStream(in)) {
            return (AudioCacheMap) objects.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes this map to the app's private file filename, replacing it.
     */
    void writeTo(Context context, String filename) throws IOException {
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
             ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(this);
        }
    }

    /**
     * Returns the entry for fromUri, creating it when absent.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Copies every entry of other into this map; other's entry wins. A kept file of this map that
     * the winning entry no longer names is deleted in the background.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String fromUri = entry.getKey();
            final CacheItem replaced = items.put(fromUri, entry.getValue());
            if (replaced != null &&
                    replaced.keep &&
                    replaced.localFileName.length() > 0 &&
                    !replaced.localFileName.equals(entry.getValue().localFileName)) {
                final String fullPath = new File(getDirectory(), replaced.localFileName).getAbsolutePath();
                new FileDeleteTask(deleted -> {
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(fromUri, fullPath, deleted);
                    }
                }).execute(fullPath);
            }
        }
    }

    public void setProgress(String fromUri, int percent) {
        itemFor(fromUri).progress = percent;
    }

    public void setStatus(String fromUri, CacheItem.CacheState state) {
        final CacheItem item = itemFor(fromUri);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, state);
            }
        }
    }

    public void setCached(String fromUri, boolean cached) {
        itemFor(fromUri).keep = cached;
    }

    public void setPlaybackPosition(String fromUri, int position) {
        itemFor(fromUri).playbackPosition = position;
    }

    public boolean isCached(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null && item.keep;
    }

    /**
     * The full path of the entry's file, or "" when the entry has no file name.
     */
    public String getFilePath(String fromUri) {
        final CacheItem item = items.get(fromUri);
        if (item == null || item.localFileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.localFileName).getAbsolutePath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_DIRECTORY).getAbsolutePath();
    }

    /**
     * A file name for fromUri: its last path segment behind the hex hash of the whole URI, so two
     * URIs ending in the same name get different files.
     */
    public String createFilename(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        return Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }

    public void setFilename(String fromUri, String name) {
        itemFor(fromUri).localFileName = name;
    }

    /**
     * NONE for a URI without an entry.
     */
    public CacheItem.CacheState getStatus(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * CacheItem.empty() for a URI without an entry.
     */
    public CacheItem getItem(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }
}
