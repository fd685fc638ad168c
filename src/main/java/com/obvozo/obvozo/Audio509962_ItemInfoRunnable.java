/*
 * Fills the owner's track-info fields from the item's title and description alone, closes the
 * progress dialog and opens the track info dialog.
 */
package com.obvozo.obvozo;

final class Audio509962_ItemInfoRunnable implements Runnable {
	final Audio509962 owner;
	private final AudioItem item;

	Audio509962_ItemInfoRunnable(Audio509962 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio509962.DIALOG_GETTING_TRACK_INFO);
		// Drops the pending task and item, as TrackInfoListener does when a result arrives.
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
		owner.showDialog(Audio509962.DIALOG_TRACK_INFO);
	}
}
