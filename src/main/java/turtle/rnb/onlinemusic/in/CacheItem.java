package turtle.rnb.onlinemusic.in;

/**
 * One entry of an AudioCacheMap, keyed by the track URL. The state and the stored flag are kept
 * apart: a DOWNLOADED state without the stored flag means the file still has to be checked.
 * filePath is relative to the map's directory (an absolute path is kept as given) and is
 * resolved through AudioCacheService.getFilePath.
 */
public final class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    /** The file at filePath holds the whole track. */
    public boolean stored;
    public String filePath = "";
    /** Cached size, reset through AudioCacheService.setItemSize. */
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.stored = stored;
        item.filePath = filePath;
        item.size = size;
        return item;
    }
}
