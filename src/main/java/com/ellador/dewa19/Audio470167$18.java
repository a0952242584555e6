/*
 * Replaces the progress dialog with the track-info dialog for one item, filled with only its title
 * and description. Artist, album, year and shoutcast are blanked after resetTrackInfo.
 */
package com.ellador.dewa19;

final class Audio470167$18 implements Runnable {

    Audio470167$18(Audio470167 audio, AudioItem item) {
        outer = audio;
        it = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio470167.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();
        outer.stopTrackInfoAnimation();
        outer.trackInfoTitle = it.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = it.description;
        outer.updateTrackInfoViews();
        outer.trackInfoShowing = true;
        outer.showDialog(Audio470167.DIALOG_TRACK_INFO);
    }

    final Audio470167 outer;
    final AudioItem it;
}
