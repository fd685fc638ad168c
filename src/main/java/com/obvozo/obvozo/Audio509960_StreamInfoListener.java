/*
 * Hands the fetched result for the item given at construction to the owner's showTrackInfo.
 */
package com.obvozo.obvozo;

final class Audio509960_StreamInfoListener implements Fetcher.Listener {
	final AudioItem item;
	final Audio509960 owner;
	
	Audio509960_StreamInfoListener(Audio509960 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onFailure(String url, int statusCode) {
		// Only status codes -3 and -1 set lastFailedUrl; any other failure is dropped.
		if (statusCode == -3 || statusCode == -1) owner.lastFailedUrl = url;
	}
}
