/*
 * Dismisses the owner's dialog 3 and then shows a long toast saying that track information could
 * not be retrieved.
 */
package com.mivorio.dev842139.app994730;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio552239 owner;

    TrackInfoFailedRunnable(Audio552239 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is dismissed before the toast appears.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
