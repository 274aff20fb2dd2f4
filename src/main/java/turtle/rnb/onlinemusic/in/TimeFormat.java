package turtle.rnb.onlinemusic.in;

import java.util.Locale;

/** Formats playback times. */
final class TimeFormat {

    /** Milliseconds as "m:ss", for example 0 as "0:00" and 75000 as "1:15". */
    static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
