/*
 * Closes dialog 3, clears the pending fetch, and opens dialog 2 filled only from the item's title
 * and description.
 */
package com.mivorio.dev842139.app994730;

final class Audio552231_TrackInfoRunnable
	implements Runnable
{

	final Audio552231 audio;
	final AudioItem item;
	
	Audio552231_TrackInfoRunnable( Audio552231 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog( 3 );
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.supportInvalidateOptionsMenu();
		audio.trackInfoTitle = item.title;
		// Artist, album, year and stream text are blanked so values from an earlier track do not
		// remain.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}
}
