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
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio552230_TrackInfoFailedRunnable(Audio552230 audio1)
    {
        audio = audio1;
    }
}
