/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev842139.app994730;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
	private final Audio552252 owner;

	ToastErrorRunnable(Audio552252 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
