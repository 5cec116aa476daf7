/*
 * Receives a track's metadata, removes dialog 3 and clears the pending track-info task and item,
 * fills the track-info fields from the item and the metadata, and shows dialog 2.
 */
package com.mivorio.dev842139.app994730;

final class Audio552272_TrackMetadataCallback implements MetadataCallback {
	final Audio552272 audio;
	final AudioItem item;

    Audio552272_TrackMetadataCallback(Audio552272 audio, AudioItem audioItem) {
    	this.audio = audio;
    	this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty, as Audio552272_TrackInfoRunnable
        // does.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2).
        audio.showingTrackInfo = true;
        audio.supportInvalidateOptionsMenu();
        audio.showDialog(2);
    }
}
