package com.mivorio.dev842139.app994730;

final class Audio552272$18 implements Runnable {
	final Audio552272 audio;
	final AudioItem item;

    Audio552272$18(Audio552272 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void run() {
    	// This is the no-metadata path. The title and description come from the item, and every
    	// other field is blanked.
    	audio.removeDialog(3);
        Audio552272.access$5300(audio);
        Audio552272.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        Audio552272.access$5100(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
