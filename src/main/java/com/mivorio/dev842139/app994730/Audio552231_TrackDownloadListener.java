package com.mivorio.dev842139.app994730;

final class Audio552231_TrackDownloadListener
	implements DownloadCallbacks.DownloadListener
{

	final Audio552231 audio;
	final AudioItem item;
	
	Audio552231_TrackDownloadListener( Audio552231 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	 public final void onResult( StreamMetadata result )
	{
		audio.showTrackInfo( item, result );
	}

	@Override
	 public final void onError( String url, int errorCode )
	{
		// Only codes -3 and -1 record the url in lastBadHtml; any other code is ignored.
		if ( (errorCode == -3 || errorCode == -1) )
			audio.lastBadHtml = url;
	}
}
