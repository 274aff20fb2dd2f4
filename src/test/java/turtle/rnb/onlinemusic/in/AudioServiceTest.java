/*
 * Drives AudioService with start commands and direct calls while ShadowMediaPlayer plays the
 * tracks, then checks which source played, the track index, the duration, and the state and error
 * broadcasts. Each MediaInfo gives a source's duration and its preparation delay in milliseconds.
 * idleFor advances the main looper's clock, so preparing, playing and reaching a track's end all
 * happen inside the test. Playlists are built with the expander under the SCREEN id, and the
 * receiver splits broadcasts into state names and error messages.
 */
package turtle.rnb.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven as the screens drive it (start intents and direct calls), with Robolectric's
 * MediaPlayer fed the data sources the tracks name.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * These URLs act as the keys of the media info registered in setUp, which is how the shadow
     * player learns their durations.
     */
    private static final String FILE1 = "http://localhost:8765/files/track1.mp3";
    private static final String FILE2 = "http://localhost:8765/files/track2.mp3";
    private static final String LIVE = "http://localhost:8765/live";
    /**
     * Used as both the playlist id and its playlistId field.
     */
    private static final String SCREEN = "turtle.rnb.onlinemusic.in.Audio57052";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private BroadcastReceiver receiver;
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Keeps the shadow of the newest player, so a test can fire that player's listeners.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        // 3000 ms long, 100 ms to prepare; FILE2 below is 2000 ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE1), new ShadowMediaPlayer.MediaInfo(3000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE2), new ShadowMediaPlayer.MediaInfo(2000, 100));
        // Ten minutes long (600000 ms).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(600000, 100));
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any broadcast other than a state change is taken as an error, since the filter
                // lists only these two actions.
                if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                    states.add(intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.STATE"));
                } else {
                    errors.add(intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.ERROR_MESSAGE"));
                }
            }
        };
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // An intent only matches a filter that lists every category it carries, so this lets
        // broadcasts with the default category in.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // Drops the file descriptor transform that assetIsReadFromThePlaylistFolder sets.
        DataSource.reset();
    }

    private static Playlist playlist(String id, String[] files, String[] types) {
        // Titles run "Track 0", "Track 1" and so on; error messages name a track by this title.
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Audio57052/playlist_1");
        expander.playlistId = SCREEN;
        // Each track's description is null.
        return expander.addTracks(files, titles, new String[files.length], types).build();
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -2 sends no TRACK_INDEX extra at all; for example command(action, 0) sends index 0.
        if (index != -2) {
            intent.putExtra("turtle.rnb.onlinemusic.in.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
    }

    private static void idleFor(long millis) {
        // Moves the looper's clock forward and runs every task that falls due, including the
        // player's prepare and its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void assetIsReadFromThePlaylistFolder() throws Exception {
        // An asset is played from a file descriptor, which DataSource keys as "asset@" plus its
        // start offset; the media info below uses the same key so the shadow player knows its
        // duration.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audio57052/playlist_1/chime.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        afd.close();
        service.setPlaylist(playlist(SCREEN, new String[] {"chime.wav"}, new String[] {"asset"}));
        command(service.getPlayAction(), 0);
        // With a preparation delay of 0, 10 ms is enough for playback to have started.
        idleFor(10);

        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // 1000 is the asset's duration, so the asset itself is what is playing.
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void downloadedCopyIsPlayedInsteadOfTheUrl() throws Exception {
        NetworkUtils.init(app);
        File copy = File.createTempFile("track1", ".mp3");
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // Marks FILE1 as downloaded to the temporary file.
        cache.setFilePath(FILE1, copy.getPath());
        cache.setDownloaded(FILE1, true);
        // The service finds the copy through this registered cache; the finally block unregisters
        // it so later tests start without it.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        try {
            service.setPlaylist(playlist(SCREEN, new String[] {FILE1}, new String[] {"file"}));
            command(service.getPlayAction(), 0);
            idleFor(10);

            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
            // 4000 belongs to the copy, while FILE1 itself is 3000, so the URL was not what
            // played.
            assertEquals(4000, service.getDuration());
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void trackEndMovesOnByRepeatMode() {
        Playlist list = playlist(SCREEN, new String[] {FILE1, FILE2}, new String[] {"file", "file"});
        service.setPlaylist(list);
        command(service.getPlayAction(), 0);
        // 200 ms covers the 100 ms prepare.
        idleFor(200);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // The track ends 3000 ms after playback begins, about 3100 ms after the start; ONE_TRACK
        // restarts index 0, so a second Preparing follows Playing.
        idleFor(3000);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing", "Preparing"), states.subList(0, 3));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The repeat prepares in 100 ms and plays 3000 ms, ending within 3200 ms; with OFF the
        // list moves on to index 1, FILE2.
        idleFor(3200);
        assertEquals(1, list.getCurrentIndex());
        assertEquals(FILE2, service.getCurrentItem().url);
        assertFalse(service.isStopped());

        // FILE2 takes 100 + 2000 = 2100 ms; with no track after it playback stops, the foreground
        // ends and the position becomes -1.
        idleFor(2200);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void unplayableTrackReportsAnError() {
        String missing = "http://localhost:8765/files/missing.mp3";
        // A negative preparation delay means prepare never completes, so the error fired below is
        // the only outcome.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(missing), new ShadowMediaPlayer.MediaInfo(1000, -1));
        service.setPlaylist(playlist(SCREEN, new String[] {missing}, new String[] {"file"}));
        command(service.getPlayAction(), 0);
        // Fires the error by hand, as the player would for a failed source.
        lastPlayer.invokeErrorListener(1, -1004);
        idleFor(0);

        assertTrue(service.isStopped());
        assertEquals(1, errors.size());
        // The message names the track by its title.
        assertTrue(errors.get(0).contains("Track 0"));
    }

    @Test
    public void loadedCopyReplacesThePlayingListOnTheSameTrack() {
        Playlist list = playlist(SCREEN, new String[] {FILE1, FILE2}, new String[] {"file", "file"});
        service.setPlaylist(list);
        // Plays index 1, FILE2.
        command(service.getPlayAction(), 1);
        idleFor(200);

        Playlist copy = playlist(SCREEN, new String[] {FILE2, LIVE, FILE1}, new String[] {"file", "stream", "file"});
        // The copy holds FILE2 at index 0, so the service takes it, points its current index at 0,
        // and keeps playing.
        AudioService.onPlaylistLoaded(copy);
        idleFor(0);
        assertSame(copy, service.getPlaylist());
        assertEquals(0, copy.getCurrentIndex());
        assertTrue(service.isPlaying());

        // An expanded base without the playing track is not taken.
        AudioService.onPlaylistExpanded(playlist(SCREEN, new String[0], new String[0]));
        // Runs tasks already due without moving the clock forward.
        idleFor(0);
        assertSame(copy, service.getPlaylist());
    }

    @Test
    public void playAfterDownloadLoadsItsPlaylistFirst() {
        // The intent the service must start when it lacks the playlist that a play command names.
        Intent load = new Intent("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.action.LOAD", null, app,
                Audio57053_PlaylistManager.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("turtle.rnb.onlinemusic.in.extra.TRACK_INDEX", 1);
        play.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYER_TYPE", 0);
        // "other" is not the playlist the service holds, which is what makes the service ask for
        // it to be loaded.
        play.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYLIST_ID", "other");
        play.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYLIST_MANAGER_PREFIX",
                "turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.");
        play.putExtra("turtle.rnb.onlinemusic.in.extra.TITLE", "Track 1");
        play.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        idleFor(0);
        // A service PendingIntent, once sent, is recorded as a started service; the service stays
        // stopped until the list arrives.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist loaded = playlist("other", new String[] {FILE1, FILE2}, new String[] {"file", "file"});
        // The playlist with the awaited id arrives, and the pending play resumes at the requested
        // index 1.
        AudioService.onPlaylistLoaded(loaded);
        idleFor(200);
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
