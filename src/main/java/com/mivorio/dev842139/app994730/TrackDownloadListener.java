package com.mivorio.dev842139.app994730;

final class TrackDownloadListener implements DownloadCallbacks.DownloadListener {
    final AudioItem item;
    final Audio552239 owner;

    TrackDownloadListener(Audio552239 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        // Results are handed straight to the owner with the item this listener was created for.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the URL on the owner; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = url;
        }
    }
}
