/*
 * Describes one playlist track and compares tracks by uri and source only. It is written to a
 * Parcel and read back field by field in a fixed order, with source stored by its enum name.
 */
package com.evnotro.gurisongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the asset file name for an ASSET track, else the URL. It goes
 * into Bundles and Intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /** Kind of a track; the codes of the track-types arrays are the lower-case names. */
    public enum Source {
        ASSET, FILE, LIVE, FEED;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * All its fields are null, so isSameTrack on it is false even against itself; only areSame's
     * identity check matches it.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title, description, album, artist, year, uri;
    public Source source;

    /** @return the shared "no item", which is the same track as no other item */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same track, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        // A null uri never matches, even another null uri; title, artist and the other tags are
        // not compared.
        return other != null && uri != null && uri.equals(other.uri) && source == other.source;
    }

    /** @return true when uri is a URL, which the share text shows */
    public boolean isRemote() {
        // FILE, LIVE and FEED tracks count as remote when they have a uri; a null source counts as
        // not remote.
        return source != null && source != Source.ASSET && uri != null;
    }

    /** @return true when the track is a file that may be downloaded to the cache */
    public boolean isCacheable() {
        return source == Source.FILE;
    }

    /** @return true when the track is packaged in the APK's assets */
    public boolean isAsset() {
        return source == Source.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in createFromParcel, or fields come back
        // shifted.
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(uri);
        // A null source is written as null so it survives the round trip.
        out.writeString(source == null ? null : source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            String source = in.readString();
            // valueOf throws for a name that is not in Source.
            item.source = source == null ? null : Source.valueOf(source);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
