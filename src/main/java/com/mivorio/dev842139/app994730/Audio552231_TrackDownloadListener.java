package com.mivorio.dev842139.app994730;

final class Audio552231_TrackDownloadListener
	implements DownloadCallbacks.DownloadListener
{

	final Audio552231 this$0;
	final AudioItem val$item;
	
	Audio552231_TrackDownloadListener( Audio552231 audio552231, AudioItem audioitem )
	{
		this$0 = audio552231;
		val$item = audioitem;
	}

	@Override
	 public final void onResult( StreamMetadata result )
	{
		this$0.showTrackInfo( val$item, result );
	}

	@Override
	 public final void onError( String filepath, int i )
	{
		// Only codes -3 and -1 record the path in lastBadHtml; any other code is ignored.
		if ( (i == -3 || i == -1) )
			this$0.lastBadHtml = filepath;
	}
}
