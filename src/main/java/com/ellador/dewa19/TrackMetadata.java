/*
 * Immutable snapshot of a live stream's listener counts, bitrate and current song, filled once
 * from the parsed status page; a single shared instance represents the absence of data.
 */
package com.ellador.dewa19;

/**
 * A live stream's status as read from its SHOUTcast /7.html page.
 */
public class TrackMetadata {
    /**
     * Built with status 0, so the shared instance also reads as a stream that is down.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** 1 when the stream is up, 0 when it is down. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The arguments follow the order of the /7.html fields.
     */
    public TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Mapping null to empty is what lets getSongTitle promise a non-null result.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * Never null; empty when the server named no song.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Always the same instance, so callers can test for "no metadata" by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }
}
