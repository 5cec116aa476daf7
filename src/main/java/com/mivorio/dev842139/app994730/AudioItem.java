package com.mivorio.dev842139.app994730;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its address (an asset path relative to the playlist folder, a file
 * path or a URL), its kind and its tags. Handed to SetRingtoneService and kept in saved state as a
 * Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * Kind of a track. The Audio5522NN_track_types arrays name it in lower case ("asset", "file",
     * "remote", "live_stream", "playlist"); an empty or unknown name is worked out from the
     * address. A "playlist" entry is an M3U list that the playlist managers expand.
     */
    public enum TrackType {
        ASSET, FILE, REMOTE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        static TrackType of(String name, String uri) {
            try {
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                if (uri != null && uri.contains("://") && !uri.startsWith("file:")) {
                    return REMOTE;
                }
                return uri != null && (uri.startsWith("/") || uri.startsWith("file:")) ? FILE : ASSET;
            }
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String title;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType type;

    public AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri) && a.type == b.type;
    }

    public boolean matches(AudioItem other) {
        return isSameTrack(this, other);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Served over the network (its URI goes into the share text). */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    /** A remote file that can be downloaded whole (a live stream has no end). */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
