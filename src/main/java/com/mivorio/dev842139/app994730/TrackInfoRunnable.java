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

        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;
        this.owner.supportInvalidateOptionsMenu();

        // Artist, album, year and stream status are always blank on this path; only title and
        // description come from the item.
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;

        this.owner.trackInfoScrollY = 0;

        this.owner.showingTrackInfo = true;

        this.owner.showDialog(2);
    }
}
