/*
 * Reads the player type from the default shared preferences by matching the stored string against
 * the PlayerType constant names.
 */
package com.ellador.dewa19;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE_PREF = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored PlayerType constant name; STREAM when none or an unknown one is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // The match against name() is exact and case-sensitive, so a value stored in different
        // case also falls back to STREAM.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE_PREF, null);
        if (name != null) {
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return PlayerType.STREAM;
    }
}
