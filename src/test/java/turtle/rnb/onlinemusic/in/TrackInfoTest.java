/*
 * Runs the same "Track info" checks against each screen activity, one parameterized run per class
 * name. Each setup starts a StreamServer on port 8765 over stubs/server/files, builds the named
 * activity and loads its titles, descriptions and files arrays by name. A test opens the info
 * dialog with trackInfo. That method closes any previous info dialog, picks the context menu item
 * and lets the background lookup finish, and the test then reads the dialog's text views through
 * shown and assertHidden. After each test the server is stopped and the data source registry is
 * reset, so no state carries into the next run.
 */
package turtle.rnb.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import server.StreamServer;

/**
 * "Track info" (context group 6) on each screen, whose tracks are 0 = bundled asset, 1 = remote file,
 * 2 = live stream http://localhost:8765/live (status page served by the stand-in server).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Line separator the expected multi-line texts are joined with.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Song title the server puts on its status page; the live track's title text is expected to
     * end with it.
     */
    private static final String SONG = "Artist - Song, Live";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each name is a class in this package, loaded by reflection in setUp, and also the prefix
        // of its string array resources.
        return Arrays.asList(new Object[][] {{"Audio57052"}, {"Audio57053"}, {"Audio57054"}});
    }

    private final String name;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private StreamServer server;
    private String[] titles;
    private String[] descriptions;
    private String[] files;

    public TrackInfoTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        // The server is started before the activity and stopped in tearDown, so every test begins
        // with the stream reachable.
        startServer();
        host = new Host();
        controller = Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class)).setup();
        host.run();
        // Read after setup because they come from the running activity's resources; indices 0, 1
        // and 2 are the asset, remote file and live stream tracks.
        titles = array("titles");
        descriptions = array("descriptions");
        files = array("files");
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears the static file descriptor transform that the asset test installs, which would
        // otherwise carry into later tests.
        DataSource.reset();
    }

    @Test
    public void liveStreamShowsStatusAndSkipsLookupAfterFailure() throws Exception {
        // Opening the live url and reading one byte makes the server count a listener, so the
        // status page reports 1 current, 1 peak and 1 unique while the stream stays open.
        try (InputStream listener = new URL(files[2]).openStream()) {
            listener.read(); // one listener on the stream
            trackInfo(2);
        }
        // Title text is the item title, a blank line, then the song title read from the status
        // page.
        assertEquals(titles[2] + NL + NL + SONG, shown(R.id.title_text));
        // Max 50 and 128 kbps are the values passed to the server in startServer.
        assertEquals("Stream is online" + NL + "Listeners: 1 (1 total)" + NL + "Peak listeners: 1" + NL
                + "Max listeners: 50" + NL + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertEquals(descriptions[2], shown(R.id.description_text));

        // With the server stopped the status request fails, so the dialog falls back to the title
        // and description.
        server.stop(); // the next lookup fails: title and description only
        trackInfo(2);
        assertEquals(titles[2], shown(R.id.title_text));
        assertHidden(R.id.shoutcast_text, R.id.artist_text, R.id.album_text, R.id.year_text);
        assertEquals(descriptions[2], shown(R.id.description_text));

        // Once a lookup of this stream has failed, the screen does not ask it again: the title
        // stays plain although the server answers.
        startServer(); // the failed stream is not asked again, although its server is back
        trackInfo(2);
        assertEquals(titles[2], shown(R.id.title_text));
        assertHidden(R.id.shoutcast_text);
    }

    @Test
    public void remoteFileShowsTagsAndSurvivesRotation() throws Exception {
        // The remote track must point at the local server's files path, so the tags below are
        // keyed by that exact url.
        assertTrue(files[1], files[1].startsWith("http://localhost:8765/files/"));
        // The metadata shadow returns values keyed by data source, so a retriever opened on
        // files[1] sees these four tags.
        tag(files[1], MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        tag(files[1], MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        tag(files[1], MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        tag(files[1], MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        trackInfo(1);
        // The second round repeats the same checks on the recreated activity.
        for (int round = 0; round < 2; round++) {
            assertEquals("Tagged Title", shown(R.id.title_text));
            assertEquals("The Artist", shown(R.id.artist_text));
            assertEquals("The Album", shown(R.id.album_text));
            assertEquals("2001", shown(R.id.year_text));
            assertHidden(R.id.shoutcast_text);
            assertEquals(descriptions[1], shown(R.id.description_text)); // the tags have no description
            if (round == 0) {
                // Dialog id 2 is the managed info dialog; it has to be showing before the recreate
                // for its restoration to be tested.
                assertTrue(shadowOf(controller.get()).getDialogById(2).isShowing());
                controller.recreate();
                host.run();
                // Android restores a managed dialog that was showing (create, prepare, show); Robolectric doesn't.
                controller.get().showDialog(2);
                // The dialog on screen must hold the recreated activity's trackInfoView, not a
                // view from the destroyed instance.
                assertSame(ReflectionHelpers.getField(controller.get(), "trackInfoView"), dialogView(R.id.scrollview));
            }
        }
    }

    @Test
    public void assetShowsTagsOrItemTitleWhenItCannotBeOpened() throws Exception {
        // Every asset file descriptor stands for the same data source here; it has no title tag.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Only artist and year are tagged, so the title falls back to the item title and the album
        // row is hidden.
        tag("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Maker");
        tag("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        trackInfo(0);
        assertEquals(titles[0], shown(R.id.title_text));
        assertEquals("Bell Maker", shown(R.id.artist_text));
        assertEquals("1999", shown(R.id.year_text));
        assertHidden(R.id.album_text, R.id.shoutcast_text);
        assertEquals(descriptions[0], shown(R.id.description_text));

        Playlist playlist = ReflectionHelpers.getField(controller.get(), "playlist");
        // Pointing item 0 at an asset name that does not exist makes opening it fail, leaving only
        // the item title and, per screen, the description.
        playlist.getItem(0).url = "missing.wav";
        trackInfo(0);
        assertEquals(titles[0], shown(R.id.title_text));
        assertHidden(R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text);
        // Audio57052 hides the description in this case; the other two screens keep it.
        if (name.equals("Audio57052")) { // D4: 52 blanks the description
            assertHidden(R.id.description_text);
        } else {
            assertEquals(descriptions[0], shown(R.id.description_text));
        }
    }

    @Test
    public void cancellingProgressDialogCancelsLookup() throws Exception {
        // Holds the serial AsyncTask queue, so the lookup is still waiting when the dialog is cancelled.
        CountDownLatch gate = new CountDownLatch(1);
        // Occupies the serial executor until gate opens, so the lookup task queued behind it
        // cannot start.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Dialog progress;
        AsyncTask<?, ?, ?> lookup;
        // The finally releases the gate even if an assertion fails, so the blocked executor thread
        // cannot hang later tests.
        try {
            selectTrackInfo(1);
            // Selecting the item shows a progress dialog first and stores the pending task in
            // infoTask.
            progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            lookup = ReflectionHelpers.getField(controller.get(), "infoTask");
            assertNotNull(lookup);
            progress.cancel();
            // Idling the main looper delivers the cancel listener while the task is still queued
            // behind the gate.
            ShadowLooper.idleMainLooper(); // the cancel listener runs before the lookup could start
        } finally {
            gate.countDown();
        }
        // Releasing the gate and running the host lets the queue drain past the cancelled task.
        host.run();

        // The task is cancelled, the screen has cleared infoTask, pendingItem and
        // showingTrackInfo, and no newer dialog was shown, so no result reached the screen.
        assertTrue(lookup.isCancelled());
        assertFalse(progress.isShowing());
        assertNull(ReflectionHelpers.getField(controller.get(), "infoTask"));
        assertNull(ReflectionHelpers.getField(controller.get(), "pendingItem"));
        assertFalse((Boolean) ReflectionHelpers.getField(controller.get(), "showingTrackInfo"));
        assertSame(progress, ShadowDialog.getLatestDialog()); // no info dialog
    }

    /** Closes a shown info dialog with OK, picks "Track info" in the track's context menu, lets the lookup finish. */
    private void trackInfo(int track) {
        // The latest dialog may be a previous info dialog or a progress dialog; only a showing
        // AlertDialog is closed with its positive button.
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown instanceof AlertDialog && shown.isShowing()) {
            ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run();
            // Android prepares a managed dialog on every showDialog; Robolectric only when it creates it.
            controller.get().removeDialog(2);
        }
        selectTrackInfo(track);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The lookup has finished only once the latest dialog is the info dialog rather than the
        // progress dialog.
        assertTrue(dialog.isShowing() && !(dialog instanceof ProgressDialog));
    }

    private void selectTrackInfo(int track) {
        Activity screen = controller.get();
        // A real menu builder collects the items the screen adds for this track position.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuListener) screen).onCreateContextMenu(menu, track);
        MenuItem info = null;
        // Finds the item by its localized title; if several match, the last one is used.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                info = menu.getItem(i);
            }
        }
        assertNotNull("no Track info item", info);
        // Group 6 is the track info context group; the assertion catches an item moved to another
        // group.
        assertEquals(6, info.getGroupId());
        // Dispatches the choice the way the platform does after a long press on the track.
        screen.onContextItemSelected(info);
    }

    private void startServer() throws Exception {
        // Port 8765 matches the urls in the track arrays; 50 max listeners, 128 kbps and SONG are
        // what the status page reports.
        server = new StreamServer(8765, new File("stubs/server/files"), 50, 128, SONG);
        server.start();
    }

    private String[] array(String kind) {
        Activity screen = controller.get();
        // The resource name joins the screen name and kind, e.g. Audio57053_track_files; an
        // unknown name makes getIdentifier return 0 and getStringArray throw.
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name + "_track_" + kind, "array", screen.getPackageName()));
    }

    private static void tag(String source, int key, String value) {
        // Registers one tag for one data source string; a retriever opened on another source does
        // not see it.
        ShadowMediaMetadataRetriever.addMetadata(source, key, value);
    }

    private static View dialogView(int id) {
        // Always reads the most recent dialog, so callers must have the info dialog on top.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The text of a view of the info dialog, which must be visible. */
    private static String shown(int id) {
        TextView view = (TextView) dialogView(id);
        // Fails when the view is GONE or INVISIBLE, so shown also checks visibility.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void assertHidden(int... ids) {
        for (int id : ids) {
            // Hidden means GONE; an INVISIBLE view fails this check.
            assertEquals(View.GONE, dialogView(id).getVisibility());
        }
    }
}
