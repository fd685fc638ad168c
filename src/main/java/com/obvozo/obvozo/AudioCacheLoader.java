/*
 * IntentService handles one intent at a time on its worker thread; the caller passes a file name
 * and a merge-and-delete flag and gets both back in a local broadcast whose action names the
 * outcome.
 */
package com.obvozo.obvozo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file from the app's files dir into a new map, registers it with
 * AudioCacheService under the file's name and replies with LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * AudioCacheUpdater calls this too; the stream is closed even when reading fails, and a
	 * FileNotFoundException from openFileInput reaches the caller.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			return AudioCacheMap.read(in);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String reply = "com.obvozo.obvozo.AudioCacheLoader.broadcast.LOADED";
		try {
			AudioCacheService.registerCache(filename, load(this, filename));
		} catch (FileNotFoundException e) {
			reply = "com.obvozo.obvozo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			reply = "com.obvozo.obvozo.AudioCacheLoader.broadcast.ERROR";
		}
		final Intent replyIntent = new Intent(reply);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// The flag is only echoed back; this service does not act on it.
		replyIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
	}
}
