package com.mivorio.dev842139.app994730;

final class Audio552247_TrackDownloadListener implements DownloadCallbacks.DownloadListener {
    final /* synthetic */ Audio552247 audio;
    final /* synthetic */ AudioItem item;

    Audio552247_TrackDownloadListener(Audio552247 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata trackResult) {
        this.audio.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String fileName, int errorCode) {
        // Only error codes -3 and -1 record the file name; every other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = fileName;
        }
    }
}
