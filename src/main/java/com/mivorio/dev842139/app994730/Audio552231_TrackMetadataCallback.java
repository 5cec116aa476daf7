package com.mivorio.dev842139.app994730;

final class Audio552231_TrackMetadataCallback
	implements MetadataCallback
{

	final Audio552231 this$0;
	final AudioItem val$item;
	
	Audio552231_TrackMetadataCallback( Audio552231 audio552231, AudioItem audioitem )
	{
		this$0 = audio552231;
		val$item = audioitem;
	}

	@Override
	 public final void onMetadata( TrackMetadata metadata )
	{
		this$0.removeDialog( 3 );
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		// With null metadata, artist, album and year become empty strings, so no values from a
		// previous track remain. All fields are set before prepareTrackInfo and showDialog.
		if ( metadata != null )
		{
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.supportInvalidateOptionsMenu();
		this$0.showDialog( 2 );
	}
}
