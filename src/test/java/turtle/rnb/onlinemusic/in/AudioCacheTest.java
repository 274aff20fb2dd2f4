/*
 * Drives AudioCacheService through start intents and direct calls, then checks the local
 * broadcasts it sends, the files it writes and the item it keeps per URL. A StreamServer serves
 * the track files over HTTP. Each test pulls the next started-service intent from the shadow
 * application and runs that downloader, loader or saver itself, so the test decides when each job
 * happens. Broadcasts are gathered in arrival order, so statuses() can replay one URL's state
 * changes in sequence. Results of work on other threads only show once the main looper has been
 * idled.
 */
package turtle.rnb.onlinemusic.in;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.StreamServer;

/**
 * The jobs of AudioCacheService, against the stand-in server serving stubs/server/files. The
 * services the cache service starts are not run by Robolectric: each test takes the started
 * intent and runs that service itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every action and extra name used here; for example action("DELETE") builds T +
     * "AudioCache.action.DELETE".
     */
    private static final String T = "turtle.rnb.onlinemusic.in.";

    private StreamServer server;
    private String baseUrl;
    private Application app;
    private AudioCacheService service;
    /**
     * Every matching local broadcast, in the order received; tests clear it when only the
     * broadcasts that follow matter.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /** LocalBroadcastManager outlives a test, so each test's services are destroyed at its end. */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NetworkUtils.init(app);
        server = new StreamServer(0, new File("stubs/server/files"), 10, 128, "Test");
        server.start();
        // Built from the port the server reports after it starts, so every track URL points at
        // this test's server.
        baseUrl = "http://localhost:" + server.getPort() + "/files/";
        IntentFilter filter = new IntentFilter();
        // Nine cache broadcasts plus the loader's LOADED below; a broadcast under any other action
        // is never recorded.
        for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(T + "AudioCache.broadcast." + name);
        }
        filter.addAction(T + "AudioCacheLoader.broadcast.LOADED");
        // Needed because an intent only matches a filter that lists every category the intent
        // carries, so broadcasts with CATEGORY_DEFAULT would otherwise be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // One instance per test; a test that needs a second instance with nothing in memory calls
        // startCacheService again.
        service = startCacheService();
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    @Test
    public void downloadWritesTheFileAndPlaysIt() throws Exception {
        String url = baseUrl + "track1.mp3";
        Intent play = new Intent(T + "test.PLAY");
        Intent download = action("DOWNLOAD").putExtra(T + "extra.FROM_URI", url)
                .putExtra(T + "extra.AUTOPLAY", true)
                .putExtra(T + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        // The foreground notification is checked right after the call, before any downloader has
        // run, so it must be posted as soon as the job is accepted.
        service.onStartCommand(download, 0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runFileDownloader();

        // Exactly these three states, in order; any extra or repeated state change for this URL
        // fails the test.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        Intent downloaded = find("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(T + "extra.FROM_URI"));
        File file = new File(downloaded.getStringExtra(T + "extra.TO_PATH"));
        // The written copy must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/track1.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), service.getFilePath(url));
        CacheItem item = service.getItem(url);
        assertTrue(item.stored);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The autoplay PendingIntent goes out as an ordinary broadcast, so it shows among the
        // application's broadcast intents and not in the local list; it must be the first one
        // sent.
        assertEquals(T + "test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void secondDownloadIsAlreadyInCacheAndNoneStartsOffline() throws Exception {
        String url = baseUrl + "track1.mp3";
        // Leaves track1 stored and DOWNLOADED; clearing afterwards keeps only the broadcasts of
        // the second request.
        downloadTrack(url);
        broadcasts.clear();

        service.onStartCommand(action("DOWNLOAD").putExtra(T + "extra.FROM_URI", url), 0, 2);
        idle();
        Intent already = find("ALREADY_IN_CACHE");
        assertEquals(service.getFilePath(url), already.getStringExtra(T + "extra.TO_PATH"));
        // A stored file answers the request with ALREADY_IN_CACHE and its path, and starts no
        // downloader.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With a null active network the service starts no downloader for the new track2 request
        // and still leaves the foreground.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service.onStartCommand(action("DOWNLOAD").putExtra(T + "extra.FROM_URI", baseUrl + "track2.mp3"), 0, 3);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = baseUrl + "track2.mp3";
        downloadTrack(url);
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        // A local file is deleted with no network too.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service.onStartCommand(action("DELETE").putExtra(T + "extra.FROM_URI", url), 0, 2);
        // DELETED can arrive after onStartCommand returns, so the main looper is idled until it
        // appears.
        idleUntil(() -> has("DELETED"));
        assertEquals(file.getPath(), find("DELETED").getStringExtra(T + "extra.TO_PATH"));
        assertFalse(file.exists());
        CacheItem item = service.getItem(url);
        assertFalse(item.stored);
        // The item is kept rather than removed, with stored false and state READY.
        assertEquals(CacheItem.CacheState.READY, item.state);
    }

    @Test
    public void saveThenLoadRoundTrips() throws Exception {
        String url = baseUrl + "track1.mp3";
        String fileName = "round_trip_cache.dat";
        // Downloaded before any cache file is chosen, as by a screen's fallback intent.
        downloadTrack(url);
        // Choosing the cache file starts an AudioCacheLoader for it, taken and run on the next
        // line.
        service.switchToFile(fileName);
        // The file does not exist yet, so this first load ends in ERROR.
        runIntentService(AudioCacheLoader.class);
        idleUntil(() -> has("ERROR"));

        service.onStartCommand(action("SAVE_CACHE"), 0, 2);
        // The saver runs on its own worker thread, so its SAVED broadcast arrives later; it goes
        // into the foreground while it works.
        android.app.Service saver = runIntentService(AudioCacheSaver.class);
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        idleUntil(() -> has("SAVED"));
        assertEquals(fileName, find("SAVED").getStringExtra(T + "extra.FILENAME"));
        // getFileStreamPath resolves the name in the app's private files directory, where the
        // saved cache must now exist.
        assertTrue(app.getFileStreamPath(fileName).exists());

        // A second service instance with nothing in memory reads the file back.
        AudioCacheService.registerCache(fileName, null);
        // Loaded while it is not current, the file is not taken, and can be loaded again once it is.
        AudioCacheService other = startCacheService();
        other.onStartCommand(action("LOAD_CACHE").putExtra(T + "extra.FILENAME", fileName), 0, 1);
        runIntentService(AudioCacheLoader.class);
        // has() and find() only match AudioCache.broadcast actions, so the loader's own LOADED is
        // looked for directly.
        idleUntil(() -> broadcasts.stream().anyMatch(i -> i.getAction().equals(T + "AudioCacheLoader.broadcast.LOADED")));
        other.switchToFile(fileName);
        // Cleared so that has("LOADED") below can only match the second load.
        broadcasts.clear();
        other.onStartCommand(action("LOAD_CACHE").putExtra(T + "extra.FILENAME", fileName), 0, 2);
        runIntentService(AudioCacheLoader.class);
        idleUntil(() -> has("LOADED"));

        CacheItem item = other.getItem(url);
        assertTrue(item.stored);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // Both instances resolve the URL to the same file, so the path was read back from the
        // saved file.
        assertEquals(service.getFilePath(url), other.getFilePath(url));
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        String url = baseUrl + "track1.mp3";
        service.onStartCommand(action("DOWNLOAD").putExtra(T + "extra.FROM_URI", url), 0, 1);
        // Taken before the cancel, so the test holds the queued download intent and runs it after
        // the cancel.
        Intent download = nextStarted(FileDownloader.class);
        service.cancelDownload(url);
        Intent cancel = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The cancel is delivered through onStartCommand before the download is handled, so the
        // download is already cancelled when onHandleIntent takes it.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        idle();

        // No DOWNLOADING state appears: the transfer never began.
        assertEquals(List.of("QUEUED", "CANCELLED"), statuses(url));
        // The item has a path even though nothing was written to it.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void badUrlEndsInError() throws Exception {
        String url = baseUrl + "missing.mp3";
        service.onStartCommand(action("DOWNLOAD").putExtra(T + "extra.FROM_URI", url), 0, 1);
        // While the job is still queued, the service stays in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
        runFileDownloader();

        assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), statuses(url));
        // The server's 404 answer reaches the ERROR broadcast through its FILE extra.
        assertTrue(find("ERROR").getStringExtra(T + "extra.FILE").contains("404"));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private AudioCacheService startCacheService() {
        // Added to services so that tearDown destroys it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private void downloadTrack(String url) throws Exception {
        service.onStartCommand(action("DOWNLOAD").putExtra(T + "extra.FROM_URI", url), 0, 1);
        runFileDownloader();
        // has() only sees broadcasts already delivered; runFileDownloader idles the main looper
        // before returning.
        assertTrue(has("DOWNLOADED"));
    }

    private void runFileDownloader() {
        Intent intent = nextStarted(FileDownloader.class);
        // onHandleIntent is called on the test thread, so the download has finished when it
        // returns; idle() then delivers whatever it posted to the main looper.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        downloader.onHandleIntent(intent);
        idle();
    }

    /** Runs the service's start the way the system would, its job on its own worker thread. */
    private android.app.Service runIntentService(Class<? extends android.app.Service> cls) {
        Intent intent = nextStarted(cls);
        // startCommand hands the intent to the IntentService's worker thread, so its work ends
        // later and callers wait with idleUntil.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    private Intent nextStarted(Class<?> cls) {
        // Each call consumes one recorded startService intent, in start order, and fails when none
        // is left or it names another class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Intent action(String name) {
        return new Intent(T + "AudioCache.action." + name);
    }

    private List<String> statuses(String url) {
        List<String> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Only STATUS_CHANGE broadcasts whose FILE extra is this URL count; for example a
            // track2 change is skipped when url names track1.
            if (intent.getAction().endsWith(".STATUS_CHANGE") && url.equals(intent.getStringExtra(T + "extra.FILE"))) {
                list.add(intent.getStringExtra(T + "extra.STATUS"));
            }
        }
        return list;
    }

    private boolean has(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(T + "AudioCache.broadcast." + name)) return true;
        }
        return false;
    }

    private Intent find(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(T + "AudioCache.broadcast." + name)) return intent;
        }
        // The message lists every broadcast received, so a failure shows what came instead.
        throw new AssertionError("no broadcast " + name + " in " + broadcasts);
    }

    private static void idle() {
        // Runs the tasks already due on the main looper, but not tasks that other threads post
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Work on other threads posts its results to the main looper; waits up to 10 s for it. */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            // The condition is checked after each idle, so one that already holds returns without
            // sleeping.
            if (done.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
