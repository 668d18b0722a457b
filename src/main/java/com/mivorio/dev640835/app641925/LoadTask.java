package com.mivorio.dev640835.app641925;

import android.os.AsyncTask;

/**
 * Base of the background tasks behind the track info dialog. The screens keep the running task
 * under this type so that cancelling the progress dialog can cancel whichever task it is.
 */
public abstract class LoadTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * Receives the result of a file or asset info task on the main thread. onLoaded gets the text
     * the task read and whether it read nothing; onError gets the reason it could not read the
     * track. A cancelled task calls neither.
     */
    public interface Callback {
        void onLoaded(String text, boolean empty);

        void onError(String message);
    }
}
