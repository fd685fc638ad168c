package com.obvozo.obvozo;

/**
 * One track of the audio cache index, kept under its URL in an {@link AudioCacheMap}.
 */
public class CacheItem {

	/**
	 * Sent by name in the cache service's STATUS_CHANGE broadcast.
	 */
	public enum State {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * The name of the downloaded file inside the cache dir, or null.
	 */
	public String fileName;
	public State state = State.NONE;
	/**
	 * The track is stored in the cache (pinned).
	 */
	public boolean cached;
	public int progress;

	/**
	 * A new item with the defaults, for keys the index does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
