/*
 * Copies the artist, album and year tags out of a MediaMetadataRetriever once, at construction,
 * into final fields, so the retriever may be released as soon as the object exists.
 */
package com.ellador.dewa19;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags; each one is null when the file does not have it.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /**
     * Reads the tags from a retriever whose data source is set. Without a year tag, the first
     * four characters of the date (for example "20080101T000000.000Z") are used.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String y = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (y == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // A date shorter than four characters leaves the year null instead of making substring
            // throw.
            if (date != null && date.length() >= 4) {
                y = date.substring(0, 4);
            }
        }
        year = y;
    }
}
