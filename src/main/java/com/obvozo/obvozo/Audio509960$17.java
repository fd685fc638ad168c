package com.obvozo.obvozo;

/**
 * Fills the outer activity's track-info fields for one item and opens dialog 2.
 */
final class Audio509960$17 implements TrackInfoListener {
	final AudioItem item;
	final Audio509960 this$0;
	
	Audio509960$17(Audio509960 audio, AudioItem audioitem) {
		this.this$0 = audio;
		this.item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this.this$0.removeDialog(3);
		this.this$0.metadataLoader = null; this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank rather than null.
		if (trackinfo != null) {
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The Shoutcast field is cleared on every call.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
