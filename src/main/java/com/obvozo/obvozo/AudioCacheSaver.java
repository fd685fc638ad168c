package com.obvozo.obvozo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file's name into that file in the
 * app's files dir, and replies with SAVED or ERROR. It is started as a foreground service, so it
 * runs in the foreground while it writes.
 */
public class AudioCacheSaver extends IntentService {
	/** Its own: AudioService shows the playing track under 1 and AudioCacheUpdater uses 2. */
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	static void save(Context context, String filename, AudioCacheMap map) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			map.write(out);
		}
	}

	/**
	 * The notification of a helper started through startForegroundService, on the cache service's
	 * channel.
	 */
	static NotificationCompat.Builder foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(NOTIFICATION_ID, foregroundNotification(this).build());
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String reply = "com.obvozo.obvozo.AudioCacheSaver.broadcast.ERROR";
		if (map != null) {
			try {
				save(this, filename, map);
				reply = "com.obvozo.obvozo.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				// Replied as ERROR
			}
		}
		stopForeground(true);
		final Intent replyIntent = new Intent(reply);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
	}
}
