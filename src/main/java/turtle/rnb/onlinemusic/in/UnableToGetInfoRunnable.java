/*
 * Removes the dialog registered as GET_TRACK_INFO_DIALOG_ID from the activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package turtle.rnb.onlinemusic.in;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio57054 activity;

    UnableToGetInfoRunnable(Audio57054 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio57054.GET_TRACK_INFO_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
