package com.AlteZo;

import android.content.Context;

/**
 * The user's podcast settings, kept in the "PodcastPreferences" preferences file.
 */
public class PodcastPreferences {

    /**
     * STREAM unless the user chose another player type.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
