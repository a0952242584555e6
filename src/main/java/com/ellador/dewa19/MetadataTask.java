/*
 * Base for metadata readers: a subclass only implements doInBackground, returning any object or
 * null, and this class passes that value unchanged to the listener given at construction.
 */
package com.ellador.dewa19;

import android.os.AsyncTask;

/**
 * Background read of a track's metadata, executed with the track's source. The result goes to
 * the listener on the main thread; a cancelled task reports nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object> {

    public interface MetadataTaskCompleteListener {
        void onComplete(Object result);
    }

    private final MetadataTaskCompleteListener listener;

    protected MetadataTask(MetadataTaskCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onComplete(result);
    }
}
