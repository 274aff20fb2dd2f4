/*
 * Fetches one HTTP resource per queued start intent into a local file. Each stage is sent as a
 * local broadcast whose action is the BROADCAST prefix plus the stage name. The cancels map is
 * shared between two threads: the main thread fills it from cancel intents, and the worker thread
 * reads it before and during each download. The worker clears a URL's entry once a start intent
 * for that URL is handled. A cancel is matched by URL and by time, and on each error path the
 * target file is deleted before ERROR is sent.
 */
package turtle.rnb.onlinemusic.in;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time on the worker thread, and reports to
 * AudioCacheService with local broadcasts: DOWNLOADING, PROGRESS, then exactly one of DOWNLOADED,
 * CANCELLED or ERROR. Every broadcast carries all the extras of the start intent
 * (AUDIO_CACHE_FILENAME above all). A CANCEL intent is handled in onStartCommand on the main
 * thread, so it reaches a download that is queued or running; it is then queued and ignored.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "turtle.rnb.onlinemusic.in.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "turtle.rnb.onlinemusic.in.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "turtle.rnb.onlinemusic.in.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "turtle.rnb.onlinemusic.in.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "turtle.rnb.onlinemusic.in.extra.TIMESTAMP";

    /** Cancel time by URL: a download of that URL queued at or before this time is cancelled. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel without a TIMESTAMP extra takes the current time, so it catches every
                // start intent of that URL stamped up to now.
                cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The super call queues cancel intents too, which is why onHandleIntent has to drop them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (isCancelled(intent)) {
            send(intent, "CANCELLED");
        } else {
            send(intent, "DOWNLOADING");
            download(intent);
        }
        // Clearing the entry after any start intent of the URL means a start intent handled later
        // is no longer matched by that cancel.
        cancels.remove(uri);
    }

    private void download(Intent start) {
        File file = new File(start.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(start.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = start.getStringExtra("turtle.rnb.onlinemusic.in.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(start, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = start.getStringArrayListExtra("turtle.rnb.onlinemusic.in.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg",
                // which must match a list entry exactly.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    sendError(start, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // This is -1 when the server sends no length, and the completeness check below is then
            // skipped.
            long total = connection.getContentLength();
            long done = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long lastProgress = -1;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Cancellation is checked once per buffer, so it takes effect within one read
                    // of up to 16384 bytes.
                    if (isCancelled(start)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two a second: each one updates the notification.
                    long now = SystemClock.elapsedRealtime();
                    // The first chunk always reports because lastProgress starts at -1; with
                    // chunks at 0, 200 and 600 ms, reports go out at 0 and 600.
                    if (lastProgress < 0 || now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = broadcast(start, "PROGRESS");
                        progress.putExtra("turtle.rnb.onlinemusic.in.extra.PROGRESS_BYTES", done);
                        progress.putExtra("turtle.rnb.onlinemusic.in.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            if (cancelled) {
                // The cancel path deletes the partial file itself, since send, unlike sendError,
                // does not.
                file.delete();
                send(start, "CANCELLED");
            } else if (total >= 0 && done != total) {
                // For example, a total of 1000 with 800 done gives "Incomplete download: 800 of
                // 1000 bytes" and deletes the file.
                sendError(start, "Incomplete download: " + done + " of " + total + " bytes");
            } else {
                send(start, "DOWNLOADED");
            }
        } catch (IOException e) {
            sendError(start, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCancelled(Intent start) {
        Long cancelTime = cancels.get(start.getStringExtra(EXTRA_FROM_URI));
        // A start intent with no timestamp counts as 0, so any cancel of its URL matches it.
        return cancelTime != null && cancelTime >= start.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    /** The partial file, if any, is deleted. */
    private void sendError(Intent start, String message) {
        new File(start.getStringExtra(EXTRA_TO_PATH)).delete();
        Intent intent = broadcast(start, "ERROR");
        intent.putExtra("turtle.rnb.onlinemusic.in.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void send(Intent start, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(start, name));
    }

    private static Intent broadcast(Intent start, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every start extra lets receivers identify the track without the downloader
        // knowing their keys.
        intent.putExtras(start);
        return intent;
    }
}
