/*
 * Handles one start intent at a time on the IntentService worker thread. copyTrack picks the
 * target folder through directoryFor and the source stream through open. register then adds the
 * copy to the media store, and the URI it returns becomes the system default for the requested
 * type. Any IOException or RuntimeException is logged and turns the single broadcast sent for each
 * intent into ACTION_ERROR.
 */
package turtle.rnb.onlinemusic.in;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (a bundled asset or a remote file) into the shared folder for its kind of sound,
 * registers it with the media store as that kind and makes it the default ringtone, notification
 * or alarm sound. Broadcasts RINGTONE_SET locally when done, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras on the start intent: a parcelable AudioItem, the asset folder used only for bundled
     * tracks, and a RingtoneManager TYPE_ constant.
     */
    static final String EXTRA_AUDIO_ITEM = "turtle.rnb.onlinemusic.in.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "turtle.rnb.onlinemusic.in.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "turtle.rnb.onlinemusic.in.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "turtle.rnb.onlinemusic.in.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "turtle.rnb.onlinemusic.in.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Switched to the success action only after the default has been set, so a failure at any
        // earlier step reports ERROR.
        String action = ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A missing extra gives -1, which directoryFor rejects with IllegalArgumentException,
            // so it ends in ERROR; a missing item fails the same way with a NullPointerException
            // at item.url.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            File file = copyTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            // register must finish first because the default is the media store URI it returns. A
            // SecurityException from setActualDefaultRingtoneUri is a RuntimeException and is
            // caught below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item.title, type));
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
        }
        Intent result = new Intent(action);
        // LocalBroadcastManager matches intents by IntentFilter rules, so a receiver's filter must
        // list CATEGORY_DEFAULT to get this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the public folder for the type and returns the copy. */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // The copy is named after the URL's last path segment, for example "sounds/bell.mp3" gives
        // "bell.mp3"; an existing file of that name is overwritten.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            // For a bundled track, folder "tones" and url "bell.mp3" open the asset path
            // "tones/bell.mp3".
            return getAssets().open(folder + "/" + item.url);
        }
        if (item.hasUrl()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            // getResponseCode sends the request, and any status other than 200 OK counts as a
            // failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
            }
            return connection.getInputStream();
        }
        throw new FileNotFoundException(item.url);
    }

    /** Adds the file to the media store as the given kind of sound (replacing an older row for the same path). */
    private Uri register(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // Only the flag that matches type is true, and directoryFor has already rejected every
        // other type before this runs.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting rows with the same DATA path first means that setting the same track again does
        // not leave a second media store entry.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = getContentResolver().insert(contentUri, values);
        // insert returns null when the provider refuses the row, so it is turned into an
        // IOException and onHandleIntent reports ERROR.
        if (uri == null) {
            throw new IOException("The media store refused " + path);
        }
        return uri;
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Unknown ringtone type " + type);
        }
    }
}
