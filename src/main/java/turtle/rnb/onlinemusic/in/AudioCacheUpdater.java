package turtle.rnb.onlinemusic.in;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, a file that
 * is not the current one. The map registered under that name is updated if there is one (so it
 * does not later overwrite the file with the old entry), otherwise the file is read. SAVED echoes
 * all the start extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT); ERROR does too. Started with
 * startForegroundService, so every start enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    /** An id no other notification of the app uses. */
    private static final int NOTIFICATION_ID = AudioCacheUpdater.class.getName().hashCode();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"turtle.rnb.onlinemusic.in.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.KEY");
        String path = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try (InputStream in = openFileInput(fileName)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // A new file holds only this entry.
                }
            }
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                map.write(out);
            }
            result = "SAVED";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("turtle.rnb.onlinemusic.in.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
