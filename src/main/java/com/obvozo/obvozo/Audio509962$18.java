package com.obvozo.obvozo;

final class Audio509962$18 implements Runnable {
	final /* synthetic */ Audio509962 owner;
	private final /* synthetic */ AudioItem item;

	Audio509962$18(Audio509962 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null; owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// Same display as a null result from TrackInfoListener.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
