/*
 * Parcelable value for one playlist entry: its location (uri), its display tags and its TrackType.
 * Matching uses only uri, title and type and ignores the other tags. writeToParcel writes the
 * fields in a fixed order that CREATOR reads back in the same order, with the type stored by enum
 * name.
 */
package com.renremex.music.wahyudev;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is relative to the playlist's asset folder; a remote
 * file's or a live stream's uri is its URL.
 */
public class AudioItem implements Parcelable {

    /**
     * An entry's kind, named in the track types arrays by {@link #typeName}.
     */
    public enum TrackType {
        ASSET("asset"),
        REMOTE("remote"),
        STREAM("stream"),
        /** A playlist file (.m3u or .pls); expanding puts its tracks in its place. */
        PLAYLIST("playlist");

        /**
         * The names as the track types arrays spell them; fromName compares them ignoring case.
         */
        private final String typeName;

        TrackType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * The type named in a track types array.
         */
        static TrackType fromName(String name) {
            // For example, "Stream" gives STREAM; an unknown name or null gives null.
            for (TrackType type : values()) {
                if (type.typeName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String genre;
    public String year;
    public String uri;
    public String description;
    public TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * An item that matches no track.
     */
    public static AudioItem empty() {
        // It has a null uri and title, so it matches only another ASSET item whose uri and title
        // are also null.
        return new AudioItem(null, null, null, TrackType.ASSET);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Whether the track comes over the network: a remote file or a live stream.
     */
    public boolean isRemote() {
        // PLAYLIST entries count as neither asset nor remote by these tests.
        return trackType == TrackType.REMOTE || trackType == TrackType.STREAM;
    }

    /**
     * Whether the uri is a web address that can be shared.
     */
    public boolean isWebLink() {
        // Only absolute http and https URIs pass; an asset path or any other scheme gives false.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Same track: same uri, title and type.
     */
    public boolean matches(AudioItem other) {
        // For example, two REMOTE items with the same URL and null titles match, while the same
        // URL typed as STREAM does not.
        return other != null && trackType == other.trackType && same(uri, other.uri)
                && same(title, other.title);
    }

    /**
     * Null-safe {@link #matches}: two nulls are equal.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(genre);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        // trackType must be set before writing, since name() is called on it.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel wrote them; changing either side alone
            // shifts every field that follows.
            AudioItem item = new AudioItem(null, null, null, null);
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.genre = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            // valueOf throws IllegalArgumentException for a name that no constant has.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
