/*
 * Runs the same scenarios against three playlist manager IntentServices whose static helpers have
 * different names; the Manager records in MANAGERS let one loop cover all three. Each run builds a
 * new service, clears the shared broadcast list and passes the intents in. CANCEL goes through
 * onStartCommand and every other intent straight to onHandleIntent. The looper is then idled and a
 * copy of the broadcasts is returned. Extras share one name prefix, while actions and broadcasts
 * use each manager's own prefix. A manager's playlist is held in its static state, set before a
 * job through set and read afterwards through get.
 */
package com.mivorio.dev640835.app641925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import mediaserver.MediaServer;

/**
 * The three playlist managers' jobs through their intents: load, expand, save, cancel, and the
 * expansion of the podcast feed served by the media server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share this prefix for all three managers, unlike actions and broadcasts, which
     * use Manager.prefix.
     */
    private static final String EXTRA = "com.mivorio.dev640835.app641925.PlaylistManager.extra.";

    /** One manager: its class, its prefix and its own static helpers. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        /**
         * Casts to the concrete manager so that its onHandleIntent can be called directly on the
         * test thread.
         */
        final BiConsumer<IntentService, Intent> handle;
        final BiFunction<Context, String, Intent> loadIntent;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends IntentService> type, String prefix, BiConsumer<IntentService, Intent> handle,
                BiFunction<Context, String, Intent> loadIntent, Consumer<Playlist> set, Supplier<Playlist> get,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.prefix = prefix;
            this.handle = handle;
            this.loadIntent = loadIntent;
            this.set = set;
            this.get = get;
            this.status = status;
        }
    }

    /**
     * The order matters: the podcast test takes index 2, the Audio377399 manager.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio377395_PlaylistManager.class, Audio377395_PlaylistManager.getActionPrefix(),
                (s, i) -> ((Audio377395_PlaylistManager) s).onHandleIntent(i), Audio377395_PlaylistManager::createLoadIntent,
                Audio377395_PlaylistManager::setCurrentPlaylist, Audio377395_PlaylistManager::getCurrentPlaylist,
                Audio377395_PlaylistManager::getStatus),
        new Manager(Audio377397_PlaylistManager.class, Audio377397_PlaylistManager.getActionPrefix(),
                (s, i) -> ((Audio377397_PlaylistManager) s).onHandleIntent(i), Audio377397_PlaylistManager::createLoadIntent,
                Audio377397_PlaylistManager::setLoadedPlaylist, Audio377397_PlaylistManager::getLoadedPlaylist,
                Audio377397_PlaylistManager::readStatus),
        new Manager(Audio377399_PlaylistManager.class, Audio377399_PlaylistManager.getPrefix(),
                (s, i) -> ((Audio377399_PlaylistManager) s).onHandleIntent(i), Audio377399_PlaylistManager::createLoadIntent,
                Audio377399_PlaylistManager::setCurrentPlaylist, Audio377399_PlaylistManager::getCurrentPlaylist,
                Audio377399_PlaylistManager::readStatus),
    };

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for (Manager m : MANAGERS) {
            // Five broadcast names per manager prefix, fifteen actions in all, go into one filter.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_SAVED", "ERROR", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
                filter.addAction(m.prefix + "broadcast." + b);
            }
        }
        // Broadcasts that carry the default category still match, since every category an intent
        // carries must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(Manager m, String action) {
        return new Intent(m.prefix + "action." + action, null, app, m.type);
    }

    /** Hands the intents to a new manager as Android would, and returns the broadcasts it sent. */
    private List<Intent> run(Manager m, Intent... intents) {
        final IntentService service = Robolectric.buildService(m.type).create().get();
        // Cleared first so the result holds only this run's broadcasts.
        broadcasts.clear();
        for (Intent i : intents) {
            // CANCEL alone takes the onStartCommand route; the other intents are handled
            // synchronously, so all of their broadcasts are queued before the idle below.
            if (i.getAction().endsWith("action.CANCEL")) {
                service.onStartCommand(i, 0, 1);
            } else {
                m.handle.accept(service, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so later runs that clear the shared list do not change what the caller holds.
        return new ArrayList<>(broadcasts);
    }

    private static void assertBroadcast(Manager m, Intent got, String name, String status) {
        assertEquals(m.prefix + "broadcast." + name, got.getAction());
        // A null status skips the STATUS extra check.
        if (status != null) {
            assertEquals(status, got.getStringExtra(EXTRA + "STATUS"));
        }
    }

    /** The playlist as the screens build it, before or without its tracks. */
    private Playlist.PlaylistBuilder builder(boolean withTracks) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.cacheKey = "Audio377397/playlist_641925_640835_377397";
        if (withTracks) {
            b = b.fromResources(app, R.array.Audio377397_track_files, R.array.Audio377397_track_titles,
                    R.array.Audio377397_track_descriptions, R.array.Audio377397_track_types);
        }
        // source and ownerClass are set on the builder that fromResources returned, so they apply
        // with or without tracks.
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.ownerClass = Audio377397.class.getName();
        return b;
    }

    /**
     * Carries the four resource array ids and the file name. SAVE_AFTER_EXPANDING is true, so an
     * expansion is expected to be followed by a save broadcast.
     */
    private Intent expandIntent(Manager m, String filename, int files, int titles, int descriptions, int types) {
        return intent(m, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void savedPlaylistLoadsWithItsTracksOrderModesAndIndex() {
        for (Manager m : MANAGERS) {
            final Playlist.PlaylistBuilder b = builder(true);
            b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            final Playlist saved = b.build();
            saved.shuffle();
            saved.setCurrentIndex(2);
            // SAVE writes the manager's current playlist, so it must be set first.
            m.set.accept(saved);
            List<Intent> got = run(m, intent(m, "SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
            assertBroadcast(m, got.get(0), "PLAYLIST_SAVED", null);
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app));

            // Cleared so that the playlist read afterwards can only have come from the file.
            m.set.accept(null);
            got = run(m, m.loadIntent.apply(app, "list.json"));
            assertBroadcast(m, got.get(0), "PLAYLIST_LOADED", null);
            assertEquals(saved.id, got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // After a load the status is FRESH, not the SAVED left by the save.
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
            final Playlist loaded = m.get.get();
            // A new object that still matches the saved one in its items, shuffle order, modes and
            // index 2.
            assertNotSame(saved, loaded);
            assertTrue(loaded.matches(saved));
            assertEquals(4, loaded.size());
            for (int i = 0; i < 4; i++) {
                assertTrue(loaded.getItem(i).matches(saved.getItem(i)));
            }
            assertTrue(loaded.hasSameShuffle(saved));
            assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(2, loaded.getCurrentIndex());
            assertEquals("Audio377397", loaded.folder);
        }
    }

    @Test
    public void loadFailuresSayWhy() throws Exception {
        for (Manager m : MANAGERS) {
            m.set.accept(builder(true).build());
            run(m, intent(m, "SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
            // The 5 ms sleep makes the file older than the 1 ms MAX_AGE_MILLISECS below, so the
            // load reports STALE.
            Thread.sleep(5);
            List<Intent> got = run(m, intent(m, "LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertBroadcast(m, got.get(0), "PLAYLIST_NOT_LOADED", "STALE");

            got = run(m, m.loadIntent.apply(app, "missing.json"));
            assertBroadcast(m, got.get(0), "PLAYLIST_NOT_LOADED", "NOT_FOUND");

            // A file that is not a saved playlist fails without an exception.
            try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
                out.write("not json".getBytes("UTF-8"));
            }
            got = run(m, m.loadIntent.apply(app, "bad.json"));
            assertBroadcast(m, got.get(0), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");

            // An empty file name is reported through the ERROR broadcast, not through
            // PLAYLIST_NOT_LOADED.
            got = run(m, m.loadIntent.apply(app, ""));
            assertBroadcast(m, got.get(0), "ERROR", "ERROR_LOADING");
        }
    }

    @Test
    public void expandedPlaylistIsBroadcastThenSaved() {
        for (Manager m : MANAGERS) {
            // Built without tracks; expansion fills it from the four resource arrays.
            final Playlist empty = builder(false).build();
            m.set.accept(empty);
            final List<Intent> got = run(m, expandIntent(m, "expanded.json", R.array.Audio377397_track_files,
                    R.array.Audio377397_track_titles, R.array.Audio377397_track_descriptions, R.array.Audio377397_track_types));
            assertBroadcast(m, got.get(0), "PLAYLIST_EXPANDED", null);
            assertEquals(empty.id, got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // Because of the save flag, a save follows the expansion and is the second broadcast.
            assertBroadcast(m, got.get(1), "PLAYLIST_SAVED", null);
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
            assertEquals(4, m.get.get().size());
            assertTrue(m.get.get().matches(empty));
        }
    }

    @Test
    public void saveWithoutPlaylistIsAnError() {
        for (Manager m : MANAGERS) {
            m.set.accept(null);
            final List<Intent> got = run(m, intent(m, "SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
            assertBroadcast(m, got.get(0), "ERROR", "ERROR_SAVING");
        }
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() {
        for (Manager m : MANAGERS) {
            m.set.accept(builder(true).build());
            // The cancel comes first; the load and the expansion after it must each report their
            // own cancelled status instead of running.
            final List<Intent> got = run(m, intent(m, "CANCEL"), m.loadIntent.apply(app, "list.json"),
                    expandIntent(m, "x.json", R.array.Audio377397_track_files, R.array.Audio377397_track_titles,
                            R.array.Audio377397_track_descriptions, R.array.Audio377397_track_types));
            assertBroadcast(m, got.get(0), "ERROR", "CANCELLED_LOADING");
            assertBroadcast(m, got.get(1), "ERROR", "CANCELLED_EXPANDING");
        }
    }

    @Test
    public void podcastFeedExpandsIntoItsEpisodes() throws Exception {
        final Manager m = MANAGERS[2];
        // The shipped data names port 8377; another run on this machine may hold it for a while.
        for (int tries = 0; ; tries++) {
            try {
                MediaServer.start(8377);
                break;
            } catch (BindException e) {
                // Attempts are counted from 0, so the exception is rethrown on the 61st failure,
                // about a minute after the first.
                if (tries == 60) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        try {
            final Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
            b.cacheKey = "Audio377399/playlist_641925_640835_377399";
            b.ownerClass = Audio377399.class.getName();
            m.set.accept(b.build());
            final List<Intent> got = run(m, expandIntent(m, "Audio377399_playlist.json", R.array.Audio377399_track_files,
                    R.array.Audio377399_track_titles, R.array.Audio377399_track_descriptions, R.array.Audio377399_track_types));
            // The expansion fetches the feed from the local server and replaces the manager's
            // playlist with the expanded one.
            assertBroadcast(m, got.get(0), "PLAYLIST_EXPANDED", null);
            final Playlist expanded = m.get.get();
            assertEquals(4, expanded.size());
            // Item 0 stays the asset and items 1 and 2 are the episodes, item 2 downloadable; item
            // 3 is the live stream.
            assertEquals("welcome.wav", expanded.getItem(0).uri);
            assertEquals("http://localhost:8377/audio/evening.wav", expanded.getItem(1).uri);
            assertEquals("Evening", expanded.getItem(1).title);
            assertEquals("Nightfall", expanded.getItem(2).title);
            assertTrue(expanded.getItem(2).isDownloadable());
            assertTrue(expanded.getItem(3).type.isLiveStream());
        } finally {
            MediaServer.stop();
        }
    }

    @Test
    public void unreachableFeedGivesNoPlaylist() throws Exception {
        final int port;
        // Port 0 asks for a free port; the socket is closed on leaving the try, so nothing listens
        // there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Audio377399/x");
        // The only entry is a feed that cannot be fetched, so build() returns null instead of a
        // playlist.
        assertNull(expander.addTracks(new String[] {"http://127.0.0.1:" + port + "/podcast.xml"}, new String[] {"Podcast"},
                new String[] {""}, new String[] {"podcast"}).build());
    }
}
