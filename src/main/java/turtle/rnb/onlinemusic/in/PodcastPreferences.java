package turtle.rnb.onlinemusic.in;

import android.content.Context;
import android.preference.PreferenceManager;

/** Podcast settings kept in the app's default SharedPreferences. */
final class PodcastPreferences {

    /** The stored player type (key "player_type", the enum name), STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
