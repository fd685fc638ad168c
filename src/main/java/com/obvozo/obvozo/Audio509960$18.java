package com.obvozo.obvozo;

/**
 * Fills the track info from the item alone; artist, album, year and Shoutcast are left blank.
 */
final class Audio509960$18 implements Runnable {
	final AudioItem item;
	final Audio509960 this$0;
	
	Audio509960$18(Audio509960 audio, AudioItem audioitem) {
		this.this$0 = audio;
		this.item = audioitem;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.metadataLoader = null; this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
