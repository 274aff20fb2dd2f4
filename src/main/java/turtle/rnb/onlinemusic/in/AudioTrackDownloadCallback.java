package turtle.rnb.onlinemusic.in;

final class AudioTrackDownloadCallback implements ShoutcastInfoTask.Callback {
    final Audio57054 activity;
    final AudioItem track;

    AudioTrackDownloadCallback(Audio57054 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onStatus(String html, int result) {
        // Only BAD_RESPONSE and IO_FAILED store the html. Any other result leaves lastBadHtml unchanged.
        if (result == ShoutcastInfoTask.BAD_RESPONSE || result == ShoutcastInfoTask.IO_FAILED) {
            // keep the html of a failed request
            activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(AudioResult result) {
        activity.showTrackInfo(track, result);
    }
}
