/*
 * Reads an asset's tags off the main thread and hands them to a callback. doInBackground passes
 * TrackMetadata.read a source that points the retriever at the asset, and the result reaches
 * onPostExecute on completion.
 */
package com.mivorio.dev842139.app994730;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset opened with AssetManager.openFd, and closes it. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataCallback callback;

    public AssetMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... files) {
        return TrackMetadata.read(new TrackMetadata.Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) throws IOException {
                // Only the first descriptor is used, and try-with-resources closes it after
                // setDataSource, even when setDataSource throws.
                try (AssetFileDescriptor file = files[0]) {
                    // The start offset and length pick out the asset's bytes within the file the
                    // descriptor refers to.
                    retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            }
        });
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // With no callback the result is dropped.
        if (callback != null) {
            callback.onMetadata(metadata);
        }
    }
}
