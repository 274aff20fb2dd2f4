/*
 * Saves one in-memory cache map to disk from a worker thread and announces the outcome locally.
 * onStartCommand puts the service in the foreground before IntentService queues the intent.
 * onHandleIntent then looks the map up by file name, serializes it with AudioCacheMap.write and
 * sends the result broadcast. AudioCacheUpdater also uses buildNotification, so both services show
 * the same kind of notification on one channel.
 */
package turtle.rnb.onlinemusic.in;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCache) to that app-private file
 * and broadcasts SAVED or ERROR with FILENAME. Started with startForegroundService, so every start
 * enters the foreground at once; the notification goes when the service ends.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "turtle.rnb.onlinemusic.in.extra.FILENAME";
    /** An id no other notification of the app uses. */
    private static final int NOTIFICATION_ID = AudioCacheSaver.class.getName().hashCode();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground has to run here, before super.onStartCommand. A service started with
        // startForegroundService must enter the foreground promptly, while IntentService only
        // queues the intent and handles it later.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        // Starts as ERROR, so a file name with no registered map is reported as a failure and the
        // file is never opened or created.
        String result = "ERROR";
        if (map != null) {
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("turtle.rnb.onlinemusic.in.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is echoed, whereas AudioCacheLoader copies all the start extras.
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The foreground notification of the services AudioCacheService starts with
     * startForegroundService, on its "audio_cache" channel.
     */
    static Notification buildNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O. The channel is created on the first call, and
            // later calls find it and skip creation, so the first call fixes its name.
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
