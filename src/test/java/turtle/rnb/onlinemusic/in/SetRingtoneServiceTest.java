/*
 * Runs SetRingtoneService under Robolectric and checks what it does in three places. A fake media
 * content provider under the "media" authority records every inserted row, a local broadcast
 * receiver records each result action, and RingtoneManager reports the default sound that was set.
 * Each test builds an intent with the item, the asset folder and the sound type. It then runs the
 * handler on the test thread and drains the main looper so the broadcasts arrive before the
 * assertions.
 */
package turtle.rnb.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The host's media store, which Robolectric lacks: keeps the inserted rows, ids from 1. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows in insert order; a row's position plus one is the id handed back for it, which is
         * why the loop test expects id i + 1 for the i-th insert.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Queries return no cursor, so the tests read the inserted values straight from rows
         * instead of through the provider.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after adding, e.g. the second insert returns the given uri
            // with /2 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }
    }

    /** A bundled asset folder of the app (Audio57052's playlist) holding chime.wav. */
    private static final String FOLDER = "Audio57052/playlist_1";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of delivered broadcasts in arrival order; JUnit builds a new instance per test, so
     * each test starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() {
        // Registers the provider under the authority MediaStore uris use, so the service's inserts
        // land in media.rows.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent matches only if the filter holds every category the intent carries, so adding
        // the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void setsAnAssetAsEachKindOfSound() {
        // The three arrays are parallel: index i pairs a sound type with the media flag column and
        // the public folder expected for it.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            // The same chime.wav is used for every type, so only the destination folder and the
            // flag differ between rounds; provider rows and broadcasts accumulate across rounds.
            handle(new AudioItem("chime.wav", "Chime", null, "asset"), FOLDER, types[i]);

            // the default sound is the row just inserted, whose file is the copy in the type's folder
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertEquals("media", uri.getAuthority());
            assertEquals(i + 1, ContentUris.parseId(uri));
            ContentValues row = media.rows.get(i);
            // The DATA column holds the path of the copied file, which must exist and sit directly
            // in the public folder for this type.
            File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(file.isFile());
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), file.getParentFile());
            assertTrue(row.getAsBoolean(flags[i]));
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(i));
        }
    }

    @Test
    public void missingAssetSendsError() {
        // The asset name does not exist in the folder, so the copy cannot succeed.
        handle(new AudioItem("missing.wav", "Missing", null, "asset"), FOLDER, RingtoneManager.TYPE_RINGTONE);

        // Exactly one broadcast, the error, and no success action.
        assertEquals(List.of(SetRingtoneService.ACTION_ERROR), broadcasts);
        // No default sound is set and nothing was inserted, so a failed copy has to stop the
        // service before the media store is touched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(media.rows.isEmpty());
    }

    private void handle(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // onHandleIntent is called directly instead of through startService, so the work runs
        // synchronously; create() first attaches the service to its context.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so idling it is what hands them
        // to the receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
