/*
 * Removes dialog 3 from audio, then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev842139.app994730;

import android.widget.Toast;

final class Audio552272_TrackInfoFailedRunnable implements Runnable {
	final Audio552272 audio;

    Audio552272_TrackInfoFailedRunnable(Audio552272 audio) {	
    	this.audio = audio;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
