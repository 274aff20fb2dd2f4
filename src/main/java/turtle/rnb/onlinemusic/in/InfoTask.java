package turtle.rnb.onlinemusic.in;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. The screens keep the running one as their infoTask, so they can
 * cancel it; a cancelled task reports nothing. Results reach the callbacks on the UI thread.
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Receives the tags of a file; null when they could not be read. */
    interface Callback {
        void onInfoLoaded(TrackMetadata metadata);
    }
}
