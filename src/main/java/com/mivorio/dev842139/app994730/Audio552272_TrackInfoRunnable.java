/*
 * Fills the track-info fields of audio from the item alone, leaving artist, album, year and
 * shoutcast empty and the scroll at the top, then shows dialog 2. Before that it removes dialog 3
 * and clears the pending task and item.
 */
package com.mivorio.dev842139.app994730;

final class Audio552272_TrackInfoRunnable implements Runnable {
	final Audio552272 audio;
	final AudioItem item;

    Audio552272_TrackInfoRunnable(Audio552272 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.supportInvalidateOptionsMenu();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
