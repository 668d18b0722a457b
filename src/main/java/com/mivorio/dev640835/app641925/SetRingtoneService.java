package com.mivorio.dev640835.app641925;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). The track's audio, an asset in AUDIO_FOLDER or the file at its URI, is
 * copied into the shared storage folder for that type, registered with MediaStore as that kind
 * of sound and made the default. The result is a RINGTONE_SET local broadcast with the new
 * sound's URI, or ERROR with a message when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.mivorio.dev640835.app641925.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev640835.app641925.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev640835.app641925.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev640835.app641925.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev640835.app641925.SetRingtoneService.ERROR";
    public static final String RINGTONE_URI = "com.mivorio.dev640835.app641925.SetRingtoneService.RINGTONE_URI";
    public static final String ERROR_MESSAGE = "com.mivorio.dev640835.app641925.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }

    private static String getDirectoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The track's audio: the asset folder/uri, or the body fetched from its http(s) URI.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        return HttpDownloadHelper.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
    }

    /**
     * Copies the audio into the shared folder for type and returns the file.
     */
    private File storeSound(AudioItem item, String folder, int type) throws IOException {
        final File directory = Environment.getExternalStoragePublicDirectory(getDirectoryFor(type));
        directory.mkdirs();
        final File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        try (InputStream in = openAudio(item, folder);
             OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * Registers file with MediaStore as a sound of the given type, replacing an earlier entry for
     * the same path, and returns its content URI, or null when the insert fails.
     */
    private Uri registerSound(AudioItem item, File file, int type) {
        final String path = file.getAbsolutePath();
        final String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = "audio/*";
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver resolver = getContentResolver();
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return resolver.insert(contentUri, values);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String error = null;
        Uri soundUri = null;
        if (item == null || item.uri == null) {
            error = getString(R.string.error_invalid_parameters);
        } else if (item.type.isLiveStream()) {
            error = getString(R.string.unable_to_set_live_stream, getTypeName(type));
        } else {
            try {
                final File file = storeSound(item, folder, type);
                soundUri = registerSound(item, file, type);
                if (soundUri == null) {
                    error = getString(R.string.error_invalid_parameters);
                } else {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                }
            } catch (IOException | SecurityException e) {
                error = e.toString();
            }
        }
        final Intent result = new Intent(error == null ? RINGTONE_SET : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (error == null) {
            result.putExtra(RINGTONE_URI, soundUri.toString());
        } else {
            result.putExtra(ERROR_MESSAGE, error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
