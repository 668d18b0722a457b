/*
 * Loads, expands and saves a playlist on the service's single worker thread. Each step's
 * PlaylistStatus is recorded in a private SharedPreferences file, and the outcome is reported with
 * local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE requests; CANCEL is acted on
 * earlier, in onStartCommand, so it can reach a load or expansion that is already running. The
 * static currentPlaylist carries a loaded playlist into later expand and save requests, and each
 * successful load or expansion replaces it. Static helpers read the persisted status, so callers
 * can query progress without a service instance.
 */
package com.mivorio.dev640835.app641925;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377399_PlaylistManager extends IntentService {
    /**
     * Request actions that select a branch in onHandleIntent; CANCEL is intercepted in
     * onStartCommand before it is queued.
     */
    private static final String LOAD_ACTION =
            "com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION =
            "com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION =
            "com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION =
            "com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.action.CANCEL";
    /**
     * Result actions sent only through the LocalBroadcastManager, each with CATEGORY_DEFAULT
     * added.
     */
    private static final String PLAYLIST_LOADED_BROADCAST =
            "com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST =
            "com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            "com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            "com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_BROADCAST =
            "com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS carries the name of
     * a PlaylistStatus constant.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev640835.app641925.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev640835.app641925.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev640835.app641925.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev640835.app641925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev640835.app641925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev640835.app641925.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev640835.app641925.PlaylistManager.extra.STATUS";
    /**
     * createLoadIntent sets this to 0, which turns the age check off; a load intent without this
     * extra gets a default of one day (86400000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev640835.app641925.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev640835.app641925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key in the preferences file under which updateStatus stores the status name and readStatus
     * reads it.
     */
    private static final String STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Last status written by updateStatus; broadcastError and the NOT_LOADED broadcast read it to
     * report the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a CANCEL reaches this instance, any later load or expand it
     * handles is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so a playlist loaded by one service instance is still present for expand or save
     * requests handled by a later instance.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio377399_PlaylistManager() {
        super("Audio377399_PlaylistManager");
    }

    /**
     * With a max age of 0, loadPlaylist accepts the stored playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio377399_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null on every failure and records the reason in status. Only the success path sets
     * FRESH and hands the playlist to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;
        PlaylistStatus status = null;
        try {
            // Taken before the load, so the time the load itself takes is not counted in the
            // playlist's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled load returns without changing the status; a failed one records
            // ERROR_LOADING for the caller's NOT_LOADED broadcast.
            if (playlistLoader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;
            // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give age
            // 90000000 > 86400000, so the result is STALE and null. A negative age, from a
            // timestamp later than now, is also treated as stale.
            long age = now - playlistLoader.timestamp;
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                updateStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = playlistLoader.createPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        updateStatus(status);
        return null;
    }

    /**
     * Returns UNKNOWN if no status has been written yet. Stored values come from updateStatus as
     * constant names, so valueOf can map them back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        // The file name is the prefix without its trailing dot and must match the name used in
        // updateStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getPrefix().substring(0,getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            returnStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return returnStatus;
    }

    public static String getPrefix() {
        return "com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.";
    }

    /**
     * Lets callers set the playlist that EXPAND and SAVE act on without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING. The
     * error broadcast carries the filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field and the preferences file together. commit() writes synchronously
     * on the calling thread, so static readers in the same process see the new value.
     */
    private void updateStatus(PlaylistStatus stat) {
        status = stat;
        SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0,getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATUS, stat.name());
                edit.commit();
            }
        }
    }

    /**
     * Reports the current status field, so every caller sets the status with updateStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers check only the single stored status, which reflects the most recent step; for
     * example, after a failed load it is ERROR_LOADING, so isLoadingOrExpanding returns false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every branch of onHandleIntent may
        // broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left unmarked; otherwise a pending or running
        // loader or expander is cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            // LOADING is written before the filename is checked, so readers see LOADING for the
            // whole load.
            updateStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist that finished loading
                // just as CANCEL arrived is reported as cancelled and is not made current.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status here comes from loadPlaylist: NOT_FOUND, STALE or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // A missing or empty filename fails at once without touching the loader.
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (EXPAND_ACTION.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist was last loaded, expanded or set; with none, it
            // reports ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                String playlistId = playlist.id;
                Playlist expanded = null;
                // Resource ids of four string arrays (files, titles, descriptions, track types)
                // that are passed together to addTracks.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set to true and a filename that is not empty. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes its id, name and metadata from the current playlist,
                        // so the expanded playlist keeps the same id and only gains tracks.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] tracks = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.album = playlist.album;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.artist = playlist.artist;
                            playlistExpander.genre = playlist.genre;
                            expanded = playlistExpander.addTracks(tracks, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // An expander cancelled from onStartCommand during addTracks or build is reported
                // as cancelled, even if it returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expanded != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast is sent and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same handler call after the EXPANDED broadcast, so
                        // receivers get EXPANDED first and then SAVED or an error.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
        } else if (SAVE_ACTION.equals(action)) {
            // savePlaylist sets SAVING again itself; it writes currentPlaylist to the filename
            // given in the intent.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (CANCEL_ACTION.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread before the intent is queued. This is what lets CANCEL set the flag
     * and cancel the active loader or expander while the worker thread is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed on, so it is queued and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
