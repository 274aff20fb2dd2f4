package turtle.rnb.onlinemusic.in;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every 500 ms, from start() until stop(). */
final class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start while running does not add a second tick. */
    void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
