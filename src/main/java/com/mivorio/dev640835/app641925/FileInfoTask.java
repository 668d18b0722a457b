package com.mivorio.dev640835.app641925;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title tag of a track given by file path or http(s) uri. onLoaded gets the title, with
 * the empty flag set when the track has none; onError gets the reason the track could not be read.
 */
public class FileInfoTask extends LoadTask<String, Void, String> {
    private final LoadTask.Callback callback;
    private String error;

    public FileInfoTask(final LoadTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(final String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("http:") || uris[0].startsWith("https:")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (RuntimeException e) {
            this.error = String.valueOf(e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final String title) {
        if (this.error != null) {
            this.callback.onError(this.error);
        } else {
            this.callback.onLoaded(title, title == null);
        }
    }
}
