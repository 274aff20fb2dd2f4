/*
 * Shows the owner's info dialog using only the item's title and description, with artist, album,
 * year and shoutcast set to empty strings. Before that, it removes the getting-info dialog and
 * clears the pending request.
 */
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
        owner.removeDialog(Audio57053.DIALOG_GETTING_INFO);
        owner.clearTrackInfoRequest();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio57053.DIALOG_INFO);
    }
}
