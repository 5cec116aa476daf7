package com.mivorio.dev842139.app994730;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Tags of an asset, local or remote audio file. */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
    /** The genre tag, the one descriptive tag the retriever reads. */
    public String description;

    /** Gives the retriever its data source. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    /** The tags of the source, or null when it cannot be read. */
    static TrackMetadata read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            TrackMetadata metadata = new TrackMetadata();
            metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            metadata.description = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return metadata;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
