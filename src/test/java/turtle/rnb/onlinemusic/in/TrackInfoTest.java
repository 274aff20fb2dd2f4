package turtle.rnb.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import server.StreamServer;

/**
 * "Track info" (context group 6) on Audio57053, whose list holds one track of each kind:
 * 0 = asset bell.wav "Bell", 1 = remote file track2.mp3 "Track Two", 2 = live stream "Live Radio"
 * (http://localhost:8765/live, so the status page is served on port 8765).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String NL = System.getProperty("line.separator");

    private Audio57053 activity;
    private StreamServer server;
    private HttpServer badServer;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), new ServiceBinder<>(service));
        activity = Robolectric.buildActivity(Audio57053.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        if (badServer != null) {
            badServer.stop(0);
        }
        DataSource.reset();
    }

    @Test
    public void liveStreamShowsSongTitleAndListeners() throws Exception {
        server = new StreamServer(8765, new File("stubs/server/files"), 50, 128, "Artist - Song, Live");
        server.start();

        trackInfo(2);

        assertEquals("Live Radio" + NL + NL + "Artist - Song, Live", shown(R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 0 (0 total)" + NL + "Peak listeners: 0" + NL
                + "Max listeners: 50" + NL + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertEquals("The live stream of the local server.", shown(R.id.description_text));
    }

    @Test
    public void secondLookupAfterFailedOneIsSkipped() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        badServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        badServer.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = "<html><body>no status here</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        badServer.start();

        trackInfo(2);
        assertEquals(1, requests.get());
        assertEquals("Live Radio", shown(R.id.title_text));
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());

        activity.showingTrackInfo = false;
        trackInfo(2);
        assertEquals(1, requests.get());
        assertEquals("Live Radio", shown(R.id.title_text));
    }

    @Test
    public void remoteFileShowsTags() throws Exception {
        String url = "http://localhost:8765/files/track2.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Two");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        trackInfo(1);

        assertEquals("Tagged Two", shown(R.id.title_text));
        assertEquals("The Artist", shown(R.id.artist_text));
        assertEquals("The Album", shown(R.id.album_text));
        assertEquals("2001", shown(R.id.year_text));
        assertEquals("A music file on the local server.", shown(R.id.description_text));
    }

    @Test
    public void assetShowsTagsAndItemTitleWhenUntitled() throws Exception {
        // Every asset file descriptor stands for the same data source here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Maker");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        trackInfo(0);

        assertEquals("Bell", shown(R.id.title_text));
        assertEquals("Bell Maker", shown(R.id.artist_text));
        assertEquals("1999", shown(R.id.year_text));
        assertEquals(View.GONE, dialogView(R.id.album_text).getVisibility());
        assertEquals("A short tone bundled with the app.", shown(R.id.description_text));
    }

    @Test
    public void assetThatCannotBeOpenedShowsItemTitle() throws Exception {
        activity.pendingItem = new AudioItem("missing.wav", "Missing", "Not in the assets.", "asset");
        activity.showDialog(Audio57053.DIALOG_GETTING_INFO);
        idleUntil(() -> activity.showingTrackInfo);

        assertEquals("Missing", shown(R.id.title_text));
        assertEquals("Not in the assets.", shown(R.id.description_text));
    }

    /** Picks "Track info" on the track's context menu and waits for the info dialog. */
    private void trackInfo(int track) throws Exception {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(Audio57053.MENU_GROUP_SHOW_INFO);
        activity.onContextItemSelected(item);
        idleUntil(() -> activity.showingTrackInfo);
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The text of a view of the info dialog, which must be visible. */
    private static String shown(int id) {
        TextView view = (TextView) dialogView(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
