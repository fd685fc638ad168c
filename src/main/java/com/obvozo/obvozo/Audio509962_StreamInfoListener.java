/*
 * Hands a finished download, with the item captured at construction, to the owner's showTrackInfo;
 * a failure only records a URL.
 */
package com.obvozo.obvozo;

final class Audio509962_StreamInfoListener implements Fetcher.Listener {
	final Audio509962 owner;
	private final AudioItem item;

	Audio509962_StreamInfoListener(Audio509962 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String url, int code) {
		// Only codes -3 and -1 keep the URL. Any other code is ignored.
		switch (code) {
		case -3:
		case -1:
			// Each such failure overwrites the URL kept from the previous one.
			owner.lastFailedUrl = url;
			break;
		default:
			break;
		}
	}
}
