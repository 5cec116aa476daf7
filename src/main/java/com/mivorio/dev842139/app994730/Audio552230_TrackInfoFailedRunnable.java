/*
 * Closes dialog 3 and shows a long toast with unable_to_get_track_info, using the activity as the
 * toast's context.
 */
package com.mivorio.dev842139.app994730;

import android.widget.Toast;

final class Audio552230_TrackInfoFailedRunnable
    implements Runnable
{

    final Audio552230 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio552230_TrackInfoFailedRunnable(Audio552230 audio)
    {
        this.audio = audio;
    }
}
