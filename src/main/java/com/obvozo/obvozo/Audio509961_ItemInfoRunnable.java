/*
 * Shows the owner's track info dialog for an item, using only the item's title and description and
 * leaving artist, album, year and shoutcast empty.
 */
package com.obvozo.obvozo;

final class Audio509961_ItemInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio509961 owner;
	
	Audio509961_ItemInfoRunnable(Audio509961 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio509961.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTask = null; owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio509961.DIALOG_TRACK_INFO);
	}
}
