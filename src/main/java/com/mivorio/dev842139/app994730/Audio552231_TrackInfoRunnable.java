package com.mivorio.dev842139.app994730;

final class Audio552231_TrackInfoRunnable
	implements Runnable
{

	final Audio552231 this$0;
	final AudioItem val$item;
	
	Audio552231_TrackInfoRunnable( Audio552231 audio552231, AudioItem audioitem )
	{
		this$0 = audio552231;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.supportInvalidateOptionsMenu();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );
	}
}
