/*
 * Callback that receives one track's TrackInfo, or null on failure.
 */
package com.ellador.dewa19;

/**
 * Receives the tags read for a track; info is null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
