package turtle.rnb.onlinemusic.in;

final class TrackInfoLoadedListener implements InfoLoadedListener {
    final Audio57054 activity;
    final AudioItem track;

    TrackInfoLoadedListener(Audio57054 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onInfoLoaded(TrackDetails trackDetails) {
        // Dialog 3 is removed and the request cleared before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.trackInfoTitle = track.title;
        if (trackDetails != null) {
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.trackInfoYear = trackDetails.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.updateTrackInText();
        // Set before updateTrackInfo(), so that call already sees the info as shown.
        activity.showingTrackInfo = true;
        activity.updateTrackInfo();
        activity.showDialog(2);
    }
}
