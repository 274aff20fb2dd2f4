package turtle.rnb.onlinemusic.in;

/** What a live stream's status page tells: its song title, state, listener counts and bitrate. */
final class AudioResult {

    private static final AudioResult NONE = new AudioResult("", 0, 0, 0, 0, 0, 0);

    private final String title;
    /** Non-zero while the stream is online. */
    final int online;
    final int currentListeners;
    /** Unique listeners. */
    final int totalListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbps. */
    final int bitrate;

    AudioResult(String title, int online, int currentListeners, int totalListeners, int peakListeners,
            int maxListeners, int bitrate) {
        this.title = title;
        this.online = online;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** "No result": always the same instance, so callers compare it by identity. */
    static AudioResult none() {
        return NONE;
    }

    /** The current song title; "" when there is none. */
    String getTitle() {
        return title;
    }
}
