/*
 * Describes one tone by its address, text fields and TrackType, all final once constructed. The
 * builder fills only uri, title, description and type, leaving album, artist and year null. There
 * are two notions of equality. equals compares every field, while isSame compares only normalized
 * uris without regard to case, so two items with different titles can still be the same tone. The
 * parcel form writes the seven fields in constructor order and reads them back in that order.
 */
package com.lannenix.free.ringtonenokia3310;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tone of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a tone comes from: an asset of the app, a file on the device, a file on the web that
     * can be downloaded, or a live stream.
     */
    public enum TrackType {
        ASSET, FILE, WEB, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    public static class AudioItemBuilder {
        String uri;
        String title;
        String description;
        /**
         * Items built without a type set are assets.
         */
        TrackType trackType = TrackType.ASSET;

        public AudioItem build() {
            return new AudioItem(uri, title, description, null, null, null, trackType);
        }
    }

    /**
     * Shared by every empty() call; all its text fields are null.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, TrackType.ASSET);

    final String uri;
    final String title;
    final String description;
    final String album;
    final String artist;
    final String year;
    final TrackType trackType;

    AudioItem(String uri, String title, String description, String album, String artist, String year,
              TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trims the uri and drops a trailing slash, so that two spellings of one address compare equal.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /**
     * @return true when both are null, or both name the same uri
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Items without a uri never match, even the same instance: isSame(empty(), empty()) is
        // false.
        return a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return trackType == TrackType.WEB && hasWebUri();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectsUtil.equals(uri, other.uri) && ObjectsUtil.equals(title, other.title)
                && ObjectsUtil.equals(description, other.description) && ObjectsUtil.equals(album, other.album)
                && ObjectsUtil.equals(artist, other.artist) && ObjectsUtil.equals(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Equal items share a uri, so hashing on the uri alone keeps them in one bucket.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type travels as its name and is restored with valueOf, so renaming a constant breaks
        // parcels written before the rename.
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads line up with the write order
            // above.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
