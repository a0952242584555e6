package com.ellador.dewa19;

import android.widget.Toast;

final class Audio470167$19 implements Runnable {

    Audio470167$19(Audio470167 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio470167 outer;
}
