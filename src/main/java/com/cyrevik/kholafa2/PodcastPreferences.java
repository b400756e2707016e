/*
 * Reads the PlayerType saved by name under "player_type", or STREAM when it is unset; a saved name
 * that matches no constant makes valueOf throw.
 */
package com.cyrevik.kholafa2;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's preferences for playing tracks.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
