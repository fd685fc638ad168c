/*
 * Copies one audio item's track info into the owning activity's fields and clears its pending
 * request, then removes dialog 3 and shows dialog 2.
 */
package com.obvozo.obvozo;

/**
 * Callback for track info
 */
final class Audio509955_TrackInfoListener implements TrackInfoListener {
    private final Audio509955 owner;
    private final AudioItem item;

    Audio509955_TrackInfoListener(Audio509955 audio,final AudioItem p_item) {
		owner = audio;
	    this.item = p_item;
	}

    /**
     * Show track info
     *
     * @see TrackInfoListener
     */
    @Override
    public final void onTrackInfo(final TrackInfo p_track) {
		owner.removeDialog(3);
		// Clearing trackInfoTask and pendingItem marks this request as finished.
		owner.trackInfoTask = null; owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
        if (p_track != null) {
            // Because we got a TrackInfo
			owner.trackInfoArtist = p_track.artist;
			owner.trackInfoAlbum = p_track.album;
			owner.trackInfoYear = p_track.year;
        } else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
        }
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
