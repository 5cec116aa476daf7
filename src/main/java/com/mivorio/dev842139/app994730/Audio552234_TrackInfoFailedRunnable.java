package com.mivorio.dev842139.app994730;

import android.widget.Toast;

final class Audio552234_TrackInfoFailedRunnable
    implements Runnable
{
    final Audio552234 outer;
    
    Audio552234_TrackInfoFailedRunnable(Audio552234 audio552234)
    {
        outer = audio552234;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
