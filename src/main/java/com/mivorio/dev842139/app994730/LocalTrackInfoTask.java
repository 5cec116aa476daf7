/*
 * Reads the tags of the one path or URL it is given: doInBackground passes TrackMetadata.read a
 * source that points its retriever at that address, and onPostExecute hands the result to the
 * callback.
 */
package com.mivorio.dev842139.app994730;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a local file (a path) or of a remote one (a URL). */
public class LocalTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    public LocalTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(final String... uris) {
        return TrackMetadata.read(new TrackMetadata.Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // Only uris[0] is read. URLs need the overload that takes request headers (none
                // here), because the path-only setDataSource opens local files.
                if (AudioItem.TrackType.of(null, uris[0]) == AudioItem.TrackType.REMOTE) {
                    retriever.setDataSource(uris[0], new HashMap<String, String>());
                } else {
                    retriever.setDataSource(uris[0]);
                }
            }
        });
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Without a callback the result is dropped.
        if (callback != null) {
            callback.onMetadata(metadata);
        }
    }
}
