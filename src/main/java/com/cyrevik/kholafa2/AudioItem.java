package com.cyrevik.kholafa2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is (an asset name inside the playlist's asset folder, or a
 * URI), what it is called, its tags, and its type.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry in a screen's track-types array, written there in lower case.
     */
    public enum TrackType {
        /** A file in the app's assets. */
        ASSET,
        /** A file at a URL, which can be downloaded to the cache. */
        REMOTE,
        /** A live stream. */
        STREAM,
        /** A podcast feed, expanded into one REMOTE track per episode. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType of(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type = TrackType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A fresh item with no URI, which is the same item as no track of any playlist.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /**
     * An asset's name means nothing outside the app; any other URI can be shared.
     */
    public boolean hasPublicUri() {
        return type != TrackType.ASSET;
    }

    public boolean isSameItem(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameItem(b));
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
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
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
