/*
 * Receives the outcome of a metadata download for one track and passes it to Audio552247: a result
 * goes to showTrackInfo with that track, and some failures store the file name.
 */
package com.mivorio.dev842139.app994730;

final class Audio552247_TrackDownloadListener implements DownloadCallbacks.DownloadListener {
    final Audio552247 audio;
    final AudioItem item;

    Audio552247_TrackDownloadListener(Audio552247 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        // The item is fixed at construction, so each result is paired with the track given to the
        // constructor.
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String fileName, int errorCode) {
        // Only error codes -3 and -1 record the file name; every other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = fileName;
        }
    }
}
