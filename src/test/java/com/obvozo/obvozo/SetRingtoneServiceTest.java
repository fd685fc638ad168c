/*
 * Checks that SetRingtoneService copies a track into the public folder for its sound type and
 * inserts a row for it into the media provider. The track comes from the app's assets, or from the
 * audio cache for a remote track. The service then makes that row the default sound and answers
 * with a RINGTONE_SET or ERROR broadcast. A minimal provider registered under the MediaStore
 * authority records each inserted row in a static list. setUp resets that list and collects
 * answers, and setSound starts the service and waits for its answer.
 */
package com.obvozo.obvozo;

import static com.obvozo.obvozo.ScreenDriver.listen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String FOLDER = "Audio509955/playlist_950750_739462_509955";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> answers = new ArrayList<>();

	/** The device's media provider, as far as the service and RingtoneManager use it. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static, so rows outlive a test; setUp clears them so ids start again at 1.
		 */
		static final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id is the new row count, so the first insert gets id 1 and the third gets id 3.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Maps an id back to its row by subtracting 1: id 3 reads rows.get(2). An id with no
			// row throws.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		MediaProvider.rows.clear();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// Keeps only the text after the last dot, so
		// "com.obvozo.obvozo.SetRingtoneService.RINGTONE_SET" is stored as "RINGTONE_SET".
		listen(intent -> answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)),
				"com.obvozo.obvozo.SetRingtoneService.", "RINGTONE_SET", "ERROR");
	}

	/** Starts the service for one track and waits for its answer. */
	private String setSound(String file, String trackType, int type) throws InterruptedException {
		String[] one = {file};
		// The one file string fills each of the first three per-track arrays, so the built
		// playlist has just this track at index 0.
		AudioItem item = new Playlist.PlaylistBuilder("id", "title").addTracks(one, one, one, new String[] {trackType})
				.build().getItem(0);
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("com.obvozo.obvozo.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.obvozo.obvozo.SetRingtoneService.AUDIO_FOLDER", FOLDER);
		intent.putExtra("com.obvozo.obvozo.SetRingtoneService.RINGTONE_TYPE", type);
		// Cleared before starting, so the loop below waits for this call's answer and not an
		// earlier one.
		answers.clear();
		context.startService(intent);
		// Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 seconds. The loop
		// stops at the first answer, and idling lets the answer broadcast reach the listener.
		for (int i = 0; i < 500 && answers.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Exactly one answer per start is expected, so a second broadcast also fails the test.
		assertEquals(1, answers.size());
		return answers.get(0);
	}

	@Test
	public void assetBecomesTheDefaultSoundOfEachTypeThroughMediaStore() throws Exception {
		byte[] track;
		try (InputStream in = context.getAssets().open(FOLDER + "/track2.wav")) {
			track = in.readAllBytes();
		}
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_ALARM};
		// types, dirs and flags are parallel. The i-th call inserts the i-th row, so alarm (i = 2)
		// expects id 3, rows.get(2), the alarms folder and IS_ALARM.
		for (int i = 0; i < types.length; i++) {
			assertEquals("RINGTONE_SET", setSound("track2.wav", "asset", types[i]));

			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			assertEquals(i + 1, ContentUris.parseId(uri));
			ContentValues row = MediaProvider.rows.get(i);
			File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track2.wav");
			assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			// The copy in the public folder must hold the asset's bytes unchanged.
			assertArrayEquals(track, Files.readAllBytes(file.toPath()));
			assertTrue(row.getAsBoolean(flags[i]));
		}
	}

	@Test
	public void remoteTrackComesFromItsCachedFileAndAnItemThatCannotBeOpenedAnswersError() throws Exception {
		String url = "http://127.0.0.1:8089/remote1.wav";
		// Registers a pinned cache entry whose file already holds three bytes, so the service can
		// take the remote track from that file.
		AudioCacheMap cache = new AudioCacheMap(null);
		File cached = new File(cache.createFilePath(url));
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[] {1, 2, 3});
		cache.setFilePath(url, cached.getPath());
		cache.setPinned(url, true);
		AudioCacheService.registerCache("audio_cache.dat", cache);
		try {
			assertEquals("RINGTONE_SET", setSound(url, "remote", RingtoneManager.TYPE_ALARM));
		} finally {
			// Unregistered in finally so later tests never see this cache.
			AudioCacheService.registerCache("audio_cache.dat", null);
		}
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "remote1.wav");
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));

		assertEquals("ERROR", setSound("missing.wav", "asset", RingtoneManager.TYPE_ALARM));
		// The failed call added no row, so only the alarm row from the cached track remains.
		assertEquals(1, MediaProvider.rows.size());
	}
}
