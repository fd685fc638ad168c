package com.obvozo.obvozo;

/**
 * Ignores track info and just sets it directly from item
 */
final class Audio509955_ItemInfoRunnable implements Runnable {
    private final Audio509955 owner;
    private final AudioItem item;

    Audio509955_ItemInfoRunnable(Audio509955 audio,final AudioItem p_item) {
		owner = audio;
	    this.item = p_item;
	}

    /**
     * Set members from item
     */
    @Override
    public final void run() {
		// Same end state as a null track info result.
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// The flag is set before dialog 2 is shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
