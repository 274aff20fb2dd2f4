package turtle.rnb.onlinemusic.in;

/**
 * What the screens' cache sync task changes on a cache entry; AudioCacheService implements it.
 */
public interface AudioCacheOperations {
    void setItemState(String key, CacheItem.CacheState state);
    void setItemDownloaded(String key, boolean downloaded);
}
