/*
 * Receives loaded track metadata, fills the info fields of the screen that created it, and shows
 * that screen's info dialog. Each constructor sets one owner pair and leaves the other null, and
 * onInfoLoaded tests owner for null to choose the branch. In both branches, null metadata yields
 * empty artist, album and year, the shoutcast field is cleared, and the description comes from the
 * item. Only the Audio57054 branch prefers the tag's title; the Audio57053 branch uses the item's
 * title.
 */
package turtle.rnb.onlinemusic.in;

final class TrackInfoLoadedListener implements InfoTask.Callback {

    private final AudioItem item;
    final Audio57053 owner;
    final Audio57054 activity;
    final AudioItem track;

    TrackInfoLoadedListener(Audio57053 audio57053, AudioItem audioItem) {
        owner = audio57053;
        item = audioItem;
        activity = null;
        track = null;
    }

    TrackInfoLoadedListener(Audio57054 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
        owner = null;
        item = null;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata trackDetails) {
        if (owner == null) {
            // Audio57054's listener. The progress dialog is removed and the request cleared before
            // the info dialog is shown.
            activity.removeDialog(Audio57054.GET_TRACK_INFO_DIALOG_ID);
            activity.clearTrackInfoRequest();
            // The file's title tag wins; without one the item's title is shown.
            String title = (trackDetails != null) ? trackDetails.getTitle() : null;
            activity.trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : track.title;
            if (trackDetails != null) {
                activity.trackInfoArtist = trackDetails.getArtist();
                activity.trackInfoAlbum = trackDetails.getAlbum();
                activity.trackInfoYear = trackDetails.getYear();
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = track.description;
            activity.resetTrackInfoScroll();
            activity.showingTrackInfo = true;
            activity.showDialog(Audio57054.TRACK_INFO_DIALOG_ID);
            return;
        }
        // Audio57053 branch: the progress dialog is closed and the pending request cleared before
        // the fields are filled and DIALOG_INFO is shown.
        owner.removeDialog(Audio57053.DIALOG_GETTING_INFO);
        owner.clearTrackInfoRequest();
        owner.infoTitle = item.title;
        if (trackDetails != null) {
            owner.infoArtist = trackDetails.getArtist();
            owner.infoAlbum = trackDetails.getAlbum();
            owner.infoYear = trackDetails.getYear();
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio57053.DIALOG_INFO);
    }
}
