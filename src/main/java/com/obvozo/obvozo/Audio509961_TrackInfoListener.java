/*
 * Fills the owner's track-info fields from a tag read and shows the track info dialog. The title
 * and description come from the item, and the artist, album and year come from the tags.
 */
package com.obvozo.obvozo;

final class Audio509961_TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio509961 owner;
	
	Audio509961_TrackInfoListener(Audio509961 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio509961.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTask = null; owner.pendingTrackItem = null;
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
		// The shoutcast field is always empty here, and the scroll goes back to the top.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio509961.DIALOG_TRACK_INFO);
	}
}
