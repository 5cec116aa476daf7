package com.mivorio.dev842139.app994730;

/** What a live stream's server tells about it (its ICY headers), for the track-info dialog. */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /** Not 0 when the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s */
    public int bitrate;
    private final String title;

    StreamMetadata(String title) {
        this.title = title == null ? "" : title;
    }

    /** The shared "no metadata" result; callers compare it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now playing, else the stream's name; never null. */
    public String getTitle() {
        return title;
    }
}
