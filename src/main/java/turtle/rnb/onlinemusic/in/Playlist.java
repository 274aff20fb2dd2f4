package turtle.rnb.onlinemusic.in;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, the current track and how to move from it. The screens build it with a
 * PlaylistExpander, the managers expand, save and load it in the background.
 */
public final class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for another track. COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final String PODCAST = "podcast";
    private static final Random RANDOM = new Random();

    /** The owner screen's class name unless the expander was given another id. */
    public String id;
    /** The key of the list; the asset folder too. */
    public String name;
    public String folder;
    /** The owner screen's class name. */
    public String playlistId;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    public String title;
    public String author;
    public String description;
    public String version;
    public long created;
    public int iconResId;
    public int targetIconResId;

    private final List<AudioItem> tracks = new ArrayList<>();
    private int currentIndex = -1;

    private Playlist() {
    }

    /** True when an entry of the track arrays is a podcast feed, which only expansion can list. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (PODCAST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return tracks.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True when the row at position is the current track. */
    public boolean isOwned(int position) {
        return position == currentIndex;
    }

    /** The cache key of the track at position: its url. */
    public String getTrackUrl(int position) {
        AudioItem item = getItem(position);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(tracks.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list, whatever its tracks and current track. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same list with the same tracks in the same order and the same current track. */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return isSameAs(playlist) && currentIndex == playlist.currentIndex && hasSameTracks(playlist);
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.tracks.size() != tracks.size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameAs(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(tracks, RANDOM);
        if (current != null) {
            currentIndex = tracks.indexOf(current);
        }
    }

    /**
     * Moves to the next track. With ONE_TRACK a COMPLETED track is played again; with SHUFFLE the
     * next track is a random other one. Returns false, leaving the current track, when there is no
     * next track (the end of the list unless ALL_TRACKS).
     */
    public boolean advance(AdvanceReason reason) {
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED
                && isValidIndex(currentIndex)) {
            return true;
        }
        return moveBy(1);
    }

    /** Moves to the previous track by the same rules as a MANUAL advance. */
    public boolean previous() {
        return moveBy(-1);
    }

    private boolean moveBy(int step) {
        int count = tracks.size();
        if (count == 0) {
            return false;
        }
        int next;
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            if (isValidIndex(currentIndex)) {
                next = RANDOM.nextInt(count - 1);
                if (next >= currentIndex) {
                    next++;
                }
            } else {
                next = RANDOM.nextInt(count);
            }
        } else {
            next = currentIndex + step;
            if (!isValidIndex(next)) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                next = (step > 0) ? 0 : count - 1;
            }
        }
        currentIndex = next;
        return true;
    }

    /**
     * Builds a Playlist. A screen sets key (also the asset folder), the modes and playlistId (its
     * class name) and may fill it from its resource arrays; a manager builds from an id and a name
     * and expands the podcast entries over the network in addTracks.
     */
    public static final class PlaylistExpander {

        private static final int TIMEOUT_MILLIS = 15000;
        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String key;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;

        public String title;
        public String author;
        public String description;
        public String version;
        public long created;
        public int iconResId;
        public int targetIconResId;

        private String id;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.key = name;
        }

        /** Adds one track per array entry, podcast entries included as they are. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * Adds one track per array entry and replaces each podcast entry by the items of the feed
         * at its url. Blocks on the network: call it on a worker thread. A feed that cannot be read
         * fails the expansion, and build() then gives null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            state = PlaylistLoader.State.RUNNING;
            try {
                for (int i = 0; i < files.length && state == PlaylistLoader.State.RUNNING; i++) {
                    if (PODCAST.equals(types[i])) {
                        readFeed(files[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
                    }
                }
                if (state == PlaylistLoader.State.RUNNING) {
                    state = PlaylistLoader.State.DONE;
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                if (state == PlaylistLoader.State.RUNNING) {
                    state = PlaylistLoader.State.FAILED;
                }
            }
            return this;
        }

        /** Null after a failed or cancelled expansion. */
        public Playlist build() {
            if (state == PlaylistLoader.State.FAILED || state == PlaylistLoader.State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : (playlistId != null) ? playlistId : key;
            playlist.name = key;
            playlist.folder = key;
            playlist.playlistId = (playlistId != null) ? playlistId : playlist.id;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.version = version;
            playlist.created = created;
            playlist.iconResId = iconResId;
            playlist.targetIconResId = targetIconResId;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        /** Stops a running expansion at the next entry or feed element. */
        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                try {
                    parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * RSS 2.0: each item with an enclosure becomes a "file" track with the item's title and
         * description; the channel's title, author and description fill the empty metadata.
         */
        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            String channelTitle = null;
            String channelAuthor = null;
            String channelDescription = null;
            boolean inItem = false;
            String itemUrl = null;
            String itemTitle = null;
            String itemDescription = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT && state == PlaylistLoader.State.RUNNING) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    String ns = parser.getNamespace();
                    boolean plain = ns.isEmpty();
                    // Channel elements are children of <rss><channel>, at depth 3.
                    boolean channelChild = !inItem && parser.getDepth() == 3;
                    if (plain && "item".equals(tag)) {
                        inItem = true;
                        itemUrl = null;
                        itemTitle = null;
                        itemDescription = null;
                    } else if (inItem && plain && "enclosure".equals(tag)) {
                        itemUrl = parser.getAttributeValue(null, "url");
                    } else if (plain && "title".equals(tag) && (inItem || channelChild)) {
                        if (inItem) {
                            itemTitle = parser.nextText().trim();
                        } else {
                            channelTitle = parser.nextText().trim();
                        }
                    } else if (plain && "description".equals(tag) && (inItem || channelChild)) {
                        if (inItem) {
                            itemDescription = parser.nextText().trim();
                        } else {
                            channelDescription = parser.nextText().trim();
                        }
                    } else if (channelChild && "author".equals(tag) && (plain || ITUNES_NS.equals(ns))
                            && channelAuthor == null) {
                        channelAuthor = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && inItem && "item".equals(parser.getName())) {
                    inItem = false;
                    if (!TextUtils.isEmpty(itemUrl)) {
                        tracks.add(new AudioItem(itemUrl, itemTitle, itemDescription, "file"));
                    }
                }
                event = parser.next();
            }
            if (TextUtils.isEmpty(title)) {
                title = channelTitle;
            }
            if (TextUtils.isEmpty(author)) {
                author = channelAuthor;
            }
            if (TextUtils.isEmpty(description)) {
                description = channelDescription;
            }
        }
    }

    /**
     * Writes a playlist to an app-private JSON file whose first field is the save time, and reads
     * it back in two steps: read() gives the timestamp from the header alone, toPlaylist() the
     * playlist.
     */
    public static final class PlaylistLoader {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** The save time of the file read, in ms since the epoch. */
        public long timestamp;
        public volatile State state = State.PENDING;

        private Playlist playlist;
        private String file;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the save time. Throws FileNotFoundException when the file does not exist and
         * IOException when it cannot be read or has no timestamp header.
         */
        public void read(Context context, String file) throws IOException {
            start();
            JsonReader reader = null;
            try {
                reader = new JsonReader(new InputStreamReader(context.openFileInput(file), "UTF-8"));
                reader.beginObject();
                if (!"timestamp".equals(reader.nextName())) {
                    throw new IOException("No timestamp at the start of " + file);
                }
                timestamp = reader.nextLong();
                this.file = file;
                finish();
            } catch (IllegalStateException | NumberFormatException e) {
                state = State.FAILED;
                throw new IOException("Bad header in " + file, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        /** Reads the tracks and the rest of the file given to read(). */
        public Playlist toPlaylist(Context context) throws IOException {
            start();
            try {
                JSONObject json = new JSONObject(readText(context, file));
                Playlist p = new Playlist();
                p.id = optString(json, "id");
                p.name = optString(json, "name");
                p.folder = optString(json, "folder");
                p.playlistId = optString(json, "playlistId");
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.title = optString(json, "title");
                p.author = optString(json, "author");
                p.description = optString(json, "description");
                p.version = optString(json, "version");
                p.created = json.getLong("created");
                p.iconResId = json.getInt("iconResId");
                p.targetIconResId = json.getInt("targetIconResId");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(optString(t, "url"), optString(t, "title"),
                            optString(t, "description"), t.getString("type"));
                    item.artist = optString(t, "artist");
                    item.album = optString(t, "album");
                    item.year = optString(t, "year");
                    p.tracks.add(item);
                }
                p.currentIndex = json.getInt("currentIndex");
                finish();
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist in " + file, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** Writes the playlist given to the constructor, the save time first. */
        public void write(Context context, String file) throws IOException {
            start();
            try {
                Playlist p = playlist;
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("folder", p.folder);
                json.put("playlistId", p.playlistId);
                json.put("repeatMode", p.repeatMode.name());
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("currentIndex", p.currentIndex);
                json.put("title", p.title);
                json.put("author", p.author);
                json.put("description", p.description);
                json.put("version", p.version);
                json.put("created", p.created);
                json.put("iconResId", p.iconResId);
                json.put("targetIconResId", p.targetIconResId);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.tracks) {
                    JSONObject t = new JSONObject();
                    t.put("url", item.url);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    t.put("type", item.type.name());
                    tracks.put(t);
                }
                json.put("tracks", tracks);
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write " + file, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        private void start() {
            if (state != State.CANCELLED) {
                state = State.RUNNING;
            }
        }

        /** A cancel that came while running stays. */
        private void finish() {
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        private static String readText(Context context, String file) throws IOException {
            InputStream in = context.openFileInput(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                return new String(bytes.toByteArray(), "UTF-8");
            } finally {
                in.close();
            }
        }

        /** Null for a field that was written as null (org.json leaves it out). */
        private static String optString(JSONObject json, String name) throws JSONException {
            return json.has(name) ? json.getString(name) : null;
        }
    }
}
