package turtle.rnb.onlinemusic.in;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it with
 * AudioCacheService.registerCache before broadcasting LOADED; FILE_NOT_FOUND or ERROR otherwise.
 * Every broadcast carries the start extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        String result;
        try (InputStream in = openFileInput(fileName)) {
            map.read(in);
            AudioCacheService.registerCache(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("turtle.rnb.onlinemusic.in.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
