/*
 * Fills the owner's track-info fields from a tag read and shows the track info dialog. The title
 * and description come from the item, and the artist, album and year come from the tags.
 */
package com.obvozo.obvozo;

final class Audio509960_TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio509960 owner;
	
	Audio509960_TrackInfoListener(Audio509960 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio509960.ID_TRACK_INFO_PROGRESS);
		owner.metadataLoader = null; owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// A null result, as AssetFileTask gives when the media framework cannot read the file,
		// leaves artist, album and year empty rather than null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always empty here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio509960.ID_TRACK_INFO);
	}
}
