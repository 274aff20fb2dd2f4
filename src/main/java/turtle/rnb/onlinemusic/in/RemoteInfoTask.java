package turtle.rnb.onlinemusic.in;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a file by its URL: execute(url). Reports null when they can't be read. */
final class RemoteInfoTask extends InfoTask<String> {

    private final InfoTask.Callback callback;

    RemoteInfoTask(InfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(Object metadata) {
        callback.onInfoLoaded((TrackMetadata) metadata);
    }
}
