/*
 * Reads a track's tags from an asset: doInBackground points a MediaMetadataRetriever at the
 * asset's part of its file descriptor and wraps what it read in a TrackInfo. The listener goes to
 * MetadataTask.
 */
package com.ellador.dewa19;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track. Executed with the track's AssetFileDescriptor, which it
 * closes; the result is a TrackInfo, or null when the file cannot be read.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataTaskCompleteListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes out of the file the descriptor opens.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Both are released on every path, the retriever first and then the descriptor it read
            // from.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
