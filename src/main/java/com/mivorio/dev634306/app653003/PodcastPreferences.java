/*
 * Reads the player type, stored by enum name in the default shared preferences; STREAM when unset.
 */
package com.mivorio.dev634306.app653003;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the default shared preferences. */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        // A stored string that names no PlayerType makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
