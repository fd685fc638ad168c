package com.obvozo.obvozo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The track is copied to
 * the public folder of its kind, entered in the MediaStore and set with RingtoneManager. The
 * answer is a local broadcast: RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = "com.obvozo.obvozo.SetRingtoneService.ERROR";

		try {
			AudioItem item = intent.getParcelableExtra("com.obvozo.obvozo.SetRingtoneService.AUDIO_ITEM");
			String folder = intent.getStringExtra("com.obvozo.obvozo.SetRingtoneService.AUDIO_FOLDER");
			int type = intent.getIntExtra("com.obvozo.obvozo.SetRingtoneService.RINGTONE_TYPE",
					RingtoneManager.TYPE_RINGTONE);

			String directory = Environment.DIRECTORY_RINGTONES;
			String flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
			if (type == RingtoneManager.TYPE_NOTIFICATION) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flagColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
			} else if (type == RingtoneManager.TYPE_ALARM) {
				directory = Environment.DIRECTORY_ALARMS;
				flagColumn = MediaStore.Audio.Media.IS_ALARM;
			}

			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

			InputStream in = open(item, folder);
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(flagColumn, true);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = "com.obvozo.obvozo.SetRingtoneService.RINGTONE_SET";
			}
		} catch (Exception e) {
			// The answer stays ERROR.
		}

		Intent answer = new Intent(action);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	/**
	 * An asset is read from the playlist folder; a remote track from its cached file when the
	 * cache holds one, else from the URL.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
		}
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		String path = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
		if (path != null && new File(path).exists()) {
			return new FileInputStream(path);
		}
		return new URL(item.uri).openStream();
	}
}
