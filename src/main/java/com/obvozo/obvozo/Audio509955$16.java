package com.obvozo.obvozo;

/**
 * Download callback for an audio item
 *
 */
final class Audio509955$16 implements Fetcher.DownloadListener {
  private final Audio509955 owner;
  private final AudioItem item;

  Audio509955$16(Audio509955 audio,final AudioItem p_item) {
		owner = audio;
	    this.item = p_item;
	}

    /**
     * Pass the download result on to the activity
     *
     * @see Fetcher.DownloadListener
     */
    @Override
    public final void onDownloadComplete(final DownloadResult p_download) {
		// Every completed download goes to the owner together with the item this listener was
		// created for.
		Audio509955.access$3300(owner, item, p_download);
    }

    /**
     * Keep the response text for status codes -3 and -1
     *
     * @see Fetcher.DownloadListener
     */
    @Override
    public final void onDownloadError(final String p_html,
                           final int p_statusCode) {
        // All other status codes are dropped. lastBadHtml holds only the latest -3 or -1 response
        // and overwrites earlier ones.
        if ((p_statusCode == -3) || (p_statusCode == -1)) {
			owner.lastBadHtml = p_html;
        }
    }
}
