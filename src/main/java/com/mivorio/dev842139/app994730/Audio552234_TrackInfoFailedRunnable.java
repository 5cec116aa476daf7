/*
 * Closes dialog 3 on the held activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev842139.app994730;

import android.widget.Toast;

final class Audio552234_TrackInfoFailedRunnable
    implements Runnable
{
    final Audio552234 outer;
    
    Audio552234_TrackInfoFailedRunnable(Audio552234 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
