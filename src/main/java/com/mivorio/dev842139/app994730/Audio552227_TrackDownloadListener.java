/*
 * Receives the outcome of one item's stream metadata download. A result goes to the activity's
 * showTrackInfo together with the item.
 */
package com.mivorio.dev842139.app994730;

/**
 * Track-lookup listener; only error codes -3 and -1 keep the URL asked in lastBadHtml.
 */
final class Audio552227_TrackDownloadListener
    implements DownloadCallbacks.DownloadListener
{

    final Audio552227 audio;
    final AudioItem item;

    @Override
    public final void onError(String url, int errorCode)
    {
        // Any other error code leaves lastBadHtml unchanged.
        if(errorCode == -3 || errorCode == -1)
            audio.lastBadHtml = url;
    }

    @Override
    public final void onResult(StreamMetadata result)
    {
        audio.showTrackInfo(item, result);
    }

    Audio552227_TrackDownloadListener(Audio552227 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
