/*
 * Runs one set of Robolectric tests against two player screens, each given with the titles of its
 * first two playlist rows and whether its menu has a refresh item. setUp starts the media server
 * on port 8377, retrying while the port is held, and gives every media source a length of 125000
 * ms. It then creates the audio, cache and playlist-manager services and registers the binders of
 * the first two, so the screen binds to the same instances the assertions read. Each test opens a
 * screen, acts through its views or options menu, and calls run() after every action so queued
 * main-thread work and started service intents are handled before it asserts. tearDown destroys
 * the screen, then every created service, then stops the server.
 */
package com.mivorio.dev640835.app641925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import mediaserver.MediaServer;

/**
 * Both player screens run as a user runs them: the screen binds AudioService and AudioCacheService
 * (the binders of services built here), and every service intent it starts is handed to the service
 * it names. MediaPlayer gets media info for every source (the host's part): 2:05 long.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Action of the AudioService intent whose bind setUp answers with the service's binder.
     */
    private static final String START = "com.mivorio.dev640835.app641925.audio.action.START";

    /**
     * The name pattern "{0}" labels each run with the first element of its row, so a failure names
     * the screen it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is passed to the constructor in order: display name, screen class, title of row
        // 0, title of row 1, and whether the screen offers refresh.
        return Arrays.asList(new Object[][] {
                {"Audio377397", Audio377397.class, "Morning", "Daybreak", false},
                {"Audio377399", Audio377399.class, "Welcome", "Evening", true}});
    }

    /**
     * Activity class that open() builds for this run.
     */
    private final Class<? extends MivorioActivity> screenClass;
    /**
     * Expected title of playlist row 0; also the track title after prev returns to the first
     * track.
     */
    private final String first;
    private final String second;
    /**
     * When false, refreshReloadsAnExpandablePlaylist only checks that the menu has no refresh
     * item.
     */
    private final boolean expandable;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in setUp and bound to the screen; tests read playback state and repeat and shuffle
     * modes from it directly.
     */
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Never bound; run() hands it each intent started for it and calls onHandleIntent on the test
     * thread.
     */
    private Audio377399_PlaylistManager manager;
    /**
     * Every controller from service() is kept here so tearDown can destroy it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Stays null until open(); tearDown checks for that before tearing the screen down.
     */
    private ActivityController<? extends MivorioActivity> controller;
    /**
     * Reassigned after recreate, because the controller then holds a new activity instance.
     */
    private MivorioActivity screen;

    /**
     * The name argument is not stored; it only feeds the runner's display name.
     */
    public ScreensTest(final String name, final Class<? extends MivorioActivity> screenClass, final String first,
            final String second, final boolean expandable) {
        this.screenClass = screenClass;
        this.first = first;
        this.second = second;
        this.expandable = expandable;
    }

    /** The track data names the media server on port 8377; another test run may hold it a while. */
    @Before
    public void setUp() throws Exception {
        // The server is tried 181 times in all, with a 1 s sleep after each of the first 180
        // failures, about three minutes; the BindException from the last try is rethrown.
        for (int tries = 180; ; tries--) {
            try {
                MediaServer.start(8377);
                break;
            } catch (final BindException e) {
                if (tries == 0) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        // Every data source reports a duration of 125000 ms with no preparation delay, which the
        // screens show as 2:05 (125 s is 2 min 5 s).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        // The services exist before any screen opens, so the binders registered below are ready
        // for the screen's first bind.
        this.audio = this.service(AudioService.class);
        this.cache = this.service(AudioCacheService.class);
        this.manager = this.service(Audio377399_PlaylistManager.class);
        // A bind with an intent equal to this one gets the created service's binder, so the screen
        // and the test share one AudioService.
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(START, null, this.app, AudioService.class),
                new ComponentName(this.app, AudioService.class), this.audio.onBind(null));
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(this.app, AudioCacheService.class),
                new ComponentName(this.app, AudioCacheService.class), this.cache.onBind(null));
    }

    /**
     * Takes the service through onCreate and records its controller so tearDown can destroy it.
     */
    private <T extends Service> T service(final Class<T> serviceClass) {
        final ServiceController<T> service = Robolectric.buildService(serviceClass).create();
        this.services.add(service);
        return service.get();
    }

    /** Closes the screen and the services, so none of them hears the next test's broadcasts. */
    @After
    public void tearDown() {
        if (this.controller != null) {
            // The screen is taken down before the services it is bound to.
            this.controller.pause().stop().destroy();
        }
        for (final ServiceController<?> service : this.services) {
            service.destroy();
        }
        // Frees port 8377 for the next test's setUp.
        MediaServer.stop();
    }

    /** Opens the screen and lets it settle. */
    private void open() {
        this.controller = Robolectric.buildActivity(this.screenClass).setup();
        this.screen = this.controller.get();
        this.run();
    }

    /** Runs what is queued on the main thread and hands each started service intent to its service. */
    private void run() {
        // Loops until no started service is left: each pass drains the main looper and takes at
        // most one started intent.
        Intent next;
        do {
            // Delivering an intent can post more main-thread work or start more services, so the
            // looper is idled again at the top of every pass.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(this.app).getNextStartedService();
            // Intents for any other service, such as the cache service, are taken from the queue
            // and dropped; each delivered command uses start id 1.
            if (next != null && next.getComponent().getClassName().equals(AudioService.class.getName())) {
                this.audio.onStartCommand(next, 0, 1);
            } else if (next != null && next.getComponent().getClassName().equals(Audio377399_PlaylistManager.class.getName())) {
                this.manager.onHandleIntent(next);
            }
        } while (next != null);
    }

    /**
     * Only works for rows that are laid out; the tests use the top two positions, which always
     * are.
     */
    private View row(final int position) {
        final RecyclerView list = (RecyclerView) this.screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Searches from the given view, so a row or a dialog's window can be read as well as the
     * screen.
     */
    private String text(final View view, final int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(final int id) {
        return this.text(this.screen.getWindow().getDecorView(), id);
    }

    /**
     * Checks only the view's own visibility, not whether its parents are shown.
     */
    private boolean shown(final int id) {
        return this.screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * run() follows the click so the resulting service command and the screen's update are done
     * before the caller asserts.
     */
    private void click(final int id) {
        this.screen.findViewById(id).performClick();
        this.run();
    }

    /** The options menu as the action bar holds it, prepared as when the user opens it. */
    private Menu menu() {
        // Invalidating and then idling makes the screen prepare the menu again, so the check marks
        // reflect the current service modes.
        this.screen.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) this.screen.findViewById(R.id.action_bar)).getMenu();
    }

    private void choose(final int id) {
        this.menu().performIdentifierAction(id, 0);
        this.run();
    }

    /**
     * Consumes the next started activity, so each call reads a different started intent.
     */
    private String sharedText() {
        return shadowOf(this.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so it can be compared
     * with R.drawable ids.
     */
    private int drawableOf(final int id) {
        return shadowOf(((ImageView) this.screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Before any track is chosen, the list holds the four tracks and the controls show "No track"
     * with play visible.
     */
    @Test
    public void opensListingItsPlaylist() {
        this.open();
        assertEquals(4, ((RecyclerView) this.screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(this.first, this.text(this.row(0), R.id.title));
        assertEquals(this.second, this.text(this.row(1), R.id.title));
        assertEquals("No track", this.text(R.id.track_title));
        assertTrue(this.shown(R.id.play));
    }

    /**
     * Row 1 holds the second title; the times come from the 125000 ms media length, starting at
     * 0:00 of 2:05.
     */
    @Test
    public void tappingARowPlaysItAndTheControlsShowIt() {
        this.open();
        this.row(1).performClick();
        this.run();
        assertTrue(this.audio.isPlaying());
        assertEquals(this.second, this.text(R.id.track_title));
        assertEquals("0:00", this.text(R.id.time_current));
        assertEquals("2:05", this.text(R.id.time_total));
        assertTrue(this.shown(R.id.pause));
        assertFalse(this.shown(R.id.play));
        assertTrue(this.row(1).isActivated());
    }

    /**
     * Pause, play, next and prev are checked in turn, each against the service's state or the
     * track title.
     */
    @Test
    public void controlsDriveThePlayer() {
        this.open();
        this.row(0).performClick();
        this.run();
        this.click(R.id.pause);
        assertTrue(this.audio.isPaused());
        assertTrue(this.shown(R.id.play));
        this.click(R.id.play);
        assertTrue(this.audio.isPlaying());
        this.click(R.id.next);
        assertEquals(this.second, this.text(R.id.track_title));
        this.click(R.id.prev);
        assertEquals(this.first, this.text(R.id.track_title));

        // The listener is called with fromUser true, as if the user dragged the bar to 61000 ms,
        // which is 61 s and shows as 1:01.
        final SeekBar seekBar = (SeekBar) this.screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        this.run();
        assertEquals(61, this.audio.getCurrentPosition() / 1000);
        assertEquals("1:01", this.text(R.id.time_current));

        // After stop the title field is empty, not "No track" as on a fresh screen.
        this.choose(R.id.stop);
        assertTrue(this.audio.isStopped());
        assertTrue(this.shown(R.id.play));
        assertEquals("", this.text(R.id.track_title));
    }

    /**
     * Each repeat click moves one step: off, then one track, then all; shuffle toggles. The modes
     * live in AudioService, which outlives the screen.
     */
    @Test
    public void shuffleAndRepeatIndicatorsCycleAndSurviveARestart() {
        this.open();
        this.row(0).performClick();
        this.run();
        this.click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, this.drawableOf(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.audio.getRepeatMode());
        this.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, this.drawableOf(R.id.indicator_repeat));
        this.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.audio.getShuffleMode());

        // The first screen is destroyed and run() delivers anything it starts on the way out;
        // open() then replaces the controller, so tearDown only destroys the second screen.
        this.controller.pause().stop().destroy();
        this.run();
        this.open();
        assertTrue(this.menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(this.menu().findItem(R.id.shuffle_mode_on).isChecked());
        // From repeat-all the next click wraps round to off, and shuffle toggles back to off.
        this.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        this.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    /**
     * On a fresh screen both the repeat-off and shuffle-off items are checked.
     */
    @Test
    public void optionsMenuSharesGoesToCurrentAndSetsModes() {
        this.open();
        assertTrue(this.menu().findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(this.menu().findItem(R.id.shuffle_mode_off).isChecked());
        this.row(0).performClick();
        this.run();
        // The share intent's text is "Listening to " followed by the playing track's title.
        this.choose(R.id.share);
        assertEquals("Listening to " + this.first, this.sharedText());

        this.choose(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.audio.getRepeatMode());
        assertTrue(this.menu().findItem(R.id.repeat_mode_single).isChecked());
        this.choose(R.id.shuffle_mode_on);
        assertTrue(this.menu().findItem(R.id.shuffle_mode_on).isChecked());

        // The toast here reads "No current track" even though row 0 was played.
        this.choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The refresh item's action view stays expanded until run() delivers the reload and the
     * manager's reply, then collapses.
     */
    @Test
    public void refreshReloadsAnExpandablePlaylist() {
        this.open();
        final MenuItem refresh = this.menu().findItem(R.id.refresh);
        if (!this.expandable) {
            assertNull(refresh);
            return;
        }
        final RecyclerView list = (RecyclerView) this.screen.findViewById(R.id.recycler);
        final Object before = ((PlaylistAdapter) list.getAdapter()).getItem(1);
        this.menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(this.menu().findItem(R.id.refresh).isActionViewExpanded());
        this.run();
        assertFalse(this.menu().findItem(R.id.refresh).isActionViewExpanded());
        // After the reload row 1 holds a new item object with the same title.
        assertNotSame(before, ((PlaylistAdapter) list.getAdapter()).getItem(1));
        assertEquals(this.second, this.text(this.row(1), R.id.title));
    }

    @Test
    public void rowContextMenuOffersTrackInfoAndShare() {
        this.open();
        // The long click opens a two-entry list: item 0 opens track info, item 1 shares.
        assertTrue(this.row(1).performLongClick());
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, menu.getListView().getCount());
        assertEquals("Track info", menu.getListView().getItemAtPosition(0).toString());
        assertEquals("Share", menu.getListView().getItemAtPosition(1).toString());
        shadowOf(menu).clickOnItem(1);
        this.run();
        // The shared text only has to start with the title, so anything after it is not checked.
        assertTrue(this.sharedText().startsWith("Listening to " + this.second));

        this.row(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        this.run();
        final Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(this.first, this.text(info.getWindow().getDecorView(), R.id.title_text));
    }

    /**
     * Runnable::run makes every AsyncTask run inline on the calling thread, so the screen's sync
     * finishes inside run().
     */
    @Test
    public void startingWithTheCacheBoundSyncsTheCacheStates() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        this.open();
        final RecyclerView list = (RecyclerView) this.screen.findViewById(R.id.recycler);
        final String uri = ((PlaylistAdapter) list.getAdapter()).getItem(0).uri;
        // Marks the first track as playing in the cache although nothing plays; after restart the
        // screen syncs the cache, which sets it back to STOPPED.
        this.cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
        this.controller.pause().stop();
        this.run();
        this.controller.restart().resume();
        this.run();
        assertEquals(CacheItem.CacheState.STOPPED, this.cache.getCacheItem(uri).state);
    }

    /**
     * recreate hands back a new activity, which must show the playing track, the pause button and
     * the activated row again.
     */
    @Test
    public void survivesRecreationWithItsState() {
        this.open();
        this.row(1).performClick();
        this.run();
        this.controller.recreate();
        this.screen = this.controller.get();
        this.run();
        assertEquals(this.second, this.text(this.row(1), R.id.title));
        assertEquals(this.second, this.text(R.id.track_title));
        assertTrue(this.shown(R.id.pause));
        assertTrue(this.row(1).isActivated());
    }
}
