/*
 * A one-shot background task: doInBackground points a MediaMetadataRetriever at the asset's region
 * of its file and wraps the retriever in TrackMetadata, then onPostExecute passes the result,
 * which may be null, to the callback on the main thread.
 */
package turtle.rnb.onlinemusic.in;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset: execute(fd); closes fd. Reports null when they can't be read. */
final class AssetHtmlTask extends InfoTask<AssetFileDescriptor> {

    private final InfoTask.Callback callback;

    AssetHtmlTask(InfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset's descriptor can cover the whole
            // package file rather than just this track.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                fd.close();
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
