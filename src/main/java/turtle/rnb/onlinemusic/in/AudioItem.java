package turtle.rnb.onlinemusic.in;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. For an ASSET item the url is the path relative to the playlist's asset
 * folder; for the other types it is the track's address.
 */
public final class AudioItem implements Parcelable {

    /** The track type strings of the resource arrays ("stream", "file", "asset", "podcast"). */
    public enum Type {
        STREAM, FILE, ASSET, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "file");

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String file, String title, String description, String type) {
        this.url = file;
        this.title = title;
        this.description = description;
        this.type = Type.valueOf(type.toUpperCase(Locale.US));
    }

    private AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    /** A placeholder that is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type
                && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    /** True for an http or https address, which can be shared and fetched. */
    public boolean hasUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isLocalAsset() {
        return type == Type.ASSET;
    }

    /** A remote file, which the cache can store; live streams and assets cannot be stored. */
    public boolean isDownloadable() {
        return type == Type.FILE && hasUrl();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
