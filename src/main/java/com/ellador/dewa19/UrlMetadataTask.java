/*
 * Reads a remote track's tags on the task's background thread and returns a TrackInfo, or null
 * when opening or reading the URL throws.
 */
package com.ellador.dewa19;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track. Executed with the track's URL; the result is a TrackInfo,
 * or null when the file cannot be read.
 */
public class UrlMetadataTask extends MetadataTask<String> {

    public UrlMetadataTask(MetadataTaskCompleteListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload is the one that accepts network URLs; params[0] must hold
            // the URL.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on both the success and failure paths, after TrackInfo has already copied
                // every tag it needs.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
