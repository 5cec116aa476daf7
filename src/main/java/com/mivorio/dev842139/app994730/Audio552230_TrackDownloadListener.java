/*
 * Relays one item's stream metadata download to Audio552230. A result goes to showTrackInfo;
 * errors -3 and -1 store the url in lastBadHtml.
 */
package com.mivorio.dev842139.app994730;

final class Audio552230_TrackDownloadListener
    implements DownloadCallbacks.DownloadListener
{

    final Audio552230 audio;
    final AudioItem item;

    @Override
    public final void onError(String url, int errorCode)
    {
        // Other codes leave no record.
        if(errorCode == -3 || errorCode == -1)
            audio.lastBadHtml = url;
    }

    @Override
    public final void onResult(StreamMetadata result)
    {
        audio.showTrackInfo(item, result);
    }

    Audio552230_TrackDownloadListener(Audio552230 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
