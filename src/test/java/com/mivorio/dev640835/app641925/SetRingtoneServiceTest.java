/*
 * Starts SetRingtoneService with the extras the screens send and checks the single result it
 * broadcasts through LocalBroadcastManager. A ContentProvider registered under MediaStore's
 * authority records every inserted row, so the test can read what the service wrote for each
 * sound. The receiver collects RINGTONE_SET and ERROR broadcasts. setAs starts the service and
 * then polls the main looper for up to 20 s until a broadcast arrives, since the result may come
 * after startCommand returns. The tests cover an asset for each sound type, a file fetched from a
 * local HTTP server, a live stream, and a missing asset.
 */
package com.mivorio.dev640835.app641925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService started as the screens start it. The host's MediaStore is played by
 * a provider that keeps the rows inserted into it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** The platform's media provider: keeps inserted rows, deletes nothing. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the test can read it; rows are stored in insertion order, so the i-th
         * successful call's row is rows.get(i).
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // setupContentProvider creates a new provider in every test, so the list starts empty
            // each time.
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new id is the row count: the first insert returns uri/1, the second uri/2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports the same audio/wav type.
            return "audio/wav";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> results = new ArrayList<>();
    /**
     * Appends each matching broadcast; setAs clears the list before every start.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            results.add(intent);
        }
    };

    @Before
    public void listen() {
        // Runs before each test and re-creates the provider, clearing rows.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        final IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // The LocalBroadcastManager instance outlives this test, so the receiver is removed to
        // keep it from collecting a later test's broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Starts the service with the screens' extras and returns its result broadcast. */
    private Intent setAs(AudioItem item, String folder, int type) throws Exception {
        // Cleared so that only this call's broadcast is counted.
        results.clear();
        final Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, folder);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // Every call builds a new service instance and starts it with start id 1.
        Robolectric.buildService(SetRingtoneService.class).create().withIntent(intent).startCommand(0, 1);
        // The deadline is 20000 ms; each 5 ms pause is followed by an idle, so broadcasts posted
        // to the main thread are delivered.
        final long end = System.currentTimeMillis() + 20000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one result is expected; an empty list here means the deadline passed.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void assetBecomesEachDefaultSound() throws Exception {
        final AudioItem item = new AudioItem("daybreak.wav", "Daybreak", "", AudioItem.TrackType.AUDIO);
        // The three arrays line up by index: type i goes to folder i and writes provider row i.
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        final String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            final Intent result = setAs(item, "Audio377397", types[i]);
            // On failure the service's error message becomes the assertion message.
            assertEquals(result.getStringExtra(SetRingtoneService.ERROR_MESSAGE), SetRingtoneService.RINGTONE_SET, result.getAction());
            assertEquals(Uri.parse(result.getStringExtra(SetRingtoneService.RINGTONE_URI)),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            final File sound = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "daybreak.wav");
            // The copy in the public folder must be as long as the asset read from the screen's
            // asset folder.
            assertEquals(app.getAssets().openFd("Audio377397/daybreak.wav").getLength(), sound.length());
            final ContentValues row = MediaProvider.rows.get(i);
            assertEquals(sound.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            // Row 0 is the ringtone and row 2 the alarm, so each flag is true only at its own
            // index.
            assertEquals(Boolean.valueOf(i == 0), row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals(Boolean.valueOf(i == 2), row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        }
    }

    @Test
    public void remoteTrackIsFetchedFromItsUri() throws Exception {
        // A 5000-byte body of zeros; only its length is compared.
        final byte[] body = new byte[5000];
        // Port 0 lets the system choose a free port, read back when building the uri.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/evening.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/evening.wav";
            final Intent result = setAs(new AudioItem(uri, "Evening", "", AudioItem.TrackType.AUDIO),
                    "Audio377399", RingtoneManager.TYPE_NOTIFICATION);
            assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());
            assertEquals(body.length, new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_NOTIFICATIONS), "evening.wav").length());
        } finally {
            // Stops the server at once even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void liveStreamEndsInError() throws Exception {
        // A live stream item is refused whatever its uri; the error text is built from the sound
        // type's name, here the alarm.
        final Intent result = setAs(new AudioItem("http://127.0.0.1:8377/live", "Live", "", AudioItem.TrackType.LIVE_STREAM),
                "Audio377399", RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.ERROR, result.getAction());
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                result.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
    }

    @Test
    public void missingAssetEndsInErrorAndKeepsTheDefault() throws Exception {
        // The default is read first so the test can show that the failed call left it unchanged.
        final Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        final Intent result = setAs(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.AUDIO),
                "Audio377397", RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.ERROR, result.getAction());
        // The error message has to name the missing file.
        assertTrue(result.getStringExtra(SetRingtoneService.ERROR_MESSAGE).contains("missing.wav"));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
