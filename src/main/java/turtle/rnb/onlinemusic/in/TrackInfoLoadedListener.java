package turtle.rnb.onlinemusic.in;

final class TrackInfoLoadedListener implements InfoLoadedListener {

    private final AudioItem item;
    final Audio57053 owner;

    TrackInfoLoadedListener(Audio57053 audio57053, AudioItem audioItem) {
        owner = audio57053;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackDetails trackDetails) {
        // Null details clear artist, album and year, so an earlier track's values are not shown.
        // Title and description always come from the item.
        owner.removeDialog(3);
        Audio57053.access$5400(owner);
        owner.infoTitle = item.title;
        if (trackDetails != null) {
            owner.infoArtist = trackDetails.artist;
            owner.infoAlbum = trackDetails.album;
            owner.infoYear = trackDetails.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio57053.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio57053.access$5600(owner);
        owner.showDialog(2);
    }
}
