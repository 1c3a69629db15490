package com.ixlerel.dev6880.app709388;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player settings the screens read when they start.
 */
public class PodcastPreferences {

    static final String PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * The player type kept in the app's default preferences, STREAM when none (or an unknown one)
     * is kept.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String name = preferences.getString(PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
