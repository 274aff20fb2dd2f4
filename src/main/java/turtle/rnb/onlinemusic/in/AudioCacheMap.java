package turtle.rnb.onlinemusic.in;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URL, at most capacity of them: adding one
 * more drops the oldest entry and deletes its file. Loaders, savers and the screens' sync tasks use
 * a map off the main thread, so every access is synchronized; statusListener is called outside
 * the lock. The file format is JSON: {"items":[{"key","state","stored","filePath","size"}]}.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean status);
    }

    /** Shared placeholder; it is never given listeners or entries. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile DeleteCallback deleteCallback;
    public volatile StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
        }
        if (changed) notifyStatus(key, state);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).stored = downloaded;
    }

    /** A copy, so the caller can read it while other threads change the map. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public void update(String key, int availableBytes, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).size = availableBytes;
        }
        setState(key, state);
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? new File(item.filePath).getName() : "";
    }

    /**
     * The absolute path of the entry's file. The screens pass an item's filePath instead of a key;
     * such a path is resolved against the directory in the same way.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return resolve((item != null) ? item.filePath : key);
    }

    private String resolve(String path) {
        if (path == null || path.length() == 0) return "";
        return new File(path).isAbsolute() ? path : new File(getDirectory(), path).getPath();
    }

    /** A path inside the directory is kept as a file name relative to it. */
    public synchronized void setFilePath(String key, String path) {
        File file = new File(path);
        obtain(key).filePath = new File(getDirectory()).equals(file.getParentFile()) ? file.getName() : path;
    }

    /** A path in the directory named after the URL: the hash of the URL, then its last segment. */
    public String createFilePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        name = (name == null) ? "" : "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + name).getPath();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.stored && item.filePath.length() > 0;
    }

    /** Copies the entries of other into this map; on the same key other's entry wins. */
    public void merge(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                obtain(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The folder the downloaded tracks are stored in, inside the app's private files. */
    public String getDirectory() {
        return new File(NetworkUtils.getContext().getFilesDir(), "audio").getPath();
    }

    public synchronized void write(OutputStream out) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("key", entry.getKey());
            json.put("state", item.state.name());
            json.put("stored", item.stored);
            json.put("filePath", item.filePath);
            json.put("size", item.size);
            array.put(json);
        }
        out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = obtain(json.getString("key"));
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
            item.stored = json.getBoolean("stored");
            item.filePath = json.getString("filePath");
            item.size = json.getInt("size");
        }
    }

    /**
     * The entry for key, created if absent. A new entry beyond capacity drops the oldest one;
     * its stored file is deleted and the deletion reported to deleteCallback.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            if (items.size() >= capacity && !items.isEmpty()) {
                Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = oldest.next();
                oldest.remove();
                if (entry.getValue().stored) {
                    String path = resolve(entry.getValue().filePath);
                    boolean deleted = new File(path).delete();
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) callback.onDeleted(entry.getKey(), path, deleted);
                }
            }
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }
}
