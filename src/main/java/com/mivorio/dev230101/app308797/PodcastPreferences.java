package com.mivorio.dev230101.app308797;

import android.content.Context;

/**
 * Player preferences.
 */
public class PodcastPreferences {
    /**
     * The soundboard has a single player type.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
