/*
 * Runnable that closes the owner's getting-info dialog and shows a long toast saying the track
 * info could not be obtained.
 */
package turtle.rnb.onlinemusic.in;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Audio57053 owner;

    TrackInfoFailedRunnable(Audio57053 audio57053) {
        owner = audio57053;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio57053.DIALOG_GETTING_INFO);
        // The dialog is removed before the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
