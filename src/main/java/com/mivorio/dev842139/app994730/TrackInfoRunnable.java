package com.mivorio.dev842139.app994730;

final class TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio552239 owner;

    TrackInfoRunnable(Audio552239 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        Audio552239.access$5300(this.owner);
        Audio552239.access$5500(this.owner);

        // Artist, album, genre and comment are always blank on this path; only title and
        // description come from the item.
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;

        Audio552239.access$5100(this.owner);

        this.owner.showingTrackInfo = true;

        this.owner.showDialog(2);
    }
}
