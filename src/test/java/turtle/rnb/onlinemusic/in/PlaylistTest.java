/*
 * Checks Playlist navigation under each repeat and shuffle mode, the loader's write and read round
 * trip and its two failure kinds, and the expander's replacement of a podcast entry by the items
 * of a feed. The feed tests start their own StreamServer and build the feed URL from its port.
 * tearDown stops the server only when a test started one. Lists made with threeTracks use plain
 * "file" entries, so navigation tests need no server.
 */
package turtle.rnb.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import server.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private Context context;
    /**
     * Stays null except in the two feed tests.
     */
    private StreamServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Three remote files, no network needed. */
    private static Playlist threeTracks(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "Audio57052/playlist_1");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        // The four arrays are parallel and matched by index: URLs, titles, descriptions and types.
        return expander.addTracks(
                new String[] {"http://h/a.mp3", "http://h/b.mp3", "http://h/c.mp3"},
                new String[] {"A", "B", "C"},
                new String[] {"", "", ""},
                new String[] {"file", "file", "file"}).build();
    }

    @Test
    public void repeatOffStopsAtTheEnds() {
        Playlist p = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Index 2 is the last of three, so a manual advance with repeat off fails and the index
        // stays at 2.
        p.setCurrentIndex(2);
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // At index 0, previous() returns false and does not move.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatAllWraps() {
        Playlist p = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps forward from 2 to 0 and backward from 0 to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void repeatOneRepeatsACompletedTrackButMovesOnRequest() {
        Playlist p = threeTracks(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        p.setCurrentIndex(1);
        // ONE_TRACK keeps index 1 when the track completes, but a MANUAL advance still moves it
        // from 1 to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleModeMovesToAnotherTrack() {
        Playlist p = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        p.setCurrentIndex(2);
        // Fifty random steps: each must land on a different, valid index.
        for (int i = 0; i < 50; i++) {
            int before = p.getCurrentIndex();
            assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
            assertNotEquals(before, p.getCurrentIndex());
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
        }
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        Playlist p = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        p.setCurrentIndex(1);
        AudioItem current = p.getCurrentItem();
        for (int i = 0; i < 10; i++) {
            // shuffle() may move the current item to another index, but the same object stays
            // current.
            p.shuffle();
            assertSame(current, p.getCurrentItem());
        }
    }

    @Test
    public void loaderRoundTripKeepsTheListAndStampsTheSaveTime() throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio57052/playlist_1";
        expander.playlistId = "turtle.rnb.onlinemusic.in.Audio57052";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.title = "Title";
        Playlist p = expander.addTracks(
                new String[] {"chime.wav", "http://h/live", "http://h/a.mp3"},
                new String[] {"Chime", "Live", "A"},
                new String[] {"tone", "radio", "file"},
                new String[] {"asset", "stream", "file"}).build();
        p.setCurrentIndex(2);
        // Set after build(), so the round trip also proves the loader writes item fields changed
        // later.
        p.getItem(2).artist = "Artist";

        // The two readings bracket the write, so the stored timestamp must fall between them.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).write(context, "Test_playlist.json");
        long after = System.currentTimeMillis();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(context, "Test_playlist.json");
        // The managers compare this with their max age to report STALE before reading tracks.
        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        Playlist loaded = loader.toPlaylist(context);

        assertTrue(loaded.matches(p));
        assertEquals("Audio57052/playlist_1", loaded.folder);
        assertEquals("turtle.rnb.onlinemusic.in.Audio57052", loaded.playlistId);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Title", loaded.title);
        assertEquals("Artist", loaded.getItem(2).artist);
        // The asset and stream types survive the file and come back as a local asset and a live
        // stream.
        assertTrue(loaded.getItem(0).isLocalAsset());
        assertTrue(loaded.getItem(1).type.isLiveStream());
        // A loaded list always starts Stopped, whatever state it had when saved.
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playbackState);
    }

    @Test
    public void loaderReportsAMissingFileApartFromABadOne() throws IOException {
        try {
            // A missing file must raise FileNotFoundException, which the managers report as
            // NOT_FOUND.
            new Playlist.PlaylistLoader().read(context, "Missing_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            // NOT_FOUND
        }
        FileOutputStream out = context.openFileOutput("Bad_playlist.json", Context.MODE_PRIVATE);
        // A truncated JSON array makes the file unreadable.
        out.write("{\"tracks\": [".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.read(context, "Bad_playlist.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            // The loader flags itself as failed after the bad read.
            assertTrue(loader.isFailed());
        }
    }

    @Test
    public void addTracksReplacesAPodcastByTheFeedItems() throws IOException {
        server = new StreamServer(0, new File("stubs/server/files"), 10, 128, "Song");
        server.start();
        String feed = "http://localhost:" + server.getPort() + "/files/feed.xml";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Audio57054/playlist_3");
        expander.description = "Own description";
        Playlist p = expander.addTracks(
                new String[] {"beep.wav", feed, "http://h/b.mp3"},
                new String[] {"Beep", "Local Podcast", "B"},
                new String[] {"", "", ""},
                new String[] {"asset", "podcast", "file"}).build();

        // Three entries go in and four come out, because the podcast is replaced by its two
        // episodes at the same position.
        assertEquals(4, p.size());
        assertEquals("Beep", p.getItem(0).title);
        assertEquals("Episode One", p.getItem(1).title);
        assertEquals("The first episode.", p.getItem(1).description);
        assertEquals("http://localhost:8765/files/track1.mp3", p.getItem(1).url);
        assertTrue(p.getItem(1).isDownloadable());
        assertEquals("Episode Two", p.getItem(2).title);
        assertEquals("B", p.getItem(3).title);
        // Title and author come from the feed, while the description set on the expander is kept.
        assertEquals("Stand-in Podcast", p.title);
        assertEquals("Stand-in Author", p.author);
        assertEquals("Own description", p.description);
        assertEquals("Audio57054/playlist_3", p.folder);
        assertEquals("id", p.id);
    }

    @Test
    public void aFeedThatCannotBeReadFailsTheExpansion() throws IOException {
        server = new StreamServer(0, new File("stubs/server/files"), 10, 128, "Song");
        server.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Audio57054/playlist_3");
        expander.addTracks(
                new String[] {"http://localhost:" + server.getPort() + "/files/missing.xml"},
                new String[] {"Gone"}, new String[] {""}, new String[] {"podcast"});
        // A feed that cannot be read makes build() return null, and the expander is not left
        // running.
        assertFalse(expander.isRunning());
        assertNull(expander.build());
    }

    @Test
    public void onlyListsWithAPodcastAreExpandable() {
        // Only the list without a podcast type is reported as not expandable.
        assertTrue(Playlist.isExpandable(context, R.array.Audio57052_track_types, R.array.Audio57052_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio57053_track_types, R.array.Audio57053_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio57054_track_types, R.array.Audio57054_track_files));
    }
}
