package com.mivorio.dev842139.app994730;

import android.widget.Toast;

final class Audio552231_TrackInfoFailedRunnable
	implements Runnable
{

	final Audio552231 this$0;
	
	Audio552231_TrackInfoFailedRunnable( Audio552231 audio552231 )
	{
		this$0 = audio552231;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		// 1 is Toast.LENGTH_LONG; the message appears after dialog 3 is removed.
		Toast.makeText( this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
