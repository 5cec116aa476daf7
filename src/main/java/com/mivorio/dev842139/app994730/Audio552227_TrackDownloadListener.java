package com.mivorio.dev842139.app994730;

/**
 * Track-lookup listener; only error codes -3 and -1 keep the returned text in lastBadHtml.
 */
final class Audio552227_TrackDownloadListener
    implements DownloadCallbacks.DownloadListener
{

    final Audio552227 audio;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    @Override
    public final void onResult(StreamMetadata trackresult)
    {
        audio.showTrackInfo(item, trackresult);
    }

    Audio552227_TrackDownloadListener(Audio552227 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
