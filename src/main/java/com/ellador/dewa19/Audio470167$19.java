/*
 * Drops the progress dialog and shows a long toast saying that track info could not be obtained.
 */
package com.ellador.dewa19;

import android.widget.Toast;

final class Audio470167$19 implements Runnable {

    Audio470167$19(Audio470167 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio470167.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio470167 outer;
}
