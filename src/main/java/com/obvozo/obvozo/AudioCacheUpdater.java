package com.obvozo.obvozo;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the cache service's current one: the
 * map registered under that name, else the one in the file (a missing file is an empty index),
 * gets the item pinned and DOWNLOADED and is saved. It replies with SAVED or ERROR. It is started
 * as a foreground service, so it runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
	private static final int NOTIFICATION_ID = 2;
	private static final String EXTRA_KEY = "com.obvozo.obvozo.extra.KEY";
	private static final String EXTRA_PATH = "com.obvozo.obvozo.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this).build());
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(EXTRA_KEY);
		final String path = intent.getStringExtra(EXTRA_PATH);
		final Intent replyIntent = new Intent("com.obvozo.obvozo.AudioCacheUpdater.broadcast.ERROR");
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.load(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setFilePath(key, path);
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.State.DOWNLOADED);
			AudioCacheSaver.save(this, filename, map);
			replyIntent.setAction("com.obvozo.obvozo.AudioCacheUpdater.broadcast.SAVED");
			replyIntent.putExtra(EXTRA_PATH, path);
			replyIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
			final PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
			if (autoplayIntent != null) {
				replyIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			}
		} catch (IOException e) {
			// Replied as ERROR
		}
		stopForeground(true);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra(EXTRA_KEY, key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
	}
}
