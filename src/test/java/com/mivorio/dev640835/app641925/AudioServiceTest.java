/*
 * Drives the audio service under Robolectric by starting it with action intents through a
 * ServiceController and by calling the instance taken from its binder, then checks its state and
 * the broadcasts it sends. setUp gives every media source a 1000 ms duration, installs a
 * four-track playlist built from resources, and records the state, position, error and pause
 * broadcasts in the order they arrive. After most commands the main looper is idled so that posted
 * work and local broadcasts land before the assertions. finishTrack instead moves the looper clock
 * on by one track length so that completion runs. The recorded list grows through each test, so
 * checks on the last broadcast depend on the steps before them.
 */
package com.mivorio.dev640835.app641925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven the way the screens drive it: bound for its state, started with the action
 * intents. Every track lasts one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Filled by the receiver registered in setUp, in delivery order. states() and the last-element
     * checks read it, and it is never cleared within a test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo takes a duration and a preparation delay: 1000 ms long with no delay. Every
        // track therefore prepares at once and ends after the 1000 ms that finishTrack idles for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        // The instance is taken back out of the binder that onBind returns, so direct calls such
        // as seekTo and setRepeatMode reach the same object that the started intents drive.
        service = (AudioService) ((AudioCacheBinder<?>) controller.get().onBind(new Intent())).service.get();
        playlist = buildPlaylist();
        // The playlist must be in place before any play intent, because the track index extra
        // picks from it.
        service.setPlaylist(playlist);
        // Only these four actions are recorded, so states() and the emptiness check see nothing
        // else the service may send.
        final IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addAction(AudioService.BROADCAST_PAUSED);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The tests rely on its four items: 0 is morning.wav, 1 is daybreak.wav, 2 is a stream served
     * from localhost and 3 is the live source titled Live Radio.
     */
    private Playlist buildPlaylist() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Audio377397_track_files, R.array.Audio377397_track_titles,
                R.array.Audio377397_track_descriptions, R.array.Audio377397_track_types);
        builder.cacheKey = "Audio377397/playlist_641925_640835_377397";
        builder.ownerClass = Audio377397.class.getName();
        return builder.build();
    }

    /**
     * A negative trackIndex leaves the extra off, which is how pause, stop, next and previous are
     * sent.
     */
    private void send(final String action, final int trackIndex) {
        final Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        // Every call reuses start id 1; the looper idle that follows delivers the service's posted
        // work and broadcasts before send returns.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String currentUri() {
        return service.getCurrentItem().uri;
    }

    /**
     * Keeps only the state-change broadcasts and their state strings, so the sequence reads like
     * [Preparing, Playing, ...].
     */
    private List<String> states() {
        final List<String> states = new ArrayList<>();
        for (final Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    @Test
    public void playPauseResumeStopAnAssetTrack() {
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("daybreak.wav", currentUri());
        assertEquals(1000, service.getDuration());
        assertEquals("Daybreak", service.getNowPlayingText());
        assertFalse(service.isStreaming());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Playing the paused track again resumes it without a second Preparing, as the expected
        // state list at the end shows.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // After stop the service reports no duration (-1) rather than the last track's 1000.
        assertEquals(-1, service.getDuration());
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
    }

    @Test
    public void nextPreviousAndSeek() {
        send(service.getPlayAction(), 0);
        // Starting on track 0, next lands on track 1 (daybreak.wav) and previous returns to
        // morning.wav.
        send(service.getNextAction(), -1);
        assertEquals("daybreak.wav", currentUri());
        send(service.getPreviousAction(), -1);
        assertEquals("morning.wav", currentUri());
        // Previous from the first track with repeat off stays there.
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        // seekTo is called directly instead of through an intent; the idle delivers the position
        // broadcast, which must then be the last one recorded.
        service.seekTo(400);
        idle();
        final Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_POSITION_CHANGED, last.getAction());
        assertEquals(400, last.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
    }

    /**
     * Idling the looper for 1000 ms, the duration set in setUp, lets the player reach the end of
     * the track so that the service's completion handling runs.
     */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        send(service.getPlayAction(), 1);
        // The repeat mode is set after play starts and takes effect at completion: ONE_TRACK keeps
        // index 1 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // The last track: with all tracks repeating the first follows, with repeat off it stops.
        send(service.getPlayAction(), 3);
        // Track 3 is started again before each case, because the previous completion has moved or
        // stopped playback.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals("morning.wav", currentUri());
        send(service.getPlayAction(), 3);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffledPlaylistAdvancesInItsPlayOrder() {
        // The modes are set on the playlist itself, and shuffle() fixes the order before the
        // service starts on index 0.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        final List<Integer> played = new ArrayList<>();
        send(service.getPlayAction(), 0);
        for (int i = 0; i < 4; i++) {
            // The index is recorded before each completion, so played starts with index 0 and
            // holds the four tracks in the order they were played.
            played.add(playlist.getCurrentIndex());
            finishTrack();
        }
        // The service went through the playlist's own shuffled order.
        final List<Integer> order = new ArrayList<>();
        // Starting again from index 0, as the play command did, manual advances must give the same
        // sequence that the completions produced.
        playlist.setCurrentIndex(0);
        for (int i = 0; i < 4; i++) {
            order.add(playlist.getCurrentIndex());
            playlist.advance(Playlist.TrackAdvance.MANUAL);
        }
        assertEquals(order, played);
        // Four distinct indices means each of the four tracks played exactly once.
        assertEquals(4, new java.util.HashSet<>(played).size());
    }

    @Test
    public void pauseIfPlayingThenPlayIfPaused() {
        // With nothing playing, the conditional pause does nothing and sends none of the recorded
        // broadcasts.
        send("com.mivorio.dev640835.app641925.audio.action.PAUSE_IF_PLAYING", -1);
        assertTrue(broadcasts.isEmpty());

        send(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        send("com.mivorio.dev640835.app641925.audio.action.PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        final Intent paused = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_PAUSED, paused.getAction());
        // The pause broadcast carries the item that was paused; only that item can resume it
        // below.
        final AudioItem item = paused.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);

        // Another item is not resumed; the paused one is.
        final Intent other = new Intent("com.mivorio.dev640835.app641925.audio.action.PLAY_IF_PAUSED", null, app, AudioService.class);
        other.putExtra(AudioService.EXTRA_AUDIO_ITEM, playlist.getItem(0));
        // These two commands are not followed by an idle; the assertions read the state straight
        // after startCommand, and each uses a new start id.
        controller.withIntent(other).startCommand(0, 2);
        assertTrue(service.isPaused());
        final Intent resume = new Intent("com.mivorio.dev640835.app641925.audio.action.PLAY_IF_PAUSED", null, app, AudioService.class);
        resume.putExtra(AudioService.EXTRA_AUDIO_ITEM, item);
        controller.withIntent(resume).startCommand(0, 3);
        assertTrue(service.isPlaying());
        assertEquals("http://localhost:8377/audio/evening.wav", currentUri());
    }

    @Test
    public void downloadAndPlayIntentLoadsThePlaylistThenPlays() throws IOException {
        new Playlist.PlaylistLoader(playlist).save(app, "Audio377397_playlist.json");
        // Without a playlist the service cannot resolve track index 2 on its own, so it has to go
        // through the load intent.
        service.setPlaylist(null);

        // The PLAY intent the screen hands the cache service for download-and-play (context menu 11).
        final Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
                Audio377397_PlaylistManager.createLoadIntent(app, "Audio377397_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // Still stopped: instead of playing, the service has fired the pending intent, which the
        // shadow records as a started service.
        assertTrue(service.isStopped());

        final Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio377397_PlaylistManager.ACTION_LOAD, load.getAction());
        // The manager is built and its handler called on the test thread; after the idle the
        // service plays track 2 of the loaded playlist with the same id.
        Robolectric.buildService(Audio377397_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();
        assertTrue(service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("http://localhost:8377/audio/evening.wav", currentUri());
    }

    @Test
    public void unreadableTrackReportsAnErrorAndStops() {
        // The shadow player throws on the live track's source, so preparing track 3 fails. The
        // service stops, and its last broadcast is an error naming the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8377/live"), new IOException("refused"));
        send(service.getPlayAction(), 3);
        assertTrue(service.isStopped());
        final Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        assertEquals("Unable to play Live Radio", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }
}
