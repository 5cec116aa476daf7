/*
 * Clears the owner's pending track-info request and fills its track-info fields from one
 * AudioItem, with artist, album, year and shoutcast set to empty strings. It then removes dialog 3
 * and shows dialog 2.
 */
package com.mivorio.dev842139.app994730;

final class ShowTrackInfoRunnable implements Runnable {
	private final Audio552252 owner;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio552252 owner, AudioItem item) {
		this.owner	= owner;
		this.item		= item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.supportInvalidateOptionsMenu();
		owner.trackInfoTitle			= item.title;
		owner.trackInfoArtist		= "";
		owner.trackInfoAlbum		= "";
		owner.trackInfoYear			= "";
		owner.trackInfoShoutcast	= "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo		= true;
		owner.showDialog(2);
	}
}
