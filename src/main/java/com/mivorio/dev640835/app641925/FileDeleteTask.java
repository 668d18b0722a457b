package com.mivorio.dev640835.app641925;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener on the main thread whether every
 * given path was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface OnDeleteListener {
        void onDeleteResult(boolean deleted);
    }

    private final OnDeleteListener listener;

    public FileDeleteTask(OnDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onDeleteResult(deleted);
        }
    }
}
