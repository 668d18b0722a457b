/*
 * Checks the track info dialog that each screen opens from a row's context menu, and
 * ShoutcastInfo's parsing of a status line. setUp collects every AsyncTask's background work in a
 * list instead of running it, starts the media server, and registers the audio and cache services'
 * binders for the screens' binds. settle() runs that work one item at a time, draining the main
 * looper after each, so a test can inspect or cancel the progress dialog before the task runs.
 * open() also answers the playlist manager's requests on the test thread. Dialog fields are read
 * from ShadowDialog's latest dialog, and a hidden field reads as null.
 */
package com.mivorio.dev640835.app641925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Track info from each screen's row context menu: file and asset tracks, the live stream's
 * Shoutcast figures from the media server stand-in's 7.html, a failing stream, cancelling the
 * progress dialog, recreation; and the rules of the status line.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected dialog texts are joined with the platform separator.
     */
    private static final String NL = System.lineSeparator();

    /** Background work of the info tasks, run by settle() so a test can act before it runs. */
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Built when the test instance is made; setUp creates both services and tearDown destroys
     * them.
     */
    private final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class);
    private final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class);

    /** The track data names the media server on port 8377; another run on this machine may hold it a while. */
    private static void startServer() throws Exception {
        // The server is tried 121 times, with a 1 s sleep after each of the first 120 failures;
        // the last BindException is rethrown.
        for (int tries = 120; ; tries--) {
            try {
                MediaServer.start(8377);
                return;
            } catch (final BindException e) {
                if (tries == 0) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Every AsyncTask's background work is appended here and runs only when settle() takes it.
        ShadowPausedAsyncTask.overrideExecutor(this.background::add);
        startServer();
        final Application app = RuntimeEnvironment.getApplication();
        // The screen's bind with this intent gets the created AudioService's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev640835.app641925.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), this.audio.create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), this.cache.create().get().onBind(null));
    }

    @After
    public void tearDown() {
        // Their receivers stay in LocalBroadcastManager, which outlives the test, until destroyed.
        this.audio.destroy();
        // The server is stopped last, after the services are destroyed.
        this.cache.destroy();
        MediaServer.stop();
    }

    /**
     * Work is taken first in, first out; work that queues more tasks keeps the loop going until
     * the list is empty.
     */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!this.background.isEmpty()) {
            this.background.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens a screen; Audio377399's playlist comes from its manager, so its requests are run. */
    private <T extends Activity> ActivityController<T> open(final Class<T> screen) {
        // setup() runs the screen's lifecycle; settle() then runs its first tasks before the
        // started intents are read.
        final ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        this.settle();
        Intent request;
        while ((request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Each manager request gets its own service instance, built with that intent and
            // destroyed after handling; intents for other services are taken from the queue and
            // dropped.
            if (request.getComponent().getClassName().equals(Audio377399_PlaylistManager.class.getName())) {
                final ServiceController<Audio377399_PlaylistManager> manager = Robolectric.buildService(Audio377399_PlaylistManager.class, request).create();
                manager.get().onHandleIntent(request);
                manager.destroy();
                this.settle();
            }
        }
        return controller;
    }

    /** Long-presses the row with this title and picks "Track info" from its context menu. */
    private void trackInfo(final Activity screen, final String title) {
        // Finds the row by title with a linear search; the title must be in the playlist.
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        final PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        int position = 0;
        while (!title.equals(adapter.getItem(position).title)) {
            position++;
        }
        // Scrolling and idling lays out the row, so it has a view holder to long-press.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        // Item 0 of the context menu is "Track info".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** The text of a field of the latest dialog, null when hidden. */
    private static String shown(final int id) {
        // Returns the text only when the field is VISIBLE, so a test can assert a section is
        // absent with assertNull.
        final TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * The bitrate line follows from 8000 bytes/s: 8000 times 8 bits is 64000 bits/s, which is 64
     * kbps.
     */
    private static String liveFigures() {
        // The stand-in's fresh state: no listeners, online, max 32, nightfall.wav at 8000 bytes/s.
        return "Stream is online" + NL + "Listeners: 0 (0 unique)" + NL + "Peak listeners: 0" + NL
                + "Max listeners: 32" + NL + "Bitrate: 64 kbps";
    }

    /**
     * Non-live tracks show a title and description, and the Shoutcast section stays hidden.
     */
    @Test
    public void audio377397AssetAndFileTracksShowTitleAndDescription() {
        final Audio377397 screen = this.open(Audio377397.class).get();
        this.trackInfo(screen, "Morning");
        this.settle();
        assertEquals("Morning", shown(R.id.title_text));
        assertEquals("A short tone in A.", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));

        // The dialog is dismissed so the next long press opens a new one.
        ShadowDialog.getLatestDialog().dismiss();
        this.trackInfo(screen, "Evening");
        this.settle();
        assertEquals("Evening", shown(R.id.title_text));
        assertEquals("A short tone in E, downloaded from the media server.", shown(R.id.description_text));
    }

    @Test
    public void audio377399AssetAndPodcastTracksShowTitleAndDescription() {
        final Audio377399 screen = this.open(Audio377399.class).get();
        this.trackInfo(screen, "Welcome");
        this.settle();
        assertEquals("Welcome", shown(R.id.title_text));
        assertEquals("A short tone in D.", shown(R.id.description_text));

        ShadowDialog.getLatestDialog().dismiss();
        this.trackInfo(screen, "Evening");
        this.settle();
        assertEquals("Evening", shown(R.id.title_text));
        assertEquals("A short tone in E.", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    /**
     * For the live stream the title field shows the stream name, a blank line, then the current
     * song from the status page.
     */
    @Test
    public void audio377397LiveStreamShowsTheStatusPageFigures() {
        final Audio377397 screen = this.open(Audio377397.class).get();
        this.trackInfo(screen, "Live Radio");
        this.settle();
        assertEquals("Live Radio" + NL + NL + "Nightfall", shown(R.id.title_text));
        assertEquals(liveFigures(), shown(R.id.shoutcast_text));
    }

    @Test
    public void audio377399LiveStreamShowsTheStatusPageFigures() {
        final Audio377399 screen = this.open(Audio377399.class).get();
        this.trackInfo(screen, "Live Radio");
        this.settle();
        assertEquals("Live Radio" + NL + NL + "Nightfall", shown(R.id.title_text));
        assertEquals(liveFigures(), shown(R.id.shoutcast_text));
    }

    @Test
    public void failingStreamClosesTheProgressAndIsNotFetchedAgain() throws Exception {
        // Both screens go through the same steps; startServer() in the loop brings the server back
        // for the next pass and for tearDown.
        for (final Class<? extends Activity> type : Arrays.asList(Audio377397.class, Audio377399.class)) {
            final Activity screen = this.open(type).get();
            // With the server down, the task's fetch fails and the progress dialog is dismissed
            // without a new dialog opening.
            MediaServer.stop();
            this.trackInfo(screen, "Live Radio");
            final Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            this.settle();
            assertFalse(progress.isShowing());
            assertSame(progress, ShadowDialog.getLatestDialog());

            startServer();
            this.trackInfo(screen, "Live Radio");
            // No new background work is queued when info is asked again after the failed fetch, so
            // the stream is not fetched a second time.
            assertTrue(this.background.isEmpty());
            this.settle();
            assertEquals("Live Radio", shown(R.id.title_text));
            // The dialog then shows only the title, with no Shoutcast figures.
            assertNull(shown(R.id.shoutcast_text));
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void unreadableTrackClosesTheProgress() {
        // Reading metadata from this source throws, so for either screen the progress dialog
        // closes without a new dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8377/audio/evening.wav",
                new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        for (final Class<? extends Activity> type : Arrays.asList(Audio377397.class, Audio377399.class)) {
            this.trackInfo(this.open(type).get(), "Evening");
            final Dialog progress = ShadowDialog.getLatestDialog();
            this.settle();
            assertFalse(progress.isShowing());
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        final Audio377399 screen = this.open(Audio377399.class).get();
        this.trackInfo(screen, "Live Radio");
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The task is read before cancelling, because the screen may drop its reference once the
        // task is cancelled.
        final AsyncTask<?, ?, ?> task = screen.infoTask;
        progress.cancel();
        this.settle();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /**
     * After recreate the latest dialog is a new instance, which must be showing with the same
     * track's title and description.
     */
    @Test
    public void trackInfoDialogComesBackAfterRecreation() {
        final ActivityController<Audio377397> controller = this.open(Audio377397.class);
        this.trackInfo(controller.get(), "Daybreak");
        this.settle();
        final Dialog before = ShadowDialog.getLatestDialog();
        controller.recreate();
        this.settle();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Daybreak", shown(R.id.title_text));
        assertEquals("A short tone in C.", shown(R.id.description_text));
    }

    /**
     * Recreation happens while the progress dialog is up and the task is still queued; the new
     * screen still shows the finished info.
     */
    @Test
    public void assetTrackInfoInProgressSurvivesRecreationBeforeThePlaylistLoads() {
        final ActivityController<Audio377399> controller = this.open(Audio377399.class);
        this.trackInfo(controller.get(), "Welcome");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The new screen asks its manager for the playlist again; the restored dialog comes first.
        controller.recreate();
        this.settle();
        assertEquals("Welcome", shown(R.id.title_text));
        assertEquals("A short tone in D.", shown(R.id.description_text));
    }

    /**
     * Parsing expects at least seven comma-separated fields inside body: current, status, peak,
     * max, unique, bitrate, then the song, which keeps any further commas; fewer fields or a
     * non-number give null.
     */
    @Test
    public void statusLineKeepsCommasInTheSongAndRejectsOtherText() {
        final ShoutcastInfo info = ShoutcastInfo.create("<html><body>3,1,7,32,2,128,Band, The - Song</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band, The - Song", info.getCurrentSong());
        assertNull(ShoutcastInfo.create("<html><body>3,1,7,32</body></html>"));
        assertNull(ShoutcastInfo.create("<html><body>3,1,seven,32,2,128,Song</body></html>"));
    }
}
