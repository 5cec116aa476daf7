package com.mivorio.dev842139.app994730;

/** Listener of the tag lookups, called on the main thread. */
public interface MetadataCallback {
    /** metadata is null when the file could not be read. */
    void onMetadata(TrackMetadata metadata);
}
