/*
 * Reads the chosen PlayerType from the default preferences, with STREAM when nothing is stored.
 */
package com.mivorio.dev842139.app994730;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that PlayerType lacks.
        return PlayerType.valueOf(name);
    }
}
