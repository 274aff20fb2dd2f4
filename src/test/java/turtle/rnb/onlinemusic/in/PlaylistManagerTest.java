/*
 * Drives the three playlist manager services, one parameter row per screen number, by starting
 * their action intents on the app and running the host until it is idle. Each run() collects what
 * the manager broadcast on the local broadcast manager and compares it as "ACTION STATUS" strings.
 * The helpers loadIntent, prefix, hand, current and status send each call to the matching
 * manager's own statics, because the three managers offer the same operations under different
 * method names. setUp clears the handed playlist and registers for the manager's five broadcast
 * actions. tearDown reverses this and also destroys the host's player and cache.
 */
package turtle.rnb.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static turtle.rnb.onlinemusic.in.Audio57054_PlaylistManager.EXTRA_FILENAME;
import static turtle.rnb.onlinemusic.in.Audio57054_PlaylistManager.EXTRA_MAX_AGE_MILLISECS;
import static turtle.rnb.onlinemusic.in.Audio57054_PlaylistManager.EXTRA_PLAYLIST_ID;
import static turtle.rnb.onlinemusic.in.Audio57054_PlaylistManager.EXTRA_STATUS;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StreamServer;

/**
 * The LOAD, EXPAND, SAVE and CANCEL jobs of the three playlist managers, driven with the intents
 * their screens send (shared extras, per-screen actions under getActionPrefix()), and the refresh
 * item of the two expandable screens. Screen 53's list has no podcast entry, so its expansion
 * passes the entries through; its screen never expands but its manager offers every job.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    private static final long DAY = 86400000L;

    /**
     * The #-pattern prints the number without grouping, so a test name reads Audio57052 rather
     * than Audio57,052.
     */
    @Parameters(name = "Audio{0,number,#}")
    public static List<Object[]> managers() {
        // Each row holds the screen number, the key the manager gives the expanded playlist as its
        // name, and the comma-joined titles expected after expansion.
        return Arrays.asList(new Object[][] {
                {57052, "Audio57052/playlist_1", "Chime,Track One,Live Radio,Episode One,Episode Two"},
                {57053, "Audio57053/playlist_2", "Bell,Track Two,Live Radio"},
                {57054, "Audio57054/playlist_3", "Beep,Track Two,Live Radio,Episode One,Episode Two"}});
    }

    private final int n;
    private final String key;
    private final List<String> expandedTitles;
    private final String file;
    private final Class<? extends Activity> screen;
    private final Class<?> manager;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private StreamServer server;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagerTest(int n, String key, String expandedTitles) throws ClassNotFoundException {
        this.n = n;
        this.key = key;
        // Splitting on commas means an expected title can never contain a comma.
        this.expandedTitles = Arrays.asList(expandedTitles.split(","));
        // For example, n = 57052 gives "Audio57052_playlist.json", the file the LOAD and SAVE
        // intents name.
        file = "Audio" + n + "_playlist.json";
        // Loaded by name, so a missing screen or manager class fails the constructor with
        // ClassNotFoundException before any test runs.
        screen = Class.forName("turtle.rnb.onlinemusic.in.Audio" + n).asSubclass(Activity.class);
        manager = Class.forName("turtle.rnb.onlinemusic.in.Audio" + n + "_PlaylistManager");
    }

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        host = new Host();
        // The managers hold the handed playlist in a static, so it is cleared here so that one
        // test's list cannot carry into the next.
        hand(null);
        IntentFilter filter = new IntentFilter();
        // Covers every outcome the tests expect: a load, a missed load, an expansion, a save, and
        // an error.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // A broadcast that carries the default category matches only a filter that lists it;
        // broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Only the refresh test builds a screen, so controller stays null in every other test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Host keeps the player and cache it created; their receivers would outlive the test on
        // the process-wide LocalBroadcastManager (and answer another class's broadcasts).
        host.cache.onDestroy();
        host.player.onDestroy();
        // Clears the static playlist again so a list handed by this test does not reach another
        // class.
        hand(null);
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loadGivesTheSavedPlaylistOrSaysWhyNot() throws Exception {
        // When no file exists, the reason appears both in the broadcast's status extra and in the
        // status the manager persists.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(loadIntent()));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        Playlist saved = fromResources();
        saved.setCurrentIndex(1);
        new Playlist.PlaylistLoader(saved).write(host.app, file);
        assertEquals(List.of("PLAYLIST_LOADED"), run(loadIntent()));
        assertEquals(file, broadcasts.get(0).getStringExtra(EXTRA_FILENAME));
        assertEquals(screen.getName(), broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        // LOAD builds a new object from the file, so it is compared with matches() rather than by
        // identity.
        assertNotSame(saved, current());
        assertTrue(saved.matches(current()));
        assertEquals(PlaylistStatus.FRESH, status());

        // Two days old, loaded with the one-day limit of the screens' own LOAD intents.
        File json = new File(host.app.getFilesDir(), file);
        String text = new String(Files.readAllBytes(json.toPath()), "UTF-8");
        // Only the first "timestamp" field is rewritten, which leaves the tracks intact and ages
        // the file by two days.
        Files.write(json.toPath(), text.replaceFirst("\"timestamp\":\\d+",
                "\"timestamp\":" + (System.currentTimeMillis() - 2 * DAY)).getBytes("UTF-8"));
        // A file about 172,800,000 ms old is older than the 86,400,000 ms limit, so the manager
        // answers STALE and does not load it.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(loadIntent().putExtra(EXTRA_MAX_AGE_MILLISECS, DAY)));
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void expandReplacesThePodcastByItsEpisodesAndSavesThem() {
        // The empty base stands in for what a screen hands its manager before expanding.
        hand(screenBase());
        // The player holds this list unexpanded, so it takes the expanded one.
        host.player.setPlaylist(fromResources());
        // EXPAND comes first and SAVE follows, because expandIntent sets
        // EXTRA_SAVE_AFTER_EXPANDING.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent()));
        assertEquals(screen.getName(), broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(expandedTitles, titles(current()));
        // The manager passes the very same object to the player, not a copy.
        assertSame(current(), host.player.getPlaylist());
        assertEquals(key, current().name);
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the handed list forces the next LOAD to read the saved file, which proves the
        // expansion was written.
        hand(null);
        assertEquals(List.of("PLAYLIST_LOADED"), run(loadIntent()));
        assertEquals(expandedTitles, titles(current()));
    }

    @Test
    public void saveWritesTheHandedPlaylistOrReportsAnError() {
        // With nothing handed, SAVE reports ERROR_SAVING together with the filename and writes
        // nothing.
        assertEquals(List.of("ERROR ERROR_SAVING"), run(action("SAVE").putExtra(EXTRA_FILENAME, file)));
        assertEquals(file, broadcasts.get(0).getStringExtra(EXTRA_FILENAME));
        assertFalse(new File(host.app.getFilesDir(), file).exists());

        hand(fromResources());
        assertEquals(List.of("PLAYLIST_SAVED"), run(action("SAVE").putExtra(EXTRA_FILENAME, file)));
        assertEquals(file, broadcasts.get(0).getStringExtra(EXTRA_FILENAME));
        assertTrue(new File(host.app.getFilesDir(), file).exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void cancelBeforeExpandReportsCancelledOnce() {
        Playlist base = screenBase();
        hand(base);
        // CANCEL is delivered before EXPAND starts, so the expansion reports one cancellation and
        // leaves the handed base current.
        host.app.startService(action("CANCEL"));
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), run(expandIntent()));
        assertEquals(base.id, broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertSame(base, current());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void refreshItemExpandsTheListTheScreenShows() throws Exception {
        // A saved unexpanded list makes the new screen show the original rows before the refresh.
        new Playlist.PlaylistLoader(fromResources()).write(host.app, file);
        controller = Robolectric.buildActivity(screen).setup();
        Activity activity = controller.get();
        host.run();
        assertEquals(titles(fromResources()), rows(activity));

        MenuItem refresh = menu(activity).findItem(R.id.refresh);
        // This screen's arrays contain no podcast entry, so its menu has no refresh item.
        if (n == 57053) {
            // No podcast entry: the screen offers no refresh.
            assertNull(refresh);
            return;
        }
        // Returns true only when the menu handled the refresh id.
        assertTrue(menu(activity).performIdentifierAction(R.id.refresh, 0));
        // The action view stays expanded while the expansion runs and collapses once host.run()
        // has let it finish.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertEquals(expandedTitles, rows(activity));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    // ---- the intents and statics each screen uses with its own manager

    private Intent loadIntent() {
        // 57054 names its factory buildLoadIntent, while the other two name it createLoadIntent.
        return n == 57052 ? Audio57052_PlaylistManager.createLoadIntent(host.app, file)
                : n == 57053 ? Audio57053_PlaylistManager.createLoadIntent(host.app, file)
                : Audio57054_PlaylistManager.buildLoadIntent(host.app, file);
    }

    private String prefix() {
        return n == 57052 ? Audio57052_PlaylistManager.getActionPrefix()
                : n == 57053 ? Audio57053_PlaylistManager.getActionPrefix()
                : Audio57054_PlaylistManager.getActionPrefix();
    }

    private void hand(Playlist playlist) {
        if (n == 57052) {
            Audio57052_PlaylistManager.setCurrentPlaylist(playlist);
        } else if (n == 57053) {
            Audio57053_PlaylistManager.setPlaylist(playlist);
        } else {
            Audio57054_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Playlist current() {
        return n == 57052 ? Audio57052_PlaylistManager.getCurrentPlaylist()
                : n == 57053 ? Audio57053_PlaylistManager.getPlaylist()
                : Audio57054_PlaylistManager.getCurrentPlaylist();
    }

    private PlaylistStatus status() {
        // The status is read back through the context, so it reflects what the manager stored
        // rather than an in-memory field.
        return n == 57052 ? Audio57052_PlaylistManager.getStatus(host.app)
                : n == 57053 ? Audio57053_PlaylistManager.readStatus(host.app)
                : Audio57054_PlaylistManager.getSavedStatus(host.app);
    }

    private Intent action(String name) {
        // Actions are named prefix + "action." + name and addressed explicitly to the manager
        // class.
        return new Intent(prefix() + "action." + name, null, host.app, manager);
    }

    /** As the screens' expandPlaylist: the four arrays, the file, and save after expanding. */
    private Intent expandIntent() {
        // The extra keys are taken from Audio57054_PlaylistManager for every n, which relies on
        // the three managers sharing these extras.
        return action("EXPAND")
                .putExtra(Audio57054_PlaylistManager.EXTRA_FILES_RES_ID, array("files"))
                .putExtra(Audio57054_PlaylistManager.EXTRA_TITLES_RES_ID, array("titles"))
                .putExtra(Audio57054_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, array("descriptions"))
                .putExtra(Audio57054_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, array("types"))
                .putExtra(EXTRA_FILENAME, file)
                .putExtra(Audio57054_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /** The empty base a screen hands its manager before EXPAND. */
    private Playlist screenBase() {
        // No tracks are added, so the built playlist has only its key and id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.key = key;
        expander.playlistId = screen.getName();
        return expander.build();
    }

    /** The list a screen builds from its arrays, podcast entry as it is. */
    private Playlist fromResources() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.key = key;
        expander.playlistId = screen.getName();
        // The four arrays are read in the order files, titles, descriptions, types.
        return expander.withResources(host.app, array("files"), array("titles"), array("descriptions"), array("types"))
                .build();
    }

    private int array(String kind) {
        // For example, n = 57054 with kind "types" resolves Audio57054_track_types; getIdentifier
        // returns 0 when no such array exists.
        return host.app.getResources().getIdentifier("Audio" + n + "_track_" + kind, "array", host.app.getPackageName());
    }

    /** Starts the intent, runs the managers to rest; the broadcasts as "ACTION STATUS". */
    private List<String> run(Intent intent) {
        // Clearing first keeps broadcasts from an earlier run out of the result.
        broadcasts.clear();
        host.app.startService(intent);
        host.run();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA_STATUS);
            // Strips prefix + "broadcast." and appends the status after a space only when the
            // extra is present, giving for example "PLAYLIST_NOT_LOADED STALE".
            names.add(broadcast.getAction().substring((prefix() + "broadcast.").length())
                    + (status == null ? "" : " " + status));
        }
        return names;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    private static Menu menu(Activity activity) {
        return findToolbar(activity.getWindow().getDecorView()).getMenu();
    }

    /**
     * A depth-first search that returns the first Toolbar in child order, or null when the tree
     * has none.
     */
    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar)view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                Toolbar toolbar = findToolbar(((ViewGroup)view).getChildAt(i));
                if (toolbar != null) {
                    return toolbar;
                }
            }
        }
        return null;
    }

    private static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        for (View row : Host.rows(activity)) {
            rows.add(((TextView)row.findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }
}
