package com.ixlerel.dev6880.app709388;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}: where it is (url), what it is called, and what kind of source it
 * is (type, from the screens' *_track_types arrays).
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track the *_track_types arrays name: an asset under the playlist folder, a
     * remote file, a live stream, or a remote .m3u/.pls playlist that still has to be expanded.
     */
    public enum TrackType {
        LOCAL, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Parses a track type as the resource arrays write it ("local", "remote", "live",
         * "playlist"); anything else is taken from the url: http(s) is remote, else local.
         */
        public static TrackType parse(String name, String url) {
            if (name != null) {
                for (TrackType type : values()) {
                    // Trimmed and case-insensitive: " Live " gives LIVE.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return isRemoteUrl(url) ? REMOTE : LOCAL;
        }
    }

    public String url;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        // A null type is taken as LOCAL.
        this.type = type != null ? type : TrackType.LOCAL;
    }

    /**
     * An item that stands for "no track": it matches no real item.
     */
    public static AudioItem empty() {
        // Two empty() items are the same item by isSameItem, as their type, url and title match.
        return new AudioItem("", "", "", TrackType.LOCAL);
    }

    static boolean isRemoteUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * A remote file or stream: what the cache can download or stream.
     */
    public boolean isCacheable() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    public boolean isLocalAsset() {
        return type == TrackType.LOCAL;
    }

    /**
     * Whether the url is worth showing or sharing: it points somewhere outside the app.
     */
    public boolean hasLocation() {
        // A LOCAL url is an asset path inside the app.
        return !isLocalAsset() && !TextUtils.isEmpty(url);
    }

    public boolean isSameAs(AudioItem other) {
        return isSameItem(this, other);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == b) {
            // Two nulls are not the same item.
            return a != null;
        }
        // Description, artist, album and year are not compared.
        return a != null && b != null && a.type == b.type && TextUtils.equals(a.url, b.url)
                && TextUtils.equals(a.title, b.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        // The type is written by name and read back with valueOf; the order of these writes must
        // match createFromParcel's reads.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
