package com.obvozo.obvozo;

/**
 * Listener for one item's download; the item is captured so the result is handled against it.
 */
final class Audio509960$16 implements Fetcher.Listener {
	final AudioItem item;
	final Audio509960 this$0;
	
	Audio509960$16(Audio509960 audio, AudioItem audioitem) {
		this.this$0 = audio;
		this.item = audioitem;
	}
	
	@Override
	public final void onResult(DownloadResult downloadresult) {
		this.this$0.showTrackInfo(item, downloadresult);
	}
	
	@Override
	public final void onFailure(String s, int i) {
		// Only failure codes -3 and -1 record the URL; any other code is ignored.
		if (i == -3 || i == -1) this.this$0.lastFailedUrl = s;
	}
}
