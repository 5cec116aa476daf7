package com.mivorio.dev842139.app994730;

final class Audio552272$17 implements MetadataCallback {
	final Audio552272 audio;
	final AudioItem item;

    Audio552272$17(Audio552272 audio, AudioItem audioItem) {
    	this.audio = audio;
    	this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown, in this same order in every callback.
        audio.removeDialog(3);
        Audio552272.access$5300(audio);
        audio.infoTitle = item.title;
        if (metadata != null) {
            audio.infoArtist = metadata.artist;
            audio.infoAlbum = metadata.album;
            audio.infoGenre = metadata.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        // Notes are always cleared, because TrackMetadata supplies no notes.
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        Audio552272.access$5100(audio);
        // trackInfoShown is set before showDialog(2).
        audio.trackInfoShown = true;
        Audio552272.access$5500(audio);
        audio.showDialog(2);
    }
}
