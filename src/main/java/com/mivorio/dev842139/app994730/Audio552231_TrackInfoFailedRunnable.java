/*
 * Closes dialog 3 on the held activity, then shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev842139.app994730;

import android.widget.Toast;

final class Audio552231_TrackInfoFailedRunnable
	implements Runnable
{

	final Audio552231 audio;
	
	Audio552231_TrackInfoFailedRunnable( Audio552231 audio )
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog( 3 );
		// The message appears after dialog 3 is removed.
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
