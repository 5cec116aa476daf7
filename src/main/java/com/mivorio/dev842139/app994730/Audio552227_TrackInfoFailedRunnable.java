/*
 * Runs when a track-info lookup fails: it removes dialog 3 from the Audio552227 activity and shows
 * a long toast saying the information is unavailable.
 */
package com.mivorio.dev842139.app994730;

import android.widget.Toast;

final class Audio552227_TrackInfoFailedRunnable
    implements Runnable
{

    final Audio552227 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio552227_TrackInfoFailedRunnable(Audio552227 audio)
    {
        this.audio = audio;
    }
}
