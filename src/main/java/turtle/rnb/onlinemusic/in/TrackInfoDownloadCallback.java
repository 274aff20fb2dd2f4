package turtle.rnb.onlinemusic.in;

final class TrackInfoDownloadCallback implements ShoutcastInfoTask.Callback {

    final Audio57053 owner;
    private final AudioItem item;

    TrackInfoDownloadCallback(Audio57053 audio57053, AudioItem audioItem) {
        owner = audio57053;
        item = audioItem;
    }

    /**
     * Only BAD_RESPONSE and IO_FAILED record the url on the owner; other codes are ignored.
     */
    @Override
    public final void onStatus(String url, int code) {
        if (code == ShoutcastInfoTask.BAD_RESPONSE || code == ShoutcastInfoTask.IO_FAILED) {
            owner.lastBadUrl = url;
        }
    }

    @Override
    public final void onResult(AudioResult result) {
        // Passes the result together with the item captured at construction.
        owner.showTrackInfo(item, result);
    }
}
