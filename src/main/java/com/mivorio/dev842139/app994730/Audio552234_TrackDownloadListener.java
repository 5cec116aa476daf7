/*
 * Relays a track download's outcome to the given Audio552234 instance: a result is shown as track
 * info for the item, and on error the message is kept only for codes -1 and -3.
 */
package com.mivorio.dev842139.app994730;

final class Audio552234_TrackDownloadListener implements DownloadCallbacks.DownloadListener
{
    final Audio552234 outer;
    final AudioItem item;
    
    Audio552234_TrackDownloadListener(Audio552234 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int responseCode)
    {
        // Any other response code is ignored and leaves lastBadHtml unchanged.
        switch (responseCode)
        {
        case -3: 
        case -1: 
            outer.lastBadHtml = message;
            break;
        }
    }
}
