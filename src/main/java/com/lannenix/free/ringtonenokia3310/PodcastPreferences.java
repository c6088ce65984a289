package com.lannenix.free.ringtonenokia3310;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Tones always play through the streaming player.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
