package com.mivorio.dev842139.app994730;

final class TrackDownloadListener implements TrackInfoDownloader.Listener {
	private final Audio552252 owner;
	private final AudioItem item;

	TrackDownloadListener(Audio552252 owner, AudioItem item) {
		this.owner	= owner;
		this.item		= item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onResponse(String str, int code) {
		// Only codes -3 and -1 keep the response text; all other codes are ignored.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = str;
		}
	}
}
