/*
 * Runs a track-info failure on the activity: removes managed dialog 3, then shows a long toast
 * saying the track info could not be obtained.
 */
package com.mivorio.dev842139.app994730;

import android.widget.Toast;

final class Audio552247_TrackInfoFailedRunnable implements Runnable {
    final Audio552247 audio;

    Audio552247_TrackInfoFailedRunnable(Audio552247 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
