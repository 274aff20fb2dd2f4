package turtle.rnb.onlinemusic.in;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Audio57053 owner;

    TrackInfoFailedRunnable(Audio57053 audio57053) {
        owner = audio57053;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed before the toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
