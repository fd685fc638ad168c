/*
 * Drives Audio509960 through user flows like those of the other screen's test. Each test starts
 * the hosts, sets up the activity and waits for four rows and the cache service. Its pick helper
 * runs the looper itself, so most results are checked right after a pick. It also seeks through
 * the seek bar's listener, checks that kept shuffle and repeat modes reach the service after
 * recreation, and reads default sounds back as file names. It holds the downloader's looper to fix
 * the order of a download and its cancel.
 */
package com.obvozo.obvozo;

import static com.obvozo.obvozo.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio509960 as a user works it: taps, the player bar, the menus and dialogs, with its services
 * run by AndroidHost, its media by MediaHost and its remote tracks by RemoteHost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Audio509960Test {
	private static final String REMOTE = "http://127.0.0.1:8089/remote1.wav";
	/**
	 * This is the asset directory of this screen's playlist, and tags are registered under a path
	 * inside it.
	 */
	private static final String FOLDER = "Audio509960/playlist_950750_739462_509960/";
	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<Audio509960> controller;
	private Audio509960 activity;

	@Before
	public void setUp() throws Exception {
		startHosts();
		controller = Robolectric.buildActivity(Audio509960.class).setup();
		activity = controller.get();
		// Waiting for row index 3 and the cache service means any row from 0 to 3 can be picked.
		until(() -> row(activity, 3) != null && cache() != null);
	}

	/** Long-presses a row and picks the context menu item with that title. */
	private void pick(int position, int title) {
		ScreenDriver.pick(row(activity, position), item -> item.toString().equals(context.getString(title)));
		// The looper runs once after the choice, so callers can check the effect without idling
		// themselves.
		idle();
	}

	@Test
	public void openShowsTheRowsAndNoTrackAndTapPlaysARow() throws Exception {
		assertEquals("Audio 2", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		String[] titles = { "Track 1", "Track 2", "Remote track", "Radio stream" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(activity, i).findViewById(R.id.row_title)).getText().toString());
			// No row shows a state icon until a track plays.
			assertEquals(View.GONE, row(activity, i).findViewById(R.id.row_state).getVisibility());
		}
		assertEquals("No track", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("0:00", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		row(activity, 1).performClick();
		until(() -> "Track 2".equals(playing()));
		assertEquals("Track 2", text(activity, R.id.track_title));
		// Track 2 lasts 2 s, so the total reads 0:02.
		assertEquals("0:02", text(activity, R.id.time_total));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		ImageView state = (ImageView) row(activity, 1).findViewById(R.id.row_state);
		assertEquals(View.VISIBLE, state.getVisibility());
		assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(state.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, row(activity, 0).findViewById(R.id.row_state).getVisibility());
		idleFor(1000);
		assertEquals("0:01", text(activity, R.id.time_current));
	}

	@Test
	public void autoPlayTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
		assertEquals("Track 2", playingAfterAutoPlayAndRecreation(Audio509960.class));
	}

	@Test
	public void barPausesWithABlinkingTimePlaysSkipsSeeksAndStops() throws Exception {
		row(activity, 0).performClick();
		until(() -> "Track 1".equals(playing()));
		click(activity, R.id.pause);
		// Pause is awaited on the service rather than asserted at once.
		until(() -> service().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		int[] blink = new int[4];
		for (int i = 0; i < blink.length; i++) {
			idleFor(500);
			blink[i] = time.getVisibility();
		}
		// Samples 500 ms apart alternate, so 0 and 2 are equal while each differs from its
		// neighbour.
		assertNotEquals(blink[0], blink[1]);
		assertEquals(blink[0], blink[2]);
		assertNotEquals(blink[2], blink[3]);

		click(activity, R.id.play);
		until(() -> "Track 1".equals(playing()));
		assertEquals(View.VISIBLE, time.getVisibility());
		click(activity, R.id.next);
		until(() -> "Track 2".equals(playing()));
		assertEquals("Track 2", text(activity, R.id.track_title));

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, skipping touch handling, so the
		// position must be exactly 1500 ms. 1.5 s reads 0:01 in whole seconds.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		idle();
		assertEquals(1500, service().getCurrentPosition());
		assertEquals("0:01", text(activity, R.id.time_current));

		click(activity, R.id.prev);
		until(() -> "Track 1".equals(playing()));
		assertEquals("Track 1", text(activity, R.id.track_title));
		click(activity, R.id.stop);
		until(() -> service().isStopped());
		// Stop leaves an empty title, not "No track".
		assertEquals("", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatCycleWithToastsIconsAndMenuChecksAndOutliveRecreation() throws Exception {
		assertFalse(lit(activity, R.id.indicator_shuffle));
		click(activity, R.id.indicator_shuffle);
		assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
		assertTrue(lit(activity, R.id.indicator_shuffle));
		assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
		click(activity, R.id.indicator_shuffle);
		assertEquals("Shuffle off", ShadowToast.getTextOfLatestToast());
		assertFalse(lit(activity, R.id.indicator_shuffle));
		assertTrue(menu(activity).findItem(R.id.shuffle_mode_off).isChecked());

		String[] toasts = { "Repeat one", "Repeat all", "Repeat off" };
		int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
				R.drawable.ic_repeat_black_24dp };
		// One entry per press: repeat goes off, then one, then all, then off. All and off share an
		// icon and differ only in lit state, which is true on the first two presses.
		int[] checked = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
		for (int i = 0; i < toasts.length; i++) {
			click(activity, R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(icons[i], icon(activity.findViewById(R.id.indicator_repeat)));
			assertEquals(i < 2, lit(activity, R.id.indicator_repeat));
			assertTrue(menu(activity).findItem(checked[i]).isChecked());
		}

		// Here the repeat and shuffle items are reached from the top menu, and the choices must
		// survive recreation.
		assertTrue(menu(activity).performIdentifierAction(R.id.repeat_mode_single, 0));
		menu(activity).performIdentifierAction(R.id.shuffle_mode_on, 0);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		controller.recreate();
		activity = controller.get();
		until(() -> row(activity, 3) != null);
		assertTrue(menu(activity).findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity.findViewById(R.id.indicator_repeat)));
		assertTrue(lit(activity, R.id.indicator_repeat));
		assertTrue(lit(activity, R.id.indicator_shuffle));
		// Playing after recreation shows that the service received both kept modes.
		row(activity, 0).performClick();
		until(() -> "Track 1".equals(playing()));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
	}

	@Test
	public void shareSendsTheTrackFromTheOptionsMenuAndFromARow() throws Exception {
		row(activity, 2).performClick();
		until(() -> "Remote track".equals(playing()));
		assertTrue(menu(activity).performIdentifierAction(R.id.share, 0));
		assertEquals("Listening to Remote track " + REMOTE, shared(activity));

		pick(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Track 1", shared(activity));
	}

	/** The default sound of that type, as the media provider holds it: its file's name. */
	private String defaultSound(int type) {
		// String.valueOf turns a missing default into the text "null", which fails the prefix
		// test, so null is returned. Only external audio rows are looked up.
		String uri = String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(context, type));
		if (!uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
			return null;
		}
		// The id after the last slash counts from 1 in insert order, so a URI ending in /2 reads
		// rows.get(1).
		ContentValues row = SetRingtoneServiceTest.MediaProvider.rows.get(Integer.parseInt(uri.replaceAll(".*/", "")) - 1);
		return new File(row.getAsString(MediaStore.MediaColumns.DATA)).getName();
	}

	@Test
	public void soundsAreSetThroughBothPermissionStepsButNeverALiveStream() throws Exception {
		// The row list is static and is not reset between tests, so it is cleared before the
		// provider is registered.
		SetRingtoneServiceTest.MediaProvider.rows.clear();
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		// The default mode means settings cannot be written, so the first pick meets the
		// permission dialog.
		allowWriteSettings(AppOpsManager.MODE_DEFAULT);

		pick(1, R.string.audio_context_menu_ringtone);
		assertEquals(context.getString(R.string.write_settings_permission_request),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		pressPositive();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.obvozo.obvozo", settings.intent.getDataString());
		// Allowing on the settings screen leads to the storage permission request, and granting it
		// lets the ringtone be set.
		allowOnSettingsScreen(activity, settings.intent);
		ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
		assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		grant(activity, storage);
		until(() -> "track2.wav".equals(defaultSound(RingtoneManager.TYPE_RINGTONE)));

		// With both permissions held, the later picks set their sounds without asking.
		pick(0, R.string.audio_context_menu_notification_sound);
		until(() -> "track1.wav".equals(defaultSound(RingtoneManager.TYPE_NOTIFICATION)));
		pick(1, R.string.audio_context_menu_alarm_sound);
		until(() -> "track2.wav".equals(defaultSound(RingtoneManager.TYPE_ALARM)));

		// Alarm sound on the stream row is refused with a toast. The row count stays 3 and the
		// alarm default keeps track2.wav.
		pick(3, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		idle();
		assertEquals(3, SetRingtoneServiceTest.MediaProvider.rows.size());
		assertEquals("track2.wav", defaultSound(RingtoneManager.TYPE_ALARM));
	}

	/** Picks Track info on a row and waits for the info dialog showing that title. */
	private Dialog info(int position, String title) {
		pick(position, R.string.audio_context_menu_track_info);
		return infoDialog(title::equals);
	}

	/** A text of the info dialog, or null when it is hidden. */
	private static String info(int id) {
		return shown(ShadowDialog.getLatestDialog(), id);
	}

	@Test
	public void trackInfoShowsAnAssetsTagsTheStreamsStatusAndARemoteTracksTags() throws Exception {
		MediaHost.asset(FOLDER + "track1.wav", "Artist 1", "Album 1", "2001");
		MediaHost.url(REMOTE, "Remote artist", "Remote album", "2002");

		Dialog dialog = info(0, "Track 1");
		assertEquals("Artist 1", info(R.id.artist_text));
		assertEquals("Album 1", info(R.id.album_text));
		assertEquals("2001", info(R.id.year_text));
		assertEquals("A short silent asset track.", info(R.id.description_text));
		assertEquals(null, info(R.id.shoutcast_text));
		pressPositive();

		String nl = System.getProperty("line.separator");
		info(3, "Radio stream" + nl + nl + "Silence");
		// The status splits on the platform separator into five lines. Index 2, the peak count,
		// varies and is not checked, and the listener line is checked only by its prefix.
		String[] status = info(R.id.shoutcast_text).split(nl);
		assertEquals("Stream online", status[0]);
		assertTrue(status[1], status[1].startsWith("Listeners: "));
		assertEquals("Max listeners: 32", status[3]);
		assertEquals("Bitrate: 128 kbps", status[4]);
		assertEquals(null, info(R.id.artist_text));
		assertEquals("A live radio stream.", info(R.id.description_text));
		// The stream dialog is cancelled and the looper run before the next lookup.
		ShadowDialog.getLatestDialog().cancel();
		idle();

		info(2, "Remote track");
		assertEquals("Remote artist", info(R.id.artist_text));
		assertEquals("Remote album", info(R.id.album_text));
		assertEquals("2002", info(R.id.year_text));
		assertEquals(null, info(R.id.shoutcast_text));
	}

	@Test
	public void remoteTrackDownloadsDeletesCancelsPlaysWhenDownloadedAndRewinds() throws Exception {
		pick(2, R.string.audio_context_menu_download);
		until(() -> cache().isCached(REMOTE) && new File(cache().getFilePath(REMOTE)).exists());
		File file = new File(cache().getFilePath(REMOTE));
		pick(2, R.string.audio_context_menu_delete_download);
		until(() -> !file.exists() && !cache().isCached(REMOTE));

		// The downloader's queue is held while the user downloads and cancels, so the cancel comes first.
		Field queue = IntentService.class.getDeclaredField("mServiceLooper");
		queue.setAccessible(true);
		ShadowLooper downloader = shadowOf((Looper) queue.get(AndroidHost.get().service(FileDownloader.class)));
		// With that looper paused, the download and the cancel are both queued before either runs.
		// On unPause the cancel wins, and the item ends CANCELLED with no file.
		downloader.pause();
		pick(2, R.string.audio_context_menu_download);
		pick(2, R.string.audio_context_menu_cancel_download);
		downloader.unPause();
		until(() -> cache().getCacheItem(REMOTE).state == CacheItem.State.CANCELLED);
		assertFalse(file.exists());

		// Download and play keeps the file and plays it locally rather than as a stream.
		pick(2, R.string.audio_context_menu_download_and_play);
		until(() -> "Remote track".equals(playing()));
		assertTrue(file.exists());
		assertFalse(service().isStreaming());
		assertEquals("Remote track", text(activity, R.id.track_title));

		idleFor(600);
		assertTrue(service().getCurrentPosition() >= 600);
		// Progress is set to 600 so that the rewind's reset of it to 0 can be seen.
		cache().setProgress(REMOTE, 600);
		pick(2, R.string.audio_context_menu_rewind);
		assertTrue(service().getCurrentPosition() < 100);
		assertEquals(0, cache().getCacheItem(REMOTE).progress);

		// Back on the screen, the cache sync marks the track the service plays.
		assertEquals(CacheItem.State.DOWNLOADED, cache().getCacheItem(REMOTE).state);
		// The pause, stop, restart and resume cycle is what brings the screen back. The new state
		// is then awaited rather than asserted.
		controller.pause().stop().restart().resume();
		until(() -> cache().getCacheItem(REMOTE).state == CacheItem.State.PLAYING);
	}
}
