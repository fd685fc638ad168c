package com.obvozo.obvozo;

import android.os.Environment;

/**
 * The cache options. Both are on; no screen changes them.
 */
final class CacheSettings {
	static boolean enabled = true, autoDownload = true;

	static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Cached files can only be checked while the external storage that holds the cache dir is
	 * mounted.
	 */
	static boolean isCacheUpgradeAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static boolean isAutoDownloadAllowed() {
		return autoDownload;
	}
}
