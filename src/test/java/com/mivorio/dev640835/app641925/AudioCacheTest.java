/*
 * Drives AudioCacheService, AudioCacheSaver and FileDownloader through their intents against a
 * local HTTP server, and checks the broadcasts, notifications, cache states and files that result.
 * setUp starts the server with four paths, creates the cache service and registers a receiver that
 * records every broadcast of interest. The await loop stands in for the platform: it starts each
 * service the code asked for, hands it the intent and runs main-thread work until a condition
 * holds. tearDown undoes this in order: receiver, services, the held server response, the server
 * and the static caches.
 */
package com.mivorio.dev640835.app641925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache's jobs through the services' intents, against an HTTP server on
 * 127.0.0.1. Services started by the code under test are created and handed their intents here,
 * as the platform would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra; the receiver strips it, so tests name actions in short
     * form.
     */
    private static final String P = "com.mivorio.dev640835.app641925.";
    /**
     * 3 << 20 = 3,145,728 zero bytes, the body served as audio, against which file lengths and the
     * final progress are checked.
     */
    private static final byte[] AUDIO = new byte[3 << 20];
    /**
     * Actions the receiver listens for, without the prefix.
     */
    private static final String[] HEARD = {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
            "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
            "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.DOWNLOADING",
            "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
            "FileDownloader.broadcast.ERROR"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds back the rest of /slow.mp3 until a test, or tearDown, counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every broadcast heard, in order, with duplicates; CANCELLED is counted to prove it comes
     * exactly once.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * The latest intent for each action, used to read its extras.
     */
    private final Map<String, Intent> last = new HashMap<>();
    /**
     * The progress shown in the download notification at each PROGRESS broadcast.
     */
    private final List<Integer> notifiedProgress = new ArrayList<>();
    /**
     * Every service controller keyed by class name, so a second start reaches the same instance
     * and tearDown can destroy them all.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private HttpServer server;
    private String base;
    private AudioCacheService cache;
    private BroadcastReceiver receiver;
    /**
     * Raised before each startCommand, so every start id is new and larger than the last.
     */
    private int startId;

    /**
     * Sends the full length up front, so the client learns the size; the Content-Type set here
     * decides whether the cache accepts the answer.
     */
    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio.mp3", exchange -> reply(exchange, "audio/mpeg", AUDIO));
        server.createContext("/page.html", exchange -> reply(exchange, "text/html", "<html></html>".getBytes()));
        server.createContext("/gone.mp3", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // Sends a little, then holds the rest back until the test releases it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Flushing the first 1000 bytes lets the client start and report DOWNLOADING while
                // the rest waits; the 20-second wait bounds the hold, and a client that closes
                // early makes the write fail, which ends the handler.
                out.write(AUDIO, 0, 1000);
                out.flush();
                release.await(20, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException | IOException e) {
                // The client went away
            }
        });
        // A thread pool keeps the blocked slow response from holding up requests made to the other
        // paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Created but not started; commands arrive through send and await.
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        cache = controller.get();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final IntentFilter filter = new IntentFilter();
        for (String action : HEARD) {
            filter.addAction(P + action);
        }
        // An intent carrying a category the filter lacks would not match, so the default category
        // is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receivers, so it sees their effects.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction().substring(P.length());
                heard.add(action);
                last.put(action, intent);
                // The notification is read when each PROGRESS arrives, so the list shows what was
                // on screen at that moment.
                final Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                if (action.endsWith("PROGRESS") && shown != null) {
                    notifiedProgress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
                }
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: take this test's receivers out of it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // This includes the services that await created for intents the code under test sent.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // Frees a slow response still waiting, so stopping the server does not sit on it.
        release.countDown();
        server.stop(0);
        // putCache is static and outlives a test, so each file name the tests use is cleared.
        for (String name : new String[] {"a.dat", "audio_cache.dat", "Audio377397_cache.dat"}) {
            AudioCacheService.putCache(name, null);
        }
    }

    /** Starts the services the code under test asked for and delivers main-thread work until done. */
    private void await(BooleanSupplier done) throws Exception {
        // A 30-second limit; the failure message lists what was heard, to show where the flow
        // stopped.
        final long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; heard " + heard, System.currentTimeMillis() < end);
            Intent next;
            // Delivers every pending service start, creating each service on first use, before
            // running the main looper.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                final String name = next.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                }
                services.get(name).withIntent(next).startCommand(0, ++startId);
            }
            // Runs posted main-thread work such as broadcast delivery; the short sleep gives
            // download threads time to move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private void await(String action) throws Exception {
        await(() -> heard.contains(action));
    }

    /**
     * SAVE_CACHE and LOAD_CACHE pass a null URI, since they do not act on one entry.
     */
    private void send(String action, String uri) {
        services.get(AudioCacheService.class.getName())
                .withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri))
                .startCommand(0, ++startId);
    }

    /**
     * Marks the URI as kept under the name kept.mp3 and makes an empty file at its cache path,
     * parent folders included, so DELETE has a file to remove.
     */
    private File keepFile(String uri) throws IOException {
        cache.cache.setFilename(uri, "kept.mp3");
        cache.setItemFlag(uri, true);
        final File file = new File(cache.getCachePath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void downloadStoresTheTrackAndASecondDownloadFindsItInTheCache() throws Exception {
        final String uri = base + "/audio.mp3";
        send("DOWNLOAD", uri);
        await("AudioCache.broadcast.DOWNLOADED");
        assertTrue(heard.contains("AudioCache.broadcast.DOWNLOADING"));
        // The last progress shown equals 3,145,728, the full body, so the notification reached the
        // end.
        assertEquals(AUDIO.length, (int) notifiedProgress.get(notifiedProgress.size() - 1));
        final CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.keep);
        assertEquals(AUDIO.length, new File(cache.getCachePath(uri)).length());
        assertTrue(shadowOf(cache).isForegroundStopped());

        send("DOWNLOAD", uri);
        await("AudioCache.broadcast.ALREADY_IN_CACHE");
        // No download started, so the downloading notification stays down.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A hit in the cache sends no start to FileDownloader.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        final String uri = base + "/page.html";
        send("DOWNLOAD", uri);
        await("AudioCache.broadcast.ERROR");
        assertEquals("Unacceptable content-type.", last.get("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        // An answer that is refused leaves no file behind.
        assertFalse(new File(cache.getCachePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void httpErrorEndsInError() throws Exception {
        final String uri = base + "/gone.mp3";
        send("DOWNLOAD", uri);
        await("AudioCache.broadcast.ERROR");
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        assertFalse(cache.hasCachedFile(uri));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final String uri = base + "/slow.mp3";
        send("DOWNLOAD", uri);
        await("AudioCache.broadcast.DOWNLOADING");
        cache.cancelDownload(uri);
        // Waits until the cancel intent has been delivered, so the download is already cancelled
        // when the server sends the rest.
        await(() -> shadowOf(app).peekNextStartedService() == null);
        release.countDown();
        await("FileDownloader.broadcast.CANCELLED");
        await(() -> shadowOf(cache).isForegroundStopped());
        assertEquals(1, Collections.frequency(heard, "FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        assertFalse(new File(cache.getCachePath(uri)).exists());
        assertFalse(heard.contains("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void offlineDownloadStartsNothing() throws Exception {
        // With no active network, downloadAudio returns false and neither shows a notification nor
        // starts a service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadAudio(base + "/audio.mp3"));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFileAndTheFlag() throws Exception {
        final String uri = base + "/audio.mp3";
        final File file = keepFile(uri);
        send("DELETE", uri);
        await("AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(cache.hasCachedFile(uri));
    }

    @Test
    public void saveAndLoadRoundTripTheMap() throws Exception {
        final String uri = base + "/audio.mp3";
        // What the unnamed cache held before a file was chosen is kept.
        cache.setItemFlag(base + "/early.mp3", true);
        cache.setCacheFile("a.dat");
        await("AudioCache.broadcast.ERROR"); // no such file yet
        assertTrue(cache.hasCachedFile(base + "/early.mp3"));
        cache.setItemFlag(uri, true);
        cache.setPlaybackPosition(uri, 4200);
        send("SAVE_CACHE", null);
        await("AudioCache.broadcast.SAVED");
        // The save ran in AudioCacheSaver, which went to the foreground with the saver's
        // notification id.
        assertEquals(R.id.audio_cache_saver_notification,
                shadowOf(services.get(AudioCacheSaver.class.getName()).get()).getLastForegroundNotificationId());

        // Forget the map in memory, then load it back from the file.
        AudioCacheService.putCache("a.dat", null);
        cache.cache = new AudioCacheMap(null);
        send("LOAD_CACHE", null);
        await("AudioCache.broadcast.LOADED");
        assertTrue(cache.hasCachedFile(uri));
        assertEquals(4200, cache.getCacheItem(uri).playbackPosition);
    }

    @Test
    public void screenConnectionMergesAndDeletesTheOldCacheFile() throws Exception {
        final String oldUri = base + "/old.mp3";
        final AudioCacheMap old = new AudioCacheMap(null);
        old.setCached(oldUri, true);
        // The old map is written to the app's files folder, which is where getFileStreamPath
        // looks.
        old.writeTo(app, "Audio377397_cache.dat");
        final File oldFile = app.getFileStreamPath("Audio377397_cache.dat");

        cache.setCacheFile("audio_cache.dat");
        cache.requestMergeAndDelete("Audio377397_cache.dat");
        // Done only when the merged map is loaded and the old file is gone, since both must
        // happen.
        await(() -> heard.contains("AudioCache.broadcast.LOADED") && !oldFile.exists());
        assertTrue(cache.hasCachedFile(oldUri));
        // The live map is the one registered under the new file name.
        assertEquals(cache.cache, AudioCacheService.findCache("audio_cache.dat"));
        // The merged file is remembered as gone and not asked for again.
        cache.requestMergeAndDelete("Audio377397_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Each call makes a new FileDownloader instance with start id 1 and returns its controller, so
     * a test can send it more commands.
     */
    private ServiceController<FileDownloader> startDownloader(String uri, String toPath, long timestamp) {
        final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.withIntent(new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, toPath)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp)).startCommand(0, 1);
        return downloader;
    }

    @Test
    public void fileDownloaderNamesTheFileInADirectoryItself() throws Exception {
        // The target is a folder, so the downloader names the file itself, from the URI's last
        // segment: audio.mp3.
        final File directory = new File(app.getCacheDir(), "downloads");
        directory.mkdirs();
        startDownloader(base + "/audio.mp3", directory.getPath(), 0);
        await("FileDownloader.broadcast.DOWNLOADED");
        final File saved = new File(last.get("FileDownloader.broadcast.DOWNLOADED").getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(new File(directory, "audio.mp3"), saved);
        assertEquals(AUDIO.length, saved.length());
    }

    @Test
    public void fileDownloaderCancelsOnlyItsUriAtTheSameOrLaterTime() throws Exception {
        final String uri = base + "/slow.mp3";
        final File kept = new File(app.getCacheDir(), "kept.mp3");
        final File cancelled = new File(app.getCacheDir(), "cancelled.mp3");
        final File queued = new File(app.getCacheDir(), "queued.mp3");
        // Two separate downloaders fetch the same slow URI, both stamped 1000.
        final ServiceController<FileDownloader> keeps = startDownloader(uri, kept.getPath(), 1000);
        final ServiceController<FileDownloader> cancels = startDownloader(uri, cancelled.getPath(), 1000);
        await(() -> Collections.frequency(heard, "FileDownloader.broadcast.DOWNLOADING") == 2);
        // A second job queued on the downloader that will be cancelled, with no timestamp.
        cancels.withIntent(new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, base + "/audio.mp3")
                .putExtra(FileDownloader.EXTRA_TO_PATH, queued.getPath())).startCommand(0, 2);
        final Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        // A cancel for another URI does nothing; one stamped 900, earlier than the job's 1000,
        // does not cancel it, while the 1000 cancel sent to the other downloader does.
        keeps.withIntent(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, base + "/other.mp3")
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 2000L)).startCommand(0, 2);
        keeps.withIntent(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 900L)).startCommand(0, 3);
        cancels.withIntent(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L)).startCommand(0, 3);
        release.countDown();
        // The download queued behind the cancelled one still runs.
        await(() -> Collections.frequency(heard, "FileDownloader.broadcast.DOWNLOADED") == 2 && heard.contains("FileDownloader.broadcast.CANCELLED"));
        assertEquals(AUDIO.length, kept.length());
        assertEquals(AUDIO.length, queued.length());
        assertFalse(cancelled.exists());
        // The cancel commands are no download jobs: no error follows them.
        final long until = System.currentTimeMillis() + 500;
        await(() -> heard.contains("FileDownloader.broadcast.ERROR") || System.currentTimeMillis() > until);
        assertFalse(heard.contains("FileDownloader.broadcast.ERROR"));
        assertEquals(1, Collections.frequency(heard, "FileDownloader.broadcast.CANCELLED"));
    }
}
