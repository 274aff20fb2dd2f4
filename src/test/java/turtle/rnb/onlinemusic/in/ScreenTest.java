/*
 * Opens each audio screen with an explicit intent and drives it through clicks and menu
 * selections. After each action, host.run() lets the player service and the screen settle before
 * the test checks both the service state and the views. Time advances through the main looper's
 * idleFor, so playback positions, track ends and the blinking label are checked in exact
 * milliseconds. Resources specific to a screen are resolved as its simple class name plus a
 * suffix.
 */
package turtle.rnb.onlinemusic.in;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import server.StreamServer;

/** Each audio screen as the app joins it: real views, real options menu, the host's services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Each test name shows the run index and the screen class.
     */
    @Parameters(name = "{index}: {0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio57052.class}, {Audio57053.class}, {Audio57054.class}});
    }

    private final Class<? extends AndromoActivity> screen;
    private StreamServer server;
    private Host host;
    /**
     * Replaced on every open(); tests that reopen a screen first destroy the previous one.
     */
    private ActivityController<? extends AndromoActivity> controller;

    public ScreenTest(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        host = new Host();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startShowsTitleListControlsAndMenuAndSurvivesRotation() {
        Activity a = open(new Intent());
        // res resolves, for example, Audio57052_activity_title for the Audio57052 screen.
        assertEquals(a.getString(res("string", "_activity_title")), ((AppCompatActivity)a).getSupportActionBar().getTitle());
        assertEquals(expectedTitles(a), titles(a));
        for (int id : new int[] {R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertTrue(shown(a, id));
        }
        Menu menu = menu(a);
        for (int id : new int[] {R.id.share, R.id.goto_current_track, R.id.shuffle_mode_on, R.id.repeat_mode_all, R.id.stop}) {
            assertNotNull(menu.findItem(id));
        }
        // The cache service's loader ran on the bind: the screen's old cache file, absent on a
        // fresh install, is marked not found.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0)
                .getBoolean("notfound_" + screen.getSimpleName() + "_cache.dat", false));

        // Recreating simulates a rotation; host.run() lets the new instance rebind before it is
        // read.
        controller.recreate();
        host.run();
        a = controller.get();
        assertEquals(expectedTitles(a), titles(a));
        assertEquals(track(a, 0), text(a, R.id.track_title));
        assertTrue(host.player.isPlaying());
    }

    @Test
    public void rowTapPlaysThatTrack() {
        Activity a = open(new Intent());
        Host.rows(a).get(1).performClick();
        host.run();
        // 5500 ms of play shows as "0:05" because seconds are truncated, and the 60000 ms length
        // shows as "1:00" and sets the seek bar's maximum.
        idle(5500);
        assertEquals(track(a, 1), host.player.getCurrentItem().title);
        assertTrue(host.player.isPlaying());
        assertEquals(track(a, 1), text(a, R.id.track_title));
        assertTrue(shown(a, R.id.pause));
        assertFalse(shown(a, R.id.play));
        assertEquals(60000, ((SeekBar)a.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:05", text(a, R.id.time_current));
        assertEquals("1:00", text(a, R.id.time_total));
        View row = Host.rows(a).get(1);
        assertTrue(row.isActivated());
        // The playing row shows ic_play, and a paused row shows ic_pause.
        assertEquals(R.drawable.ic_play, icon(row.findViewById(R.id.play_state)));
        assertFalse(Host.rows(a).get(0).isActivated());
    }

    @Test
    public void controlsActOnTheServiceAndFollowIt() {
        Activity a = open(new Intent());
        click(a, R.id.pause);
        assertTrue(host.player.isPaused());
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
        assertEquals(R.drawable.ic_pause, icon(Host.rows(a).get(0).findViewById(R.id.play_state)));
        click(a, R.id.play);
        assertTrue(host.player.isPlaying());
        assertTrue(shown(a, R.id.pause));
        click(a, R.id.next);
        assertEquals(track(a, 1), host.player.getCurrentTitle());
        assertEquals(track(a, 1), text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals(track(a, 0), host.player.getCurrentTitle());
        assertEquals(track(a, 0), text(a, R.id.track_title));

        SeekBar bar = a.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would: start tracking, progress with fromUser true,
        // then stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(30000);
        drag.onProgressChanged(bar, 30000, true);
        drag.onStopTrackingTouch(bar);
        host.run();
        // Seeking to 30000 ms moves the player there and the label reads "0:30".
        assertEquals(30000, host.player.getPosition());
        assertEquals("0:30", text(a, R.id.time_current));

        select(a, R.id.stop);
        assertTrue(host.player.isStopped());
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
        // Stopping resets the current time label to "0:00".
        assertEquals("0:00", text(a, R.id.time_current));
    }

    @Test
    public void pausedTimeLabelBlinks() {
        Activity a = open(new Intent());
        click(a, R.id.pause);
        View time = a.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        // While paused, each 500 ms step toggles the label: invisible, visible, invisible,
        // visible.
        for (int i = 0; i < 4; i++) {
            idle(500);
            seen.add(time.getVisibility());
        }
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), seen);
        idle(500);
        click(a, R.id.play);
        // After play resumes, the label stays visible.
        idle(1500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPrevMoveTheListWhileTheServicePlaysAnotherScreen() {
        Activity a = open(new Intent());
        controller.pause().stop();
        // Picks a second screen that differs from the one under test: 57052 when testing 57053,
        // otherwise 57053.
        Class<? extends AndromoActivity> otherScreen = screen == Audio57053.class ? Audio57052.class : Audio57053.class;
        ActivityController<? extends AndromoActivity> other = Robolectric.buildActivity(otherScreen).setup();
        host.run();
        // The service now plays the other screen's second track.
        Host.rows(other.get()).get(1).performClick();
        host.run();
        String playing = host.player.getCurrentTitle();
        other.pause().stop();
        controller.restart().start().resume();
        host.run();

        // Back on the first screen, two nexts move the highlight from row 0 to row 2 and prev
        // moves it to row 1, while the service keeps playing the other screen's track.
        click(a, R.id.next);
        click(a, R.id.next);
        assertTrue(Host.rows(a).get(2).isActivated());
        assertFalse(Host.rows(a).get(0).isActivated());
        click(a, R.id.prev);
        assertTrue(Host.rows(a).get(1).isActivated());
        assertFalse(Host.rows(a).get(2).isActivated());
        assertEquals(playing, host.player.getCurrentTitle());
        assertTrue(host.player.isPlaying());
    }

    @Test
    public void shuffleAndRepeatChangeShowAndSurviveARestart() {
        Activity a = open(new Intent());
        // The shuffle indicator switches from SEQUENTIAL to SHUFFLE, and the repeat indicator
        // below switches from OFF to ONE_TRACK.
        click(a, R.id.indicator_shuffle);
        assertModes(a, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        select(a, R.id.shuffle_mode_off);
        assertModes(a, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        select(a, R.id.shuffle_mode_on);
        click(a, R.id.indicator_repeat);
        assertModes(a, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
        select(a, R.id.repeat_mode_all);
        assertModes(a, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);

        // After a full destroy and a reopen, the modes and the checked menu items must be
        // unchanged.
        controller.pause().stop().destroy();
        a = open(new Intent());
        assertModes(a, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        Menu menu = menu(a);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shuffleOnShowsTheNewOrderAndARowTapPlaysThatRow() {
        Activity a = open(new Intent());
        // A seed that moves the second row in every screen.
        ReflectionHelpers.<Random>getStaticField(Playlist.class, "RANDOM").setSeed(1);
        click(a, R.id.indicator_shuffle);
        Playlist shuffled = host.player.getPlaylist();
        List<String> order = new ArrayList<>();
        for (int i = 0; i < shuffled.size(); i++) {
            order.add(shuffled.getItem(i).title);
        }
        // The rows follow the player's shuffled order, and a row tap plays the item at that
        // shuffled position.
        assertEquals(order, titles(a));
        assertTrue(Host.rows(a).get(shuffled.getCurrentIndex()).isActivated());
        Host.rows(a).get(1).performClick();
        host.run();
        assertEquals(order.get(1), host.player.getCurrentItem().title);
    }

    @Test
    public void gotoCurrentTrackBringsThePlayingRowIntoView() {
        Activity a = open(new Intent().putExtra("AutoPlayTrack", 99));
        // One row's height is used as the window, so firstShown gives exactly the row scrolled
        // into view.
        int height = Host.rows(a).get(0).getHeight();
        select(a, R.id.goto_current_track);
        // With this extra no track is current, so goto shows the no_current_track toast and the
        // list stays at row 0.
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertEquals(0, firstShown(a, height));

        // Resetting the toasts lets the later null check see only toasts raised after this point.
        ShadowToast.reset();
        List<View> rows = Host.rows(a);
        rows.get(rows.size() - 1).performClick();
        host.run();
        // Tapping the last row alone does not scroll; only the goto item brings it into view.
        assertEquals(0, firstShown(a, height));
        // Measured before the looper runs the window's own layout pass at the full screen height.
        a.onOptionsItemSelected(menu(a).findItem(R.id.goto_current_track));
        assertEquals(rows.size() - 1, firstShown(a, height));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void trackEndMovesOnByTheRepeatMode() {
        Activity a = open(new Intent());
        // 61000 ms runs past the 60000 ms track, so with repeat off play moves from track 0 to
        // track 1.
        idle(61000);
        host.run();
        assertEquals(track(a, 1), host.player.getCurrentTitle());
        assertEquals(track(a, 1), text(a, R.id.track_title));
        assertTrue(host.player.isPlaying());

        // With ONE_TRACK, another track end replays track 1 and its row stays highlighted.
        select(a, R.id.repeat_mode_single);
        idle(61000);
        host.run();
        assertEquals(track(a, 1), host.player.getCurrentTitle());
        assertTrue(host.player.isPlaying());
        assertTrue(Host.rows(a).get(1).isActivated());
    }

    @Test
    public void notificationOpensThePlayingScreen() {
        open(new Intent());
        idle(5000);
        // The foreground notification's content intent must target this screen and carry
        // fromNotification = true.
        Notification notification = shadowOf(host.player).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        controller.pause().stop().destroy();
        // Reopening from the tap keeps playback going: the position is at least 5000 ms, shown as
        // "0:05".
        Activity a = open(tap);
        assertTrue(host.player.isPlaying());
        assertTrue(host.player.getPosition() >= 5000);
        assertEquals(track(a, 0), text(a, R.id.track_title));
        assertEquals("0:05", text(a, R.id.time_current));
        assertTrue(shown(a, R.id.pause));
        assertTrue(Host.rows(a).get(0).isActivated());
    }

    private Activity open(Intent intent) {
        // setClass pins the intent to the screen under test while keeping the caller's extras.
        controller = Robolectric.buildActivity(screen, intent.setClass(host.app, screen)).setup();
        host.run();
        return controller.get();
    }

    private void assertModes(Activity a, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        assertEquals(shuffle, host.player.getShuffleMode());
        assertEquals(repeat, host.player.getRepeatMode());
        ImageView prev = a.findViewById(R.id.prev);
        ImageView shuffleIcon = a.findViewById(R.id.indicator_shuffle);
        ImageView repeatIcon = a.findViewById(R.id.indicator_repeat);
        // An indicator drawn with the same color filter as prev counts as active: shuffle when
        // SHUFFLE, repeat when not OFF.
        assertEquals(shuffle == Playlist.ShuffleMode.SHUFFLE, prev.getColorFilter().equals(shuffleIcon.getColorFilter()));
        assertEquals(repeat != Playlist.RepeatMode.OFF, prev.getColorFilter().equals(repeatIcon.getColorFilter()));
        // ONE_TRACK shows the repeat-one icon; every other mode shows the plain repeat icon.
        assertEquals(repeat == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                icon(repeatIcon));
    }

    private void click(Activity a, int id) {
        // performClick returns true only when a listener ran, so a control with no handler fails
        // here.
        assertTrue(a.findViewById(id).performClick());
        host.run();
    }

    private void select(Activity a, int id) {
        a.onOptionsItemSelected(menu(a).findItem(id));
        host.run();
    }

    private static Menu menu(Activity a) {
        // Invalidating and idling rebuilds the menu, so checked states reflect the current modes.
        a.invalidateOptionsMenu();
        shadowOf(getMainLooper()).idle();
        return shadowOf(a).getOptionsMenu();
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<String> titles(Activity a) {
        List<String> titles = new ArrayList<>();
        for (View row : Host.rows(a)) {
            titles.add(((TextView)row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The screen's track titles, each podcast entry replaced by the stand-in feed's two episodes. */
    private List<String> expectedTitles(Activity a) {
        List<String> titles = new ArrayList<>(Arrays.asList(a.getResources().getStringArray(res("array", "_track_titles"))));
        // Replacing index 3 and appending the second episode matches the rows only when the
        // podcast is the fourth and last entry.
        if (hasPodcast(a)) {
            titles.set(3, "Episode One");
            titles.add("Episode Two");
        }
        return titles;
    }

    private boolean hasPodcast(Activity a) {
        return Arrays.asList(a.getResources().getStringArray(res("array", "_track_types"))).contains("podcast");
    }

    private String track(Activity a, int index) {
        return a.getResources().getStringArray(res("array", "_track_titles"))[index];
    }

    private int res(String type, String suffix) {
        // getIdentifier returns 0 when the screen has no resource with that name.
        return host.app.getResources().getIdentifier(screen.getSimpleName() + suffix, type, host.app.getPackageName());
    }

    /** The first row the list shows in a window the given number of pixels high. */
    private static int firstShown(Activity a, int height) {
        // Host.layOut lays out the list at the given height; the layout manager then reports the
        // first visible position.
        return ((LinearLayoutManager)Host.layOut(a, height).getLayoutManager()).findFirstVisibleItemPosition();
    }

    private static String text(Activity a, int id) {
        return ((TextView)a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int icon(View image) {
        assertEquals(View.VISIBLE, image.getVisibility());
        // getCreatedFromResId gives the resource the drawable was inflated from; the image is
        // first asserted to be visible.
        return shadowOf(((ImageView)image).getDrawable()).getCreatedFromResId();
    }
}
