package turtle.rnb.onlinemusic.in;

/**
 * Told by an AudioCacheMap of every change of an item's state.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
