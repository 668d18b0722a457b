package com.mivorio.dev640835.app641925;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind to it (the binder is an
 * AudioCacheBinder holding this service), hand it their playlist and drive it with the action
 * intents below; it reports back with local broadcasts. Asset tracks are opened from the
 * playlist's asset folder, all others by their uri. At a track's end it goes on by the
 * playlist's repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = "AudioService";

    private static final String ACTION_PREFIX = "com.mivorio.dev640835.app641925.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PAUSE_IF_PLAYING = ACTION_PREFIX + "PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = ACTION_PREFIX + "PLAY_IF_PAUSED";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev640835.app641925.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /** Sent after PAUSE_IF_PLAYING paused a track, with the paused item under EXTRA_AUDIO_ITEM. */
    static final String BROADCAST_PAUSED = BROADCAST_PREFIX + "PAUSED";

    private static final String EXTRA_PREFIX = "com.mivorio.dev640835.app641925.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_AUDIO_ITEM = EXTRA_PREFIX + "AUDIO_ITEM";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /** Playback states, sent by name in the STATE_CHANGED broadcast. */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /** The running service, which the playlist managers' static hooks reach. */
    private static volatile AudioService instance;

    /** Which of the app's playlists the service plays; the screens only ever set 0. */
    public int playlistIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean prepared;
    /** True while a PLAY waits for its playlist to be loaded; cleared by setAutoPlay(false). */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrack;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by a playlist manager (on its worker thread) with the playlist it loaded. If a PLAY
     * is waiting for a playlist with that id, the service takes it and plays the waiting track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(playlist);
                }
            });
        }
    }

    /**
     * Called by a playlist manager with the playlist as it was before it was expanded. Playback
     * goes on with that playlist object: the screen that asked for the expansion hands the
     * expanded copy over with setPlaylist, carrying the current track across.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Log.d(TAG, "playlist expanded: " + playlist.name);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new AudioCacheBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the playlist held: have it loaded, and play once the manager hands it over.
                loadAndPlay(playlistId, index, intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else if (playbackState == PlaybackState.Paused && playlist != null
                    && index == playlist.getCurrentIndex() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.TrackAdvance.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            if (pause()) {
                final Intent broadcast = new Intent(BROADCAST_PAUSED);
                broadcast.putExtra(EXTRA_AUDIO_ITEM, currentItem);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (playbackState == PlaybackState.Paused && AudioItem.areSame(currentItem, item)) {
                resume();
            }
        }
        // ACTION_START only binds: nothing to do here.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With false, a PLAY still waiting for its playlist to load is dropped: the screen has taken
     * over.
     */
    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** The position in milliseconds, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Seeks the prepared track; POSITION_CHANGED follows once the seek is done. */
    public void seekTo(final int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when the current track comes over the network rather than from the assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** The current track's title (its uri when it has none), or "" with no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A track ended: a single repeated track plays again; otherwise the playlist moves on in its
     * play order (back to the first track only when all tracks repeat), or playback stops.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        if (playlist == null) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (playlist.advance(Playlist.TrackAdvance.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
        final String text = getNowPlayingText();
        stop();
        broadcastError(getString(R.string.error_unable_to_play, text));
        return true;
    }

    @Override
    public void onSeekComplete(final MediaPlayer mp) {
        final Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
        broadcast.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Starts preparing the playlist's track at index; it plays once prepared.
     */
    private void play(final int index) {
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            broadcastError(getString(playlist == null ? R.string.error_no_playlist : R.string.error_invalid_parameters));
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot open " + item.uri, e);
            stop();
            broadcastError(getString(R.string.error_unable_to_play, getNowPlayingText()));
            return;
        }
        final Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        final Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textChanged);
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /** Pauses a playing track; returns whether it did. */
    private boolean pause() {
        if (playbackState != PlaybackState.Playing) {
            return false;
        }
        player.pause();
        setState(PlaybackState.Paused);
        return true;
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Remembers the track and sends the load intent the PLAY carried; the manager then calls
     * onPlaylistLoaded.
     */
    private void loadAndPlay(final String playlistId, final int index, final PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrack = index;
        autoPlay = true;
        try {
            if (loadIntent != null) {
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            autoPlay = false;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void playLoadedPlaylist(final Playlist loaded) {
        if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrack);
        }
    }

    private void setState(final PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        final Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, state.name());
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String message) {
        final Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }
}
