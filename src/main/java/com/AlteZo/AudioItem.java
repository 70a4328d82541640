package com.AlteZo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, an audio file on a web server, or an audio file bundled
 * in the assets (under the playlist's folder). The uri is also the key of the track in the audio
 * cache. Parcelable, so it travels in bundles and intent extras.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, taken from the track_types resource array ("stream", "file", "asset").
     */
    public enum TrackType {
        STREAM, FILE, ASSET;

        /**
         * A live stream has no end: it cannot be kept for offline play or set as a ringtone.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Unknown names count as a file on a web server.
         */
        static TrackType fromName(String name) {
            if ("stream".equalsIgnoreCase(name)) {
                return STREAM;
            }
            if ("asset".equalsIgnoreCase(name)) {
                return ASSET;
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared placeholder that matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Only a file on a web server can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isRemote();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for an http or https address, which is worth sharing along with the title.
     */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The same track: the same non-empty uri.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /**
     * Null-safe isSameAs: two nulls are the same, one null is not.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first == second || first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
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
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(uri, title, description, TrackType.FILE);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
