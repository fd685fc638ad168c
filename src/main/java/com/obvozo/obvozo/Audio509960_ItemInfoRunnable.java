/*
 * Shows the owner's track info dialog for an item, using only the item's title and description and
 * leaving artist, album, year and shoutcast empty.
 */
package com.obvozo.obvozo;

final class Audio509960_ItemInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio509960 owner;
	
	Audio509960_ItemInfoRunnable(Audio509960 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio509960.ID_TRACK_INFO_PROGRESS);
		owner.metadataLoader = null; owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio509960.ID_TRACK_INFO);
	}
}
