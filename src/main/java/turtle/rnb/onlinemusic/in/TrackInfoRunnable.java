package turtle.rnb.onlinemusic.in;

final class TrackInfoRunnable implements Runnable {

    private final AudioItem item;
    final Audio57053 owner;

    TrackInfoRunnable(Audio57053 audio57053, AudioItem audioItem) {
        owner = audio57053;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio57053.access$5400(owner);
        Audio57053.access$5600(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio57053.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
