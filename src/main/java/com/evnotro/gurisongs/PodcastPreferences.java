/*
 * Reads the player type from the private PodcastPreferences store.
 */
package com.evnotro.gurisongs;

import android.content.Context;

/** The user's playback settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** @return the stored player type, STREAM when none is stored */
    public static PlayerType getPlayerType(Context context) {
        String stored = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name());
        // valueOf needs an exact PlayerType name; any other stored string throws
        // IllegalArgumentException.
        return PlayerType.valueOf(stored);
    }
}
