package com.mivorio.dev640835.app641925;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Podcast settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    /**
     * Preference key under which the player type's name is stored.
     */
    public static final String PLAYER_TYPE = "podcast_player_type";

    private PodcastPreferences() {
    }

    /**
     * Returns the stored player type, or STREAM when none is stored.
     */
    public static PlayerType getPlayerType(final Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
