package com.obvozo.obvozo;

/**
 * Download callback for an audio item
 *
 */
final class Audio509955_StreamInfoListener implements Fetcher.Listener {
  private final Audio509955 owner;
  private final AudioItem item;

  Audio509955_StreamInfoListener(Audio509955 audio,final AudioItem p_item) {
		owner = audio;
	    this.item = p_item;
	}

    /**
     * Pass the download result on to the activity
     *
     * @see Fetcher.Listener
     */
    @Override
    public final void onResult(final DownloadResult p_download) {
		// Every completed download goes to the owner together with the item this listener was
		// created for.
		owner.showTrackInfo(item, p_download);
    }

    /**
     * Keep the URL for status codes -3 and -1
     *
     * @see Fetcher.Listener
     */
    @Override
    public final void onFailure(final String p_url,
                           final int p_statusCode) {
        // All other status codes are dropped. lastFailedUrl holds only the URL of the latest -3 or -1
        // failure and overwrites earlier ones.
        if ((p_statusCode == -3) || (p_statusCode == -1)) {
			owner.lastFailedUrl = p_url;
        }
    }
}
