/*
 * Receives download results for one AudioItem: a result passes its metadata, with the item, to
 * showTrackInfo, and some errors record the URL that failed in lastBadHtml.
 */
package com.mivorio.dev842139.app994730;

final class Audio552272_TrackDownloadListener implements DownloadCallbacks.DownloadListener {
	final Audio552272 audio;
	final AudioItem item;

    Audio552272_TrackDownloadListener(Audio552272 audio, AudioItem audioItem) {
    	this.audio = audio;
    	this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL that failed. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.audio.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
