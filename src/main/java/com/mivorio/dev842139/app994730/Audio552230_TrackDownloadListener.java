package com.mivorio.dev842139.app994730;

final class Audio552230_TrackDownloadListener
    implements DownloadCallbacks.DownloadListener
{

    final Audio552230 audio;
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

    Audio552230_TrackDownloadListener(Audio552230 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
