package com.ellador.dewa19;

final class Audio470167$17 implements TrackInfoListener {

    Audio470167$17(Audio470167 audio, AudioItem item) {
        outer = audio;
        it = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. A null info blanks artist, album and year
        // so values from an earlier track never remain.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = it.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = it.description;
        outer.updateTrackInfoViews();
        outer.trackInfoShowing = true;
        outer.stopTrackInfoAnimation();
        outer.showDialog(2);
    }

    final Audio470167 outer;
    final AudioItem it;
}
