/*
 * Deletes files off the main thread and hands one all-or-nothing outcome to a callback on the main
 * thread.
 */
package com.ellador.dewa19;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths on a worker thread and reports on the main thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete of a path that does not exist still counts as success, so files
            // already gone do not fail the task; with no paths the result is true.
            if (!file.delete() && file.exists()) {
                successful = false;
            }
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        callback.onResult(successful);
    }
}
