package com.mivorio.dev842139.app994730;

final class TrackMetadataCallback implements TrackMetadataListener {
	private final Audio552252 owner;
	private final AudioItem item;

	TrackMetadataCallback(Audio552252 owner, AudioItem item) {
		this.owner	= owner;
		this.item		= item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Null metadata blanks artist, album and year. Shoutcast info is always blank.
		owner.removeDialog(3);
		owner.stopRefresh();
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist		= metadata.artist;
			owner.trackInfoAlbum		= metadata.album;
			owner.trackInfoYear			= metadata.year;
		} else {
			owner.trackInfoArtist		= "";
			owner.trackInfoAlbum		= "";
			owner.trackInfoYear			= "";
		}
		owner.trackInfoShoutcast		= "";
		owner.trackInfoDescription	= item.description;
		// Built from the fields just set, before the dialog is shown.
		owner.createTrackInfoDialog();
		owner.showingTrackInfo		= true;
		owner.refreshOptionsMenu();
		owner.showDialog(2); // TRACK_INFORMATION
	}
}
