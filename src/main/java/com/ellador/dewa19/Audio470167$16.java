/*
 * Relays an HTML metadata lookup for one audio item back to Audio470167, showing the track info on
 * success.
 */
package com.ellador.dewa19;

final class Audio470167$16 implements HtmlMetadataTask.Listener {

    Audio470167$16(Audio470167 audio, AudioItem item) {
        outer = audio;
        it = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        outer.showTrackInfo(it, metadata);
    }

    @Override
    public final void onFailure(String html, int code) {
        // Only codes -3 and -1 keep the HTML.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = html;
        }
    }

    final Audio470167 outer;
    final AudioItem it;
}
