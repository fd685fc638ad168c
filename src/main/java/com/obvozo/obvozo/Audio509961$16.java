package com.obvozo.obvozo;

/**
 * Listener for one item's download; the item is captured so the result is handled against it.
 */
final class Audio509961$16 implements Fetcher.Listener {
	final AudioItem item;
	final Audio509961 this$0;
	
	Audio509961$16(Audio509961 audio, AudioItem audioitem) {
		this.this$0 = audio;
		this.item = audioitem;
	}
	
	@Override
	public final void onResult(DownloadResult downloadresult) {
		this.this$0.showTrackInfo(item, downloadresult);
	}
	
	@Override
	public final void onFailure(String s, int i) {
		// Only failure codes -3 and -1 record the string; any other code is ignored.
		if (i == -3 || i == -1) this.this$0.lastBadHtml = s;
	}
}
