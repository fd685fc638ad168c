package com.obvozo.obvozo;

final class Audio509962$16 implements Fetcher.Listener {
	final /* synthetic */ Audio509962 owner;
	private final /* synthetic */ AudioItem item;

	Audio509962$16(Audio509962 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult ret) {
		owner.showTrackInfo(item, ret);
	}

	@Override
	public final void onFailure(String badhtml, int code) {
		// Only codes -3 and -1 keep the bad HTML. Any other code is ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = badhtml;
			break;
		default:
			break;
		}
	}
}
