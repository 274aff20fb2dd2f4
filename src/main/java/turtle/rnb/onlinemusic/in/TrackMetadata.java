package turtle.rnb.onlinemusic.in;

import android.media.MediaMetadataRetriever;

/** The tags of a track file; a getter returns null when the file has no such tag. */
final class TrackMetadata {

    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    TrackMetadata(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    /** MediaMetadataRetriever has no description or comment tag, so there is none; callers use the item's. */
    String getDescription() {
        return null;
    }
}
