/*
 * Copies a track-info lookup result and the audio item's details into the owning screen, then
 * replaces the progress dialog with the track-info dialog.
 */
package com.obvozo.obvozo;

final class Audio509962_TrackInfoListener implements TrackInfoListener {
	final Audio509962 owner;
	private final AudioItem item;

	Audio509962_TrackInfoListener(Audio509962 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio509962.DIALOG_GETTING_TRACK_INFO);
		// Clears the owner's pending task and item now that the result has arrived.
		owner.pendingTask = null; owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, while the title and description still
		// come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio509962.DIALOG_TRACK_INFO);
	}
}
