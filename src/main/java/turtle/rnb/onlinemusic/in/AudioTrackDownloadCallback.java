package turtle.rnb.onlinemusic.in;

final class AudioTrackDownloadCallback implements ShoutcastInfoTask.Callback {
    final Audio57054 activity;
    final AudioItem track;

    AudioTrackDownloadCallback(Audio57054 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onStatus(String url, int code) {
        // Only BAD_RESPONSE and IO_FAILED store the url. Any other code leaves lastBadUrl unchanged.
        if (code == ShoutcastInfoTask.BAD_RESPONSE || code == ShoutcastInfoTask.IO_FAILED) {
            // keep the url of a failed request
            activity.lastBadUrl = url;
        }
    }

    @Override
    public final void onResult(AudioResult result) {
        activity.showTrackInfo(track, result);
    }
}
