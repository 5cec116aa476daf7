package com.mivorio.dev842139.app994730;

final class Audio552231_TrackMetadataCallback
	implements MetadataCallback
{

	final Audio552231 audio;
	final AudioItem item;
	
	Audio552231_TrackMetadataCallback( Audio552231 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	 public final void onMetadata( TrackMetadata metadata )
	{
		audio.removeDialog( 3 );
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// With null metadata, artist, album and year become empty strings, so no values from a
		// previous track remain. All fields are set before onPrepareDialog and showDialog.
		if ( metadata != null )
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.supportInvalidateOptionsMenu();
		audio.showDialog( 2 );
	}
}
