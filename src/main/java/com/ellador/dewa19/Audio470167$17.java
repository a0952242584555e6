package com.ellador.dewa19;

final class Audio470167$17 implements TrackInfoListener {

    Audio470167$17(Audio470167 audio, AudioItem item) {
        outer = audio;
        it = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed before the track info is shown. A null info blanks
        // artist, album and year so values from an earlier track never remain.
        outer.removeDialog(Audio470167.DIALOG_GETTING_TRACK_INFO);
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
        outer.showDialog(Audio470167.DIALOG_TRACK_INFO);
    }

    final Audio470167 outer;
    final AudioItem it;
}
