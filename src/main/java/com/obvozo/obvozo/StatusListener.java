package com.obvozo.obvozo;

/**
 * Told of every status change of an item in an {@link AudioCacheMap}.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.State status);
}
