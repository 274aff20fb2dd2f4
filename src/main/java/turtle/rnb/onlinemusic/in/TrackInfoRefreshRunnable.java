/*
 * Fills the activity's track-info fields from one track and switches the activity from the dialog
 * registered as GET_TRACK_INFO_DIALOG_ID to the one registered as TRACK_INFO_DIALOG_ID.
 */
package turtle.rnb.onlinemusic.in;

final class TrackInfoRefreshRunnable implements Runnable {
    final Audio57054 activity;
    final AudioItem track;

    TrackInfoRefreshRunnable(Audio57054 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio57054.GET_TRACK_INFO_DIALOG_ID);
        activity.clearTrackInfoRequest();
        activity.trackInfoTitle = track.title;
        // Only title and description come from the track; these empty strings overwrite values
        // left by any earlier lookup.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio57054.TRACK_INFO_DIALOG_ID);
    }
}
