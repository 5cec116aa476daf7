package com.mivorio.dev842139.app994730;

final class Audio552247$16 implements TrackDownloader.DownloadListener {
    final /* synthetic */ Audio552247 audio;
    final /* synthetic */ AudioItem item;

    Audio552247$16(Audio552247 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onItemResult(TrackResult trackResult) {
        Audio552247.access$3300(this.audio, this.item, trackResult);
    }

    @Override
    public final void onItemError(String fileName, int errorCode) {
        // Only error codes -3 and -1 record the file name; every other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastErrorFileName = fileName;
        }
    }
}
