package com.obvozo.obvozo;

/**
 * Told on the main thread what a tag task read.
 */
public interface TrackInfoListener {
	/**
	 * @param info the tags, or null when the source could not be read
	 */
	void onTrackInfo(TrackInfo info);
}
