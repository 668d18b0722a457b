package com.mivorio.dev640835.app641925;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag of a track packed in the app's assets, given by its open descriptor, and
 * closes the descriptor. onLoaded gets the title, with the empty flag set when the track has none;
 * onError gets the reason the track could not be read.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor, Void, String> {
    private final LoadTask.Callback callback;
    private String error;

    public AssetInfoTask(final LoadTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(final AssetFileDescriptor... fds) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (RuntimeException e) {
            this.error = String.valueOf(e);
            return null;
        } finally {
            try {
                fds[0].close();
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
