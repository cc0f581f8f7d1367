package com.syratix.raadalkurdy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: where its audio is, what kind of source that is, and what the feed
 * or the resources say about it. Parcelable, so it travels in intents and saved state.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET,
        RESOURCE,
        LOCAL_FILE,
        REMOTE_FILE,
        LIVE_STREAM,
        RSS_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String author;
    public String source;
    public String pubDate;
    public String album;
    public String artist;
    public String year;
    public int durationSeconds;
    public Type type;

    AudioItem() {
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        author = in.readString();
        source = in.readString();
        pubDate = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        durationSeconds = in.readInt();
        String typeName = in.readString();
        type = (typeName != null) ? Type.valueOf(typeName) : null;
    }

    /**
     * An item with no uri and no type; it matches no other item.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True for files and live streams fetched over the network.
     */
    public boolean isRemote() {
        return (type == Type.REMOTE_FILE) || (type == Type.LIVE_STREAM);
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isResourceFile() {
        return type == Type.RESOURCE;
    }

    public boolean isLiveStream() {
        return (type != null) && type.isLiveStream();
    }

    /**
     * True for a remote file that can be saved to the cache; a live stream has no end to save.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * True when other plays the same audio, i.e. has the same uri.
     */
    public boolean matches(AudioItem other) {
        return (other != null) && (uri != null) && uri.equals(other.uri);
    }

    /**
     * matches(), null-safe: two nulls are the same.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.matches(b));
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return (durationSeconds == other.durationSeconds)
                && (type == other.type)
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(author, other.author)
                && ObjectUtils.equal(source, other.source)
                && ObjectUtils.equal(pubDate, other.pubDate)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { uri, title, description, author, source, pubDate, album, artist, year,
                durationSeconds, type });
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
        out.writeString(author);
        out.writeString(source);
        out.writeString(pubDate);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeInt(durationSeconds);
        out.writeString((type != null) ? type.name() : null);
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

    /**
     * Builds an item from a resource entry: its uri, title, description and type.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
