/*
 * Reads the player type the user picked from the app's default shared preferences.
 */
package com.selberia.radioBlackMetal;

import android.content.Context;
import android.preference.PreferenceManager;

// =================================================================================================
public final class PodcastPreferences {

    // =====================================================================================
    /**
     * The player type stored under "player_type"; STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant; the STREAM default applies only when the key is absent.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                                           .getString("player_type", PlayerType.STREAM.name()));
    }
}
