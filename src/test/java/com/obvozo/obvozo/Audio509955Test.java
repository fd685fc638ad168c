/*
 * Drives the Audio509955 screen through its interface under Robolectric. Each test starts the
 * hosts, builds and sets up the activity, and waits until four rows and the cache service exist
 * before acting. The tests tap rows and bar buttons, use the options and context menus and answer
 * dialogs. They then check the service's state, the screen's texts, icons and lit indicators,
 * toasts, started intents and the media provider's rows. Steps whose effects arrive later are
 * followed by idle, idleFor or until.
 */
package com.obvozo.obvozo;

import static com.obvozo.obvozo.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The qualifiers fix a 411 by 891 dp screen, so the seek bar's size used in the tap below comes
 * from a known screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Audio509955Test {
	/**
	 * REMOTE is the URL of row index 2, as its share text shows. STREAM is a download that never
	 * ends, and it is used only to keep the downloader's queue busy.
	 */
	private static final String REMOTE = "http://127.0.0.1:8089/remote1.wav", STREAM = "http://127.0.0.1:8089/stream";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Recreation replaces the activity, so a test that calls controller.recreate() must read
	 * activity from the controller again.
	 */
	private ActivityController<Audio509955> controller;
	private Audio509955 activity;

	@Before
	public void start() throws Exception {
		startHosts();
		controller = Robolectric.buildActivity(Audio509955.class).setup();
		activity = controller.get();
		// Rows are read by position, so setup waits for row index 3, the last of the four, and for
		// the cache service. After that, any row can be picked.
		until(() -> row(activity, 3) != null && cache() != null);
	}

	/** Long-presses a row and picks the context menu item with that title; the looper is not run. */
	private void pick(int position, int title) {
		// Items are matched by their shown title, resolved from the string resource rather than by
		// id, so tests idle or wait after a pick before checking its effect.
		ScreenDriver.pick(row(activity, position), item -> item.toString().equals(context.getString(title)));
	}

	@Test
	public void openThenTapARowPlaysItInTheBarAndTheRow() throws Exception {
		assertEquals("Audio 1", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		String[] titles = {"Track 1", "Track 2", "Remote track", "Radio stream"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(activity, i), R.id.row_title));
		}
		assertEquals("No track", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("0:00", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		// Row index 1 is Track 2. Its 2 s length shows as 0:02, and only the playing row shows the
		// play-arrow state icon.
		row(activity, 1).performClick();
		until(() -> "Track 2".equals(playing()));
		assertEquals("Track 2", text(activity, R.id.track_title));
		assertEquals("0:02", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		ImageView state = (ImageView) row(activity, 1).findViewById(R.id.row_state);
		assertEquals(View.VISIBLE, state.getVisibility());
		assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(state.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, row(activity, 0).findViewById(R.id.row_state).getVisibility());

		// One second of looper time moves playback far enough that the current time reads 0:01.
		idleFor(1000);
		assertEquals("0:01", text(activity, R.id.time_current));
	}

	@Test
	public void autoPlayTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
		assertEquals("Track 2", playingAfterAutoPlayAndRecreation(Audio509955.class));
	}

	@Test
	public void barPausesBlinkingPlaysSkipsSeeksAndStops() throws Exception {
		row(activity, 0).performClick();
		until(() -> "Track 1".equals(playing()));
		click(activity, R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		// Four samples taken 500 ms apart. The time toggles visibility every half second, so
		// samples 0 and 2 match, samples 1 and 3 match, and sample 0 differs from sample 1.
		int[] blink = new int[4];
		for (int i = 0; i < blink.length; i++) {
			idleFor(500);
			blink[i] = time.getVisibility();
		}
		assertTrue(blink[0] != blink[1] && blink[0] == blink[2] && blink[1] == blink[3]);

		click(activity, R.id.play);
		until(() -> "Track 1".equals(playing()));
		// Resuming leaves the time visible whatever the blink phase was.
		assertEquals(View.VISIBLE, time.getVisibility());
		click(activity, R.id.next);
		until(() -> "Track 2".equals(playing()));
		assertEquals("Track 2", text(activity, R.id.track_title));
		click(activity, R.id.prev);
		until(() -> "Track 1".equals(playing()));
		// Track 2 is put back before the seek, because the arithmetic below assumes the 2 s track.
		click(activity, R.id.next);
		until(() -> "Track 2".equals(playing()));

		// A tap at three quarters of the bar seeks 1.5 s into the 2 s track.
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The touch point is measured inside the bar's padding. For example, with 20 px of padding
		// on each side and a width of 400 px, the track is 360 px, so x = 20 + 270 = 290, and 0.75
		// of 2000 ms is 1500 ms.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f;
		// A down and an up 10 ms apart at the same point make a tap, and the seek lands after
		// idle.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		idle();
		// The 20 ms tolerance allows for rounding the pixel position into progress.
		assertEquals(1500, service().getCurrentPosition(), 20);
		// 1500 ms shows as 0:01 because the shown time counts whole seconds.
		assertEquals("0:01", text(activity, R.id.time_current));

		click(activity, R.id.stop);
		assertTrue(service().isStopped());
		// Stop clears the title to an empty string, unlike the "No track" text shown before
		// anything played.
		assertEquals("", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	/**
	 * The radio items live inside the shuffle and repeat submenus, so the lookup goes through the
	 * submenu.
	 */
	private boolean checked(int submenu, int item) {
		return menu(activity).findItem(submenu).getSubMenu().findItem(item).isChecked();
	}

	@Test
	public void shuffleAndRepeatCycleFromButtonsAndMenusAndAreKept() throws Exception {
		assertFalse(lit(activity, R.id.indicator_shuffle));
		assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_off));
		click(activity, R.id.indicator_shuffle);
		assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
		assertTrue(lit(activity, R.id.indicator_shuffle));
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
		assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));

		// Parallel arrays with one entry per press: repeat cycles one, all, off. Repeat all and
		// repeat off share an icon, so only the lit state, true on the first two presses, tells
		// them apart.
		String[] toasts = {"Repeat one", "Repeat all", "Repeat off"};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < modes.length; i++) {
			click(activity, R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(icons[i], icon(activity.findViewById(R.id.indicator_repeat)));
			assertEquals(i < 2, lit(activity, R.id.indicator_repeat));
			assertEquals(modes[i], service().getRepeatMode());
			assertTrue(checked(R.id.repeat_mode, items[i]));
		}

		// Modes set through the submenus must also reach the service and the indicators; the
		// looper runs once before the checks.
		menu(activity).findItem(R.id.repeat_mode).getSubMenu().performIdentifierAction(R.id.repeat_mode_single, 0);
		menu(activity).findItem(R.id.shuffle_mode).getSubMenu().performIdentifierAction(R.id.shuffle_mode_off, 0);
		idle();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity.findViewById(R.id.indicator_repeat)));
		assertFalse(lit(activity, R.id.indicator_shuffle));

		// The new activity must show the modes chosen before, both as menu checks and as the
		// indicator's icon and lit state.
		controller.recreate();
		activity = controller.get();
		until(() -> row(activity, 3) != null);
		assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_single));
		assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_off));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity.findViewById(R.id.indicator_repeat)));
		assertTrue(lit(activity, R.id.indicator_repeat));
		assertFalse(lit(activity, R.id.indicator_shuffle));
	}

	private String shared() {
		// The next started activity must be a send intent, and its text is returned. Each call
		// consumes one started intent, so it is called once per share.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareFromOptionsAndContextMenusSendsTheTrack() throws Exception {
		row(activity, 2).performClick();
		until(() -> "Remote track".equals(playing()));
		menu(activity).performIdentifierAction(R.id.share, 0);
		// A remote track's share text ends with its URL, while the asset on row 0 shares only its
		// title.
		assertEquals("Listening to Remote track " + REMOTE, shared());
		pick(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Track 1", shared());
	}

	/** Waits for the default sound of a type to become the next row the media provider got. */
	private void soundSet(int type, String title) {
		// Provider rows get ids from 1 in insert order, so the next sound's id is the current
		// count plus one. With two rows stored, the wait is for id 3, and its title is read from
		// rows.get(2).
		int row = SetRingtoneServiceTest.MediaProvider.rows.size() + 1;
		until(() -> {
			android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
			return uri != null && ContentUris.parseId(uri) == row;
		});
		assertEquals(title, SetRingtoneServiceTest.MediaProvider.rows.get(row - 1).getAsString(MediaStore.MediaColumns.TITLE));
	}

	@Test
	public void soundsAreSetThroughThePermissionStepsAndAStreamIsRefused() throws Exception {
		// The provider's row list is static and is not among the state AndroidHost resets, so it
		// is cleared before the provider is registered under the media authority.
		SetRingtoneServiceTest.MediaProvider.rows.clear();
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		// With the app op at its default, settings cannot be written, which sends the first pick
		// through the permission dialog.
		allowWriteSettings(AppOpsManager.MODE_DEFAULT);
		assertFalse(Settings.System.canWrite(context));

		pick(0, R.string.audio_context_menu_ringtone);
		idle();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Allow changing system settings to set the sound",
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		// Confirming opens the system write-settings screen for this package, as the action and
		// the package data URI show.
		pressPositive();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.obvozo.obvozo", settings.intent.getDataString());
		// The user allows it on the system screen and comes back.
		allowOnSettingsScreen(activity, settings.intent);
		// After write settings comes the storage permission request, and the ringtone is set once
		// that is granted.
		ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
		assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		grant(activity, storage);
		soundSet(RingtoneManager.TYPE_RINGTONE, "Track 1");

		// With both permissions held, the next sounds are set at once.
		pick(1, R.string.audio_context_menu_notification_sound);
		soundSet(RingtoneManager.TYPE_NOTIFICATION, "Track 2");
		pick(2, R.string.audio_context_menu_alarm_sound);
		soundSet(RingtoneManager.TYPE_ALARM, "Remote track");
		// The stream row is refused at once with a toast. After idle the provider still holds
		// three rows, so nothing was inserted.
		pick(3, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		idle();
		assertEquals(3, SetRingtoneServiceTest.MediaProvider.rows.size());
	}

	/** Picks Track info on a row and waits until the info dialog shows this title. */
	private Dialog info(int position, String title) {
		pick(position, R.string.audio_context_menu_track_info);
		return infoDialog(title::equals);
	}

	@Test
	public void trackInfoShowsAssetTagsStreamStatusAndRemoteTags() throws Exception {
		// Tags are registered for the asset path and the remote URL before any info dialog opens,
		// so the tag reads find them.
		MediaHost.asset("Audio509955/playlist_950750_739462_509955/track1.wav", "Artist 1", "Album 1", "2001");
		MediaHost.url(REMOTE, "Remote artist", "Remote album", "2003");

		Dialog dialog = info(0, "Track 1");
		assertEquals("Artist 1", shown(dialog, R.id.artist_text));
		assertEquals("Album 1", shown(dialog, R.id.album_text));
		assertEquals("2001", shown(dialog, R.id.year_text));
		assertEquals("A short silent asset track.", shown(dialog, R.id.description_text));
		assertNull(shown(dialog, R.id.shoutcast_text));
		pressPositive();
		assertFalse(dialog.isShowing());

		String nl = System.lineSeparator();
		// The stream's dialog title carries two line separators and a subtitle. The status lines
		// use the platform separator as well, so the pattern is built with it.
		dialog = info(3, "Radio stream" + nl + nl + "Silence");
		assertTrue(shown(dialog, R.id.shoutcast_text).matches("Stream online" + nl + "Listeners: \\d+ \\(\\d+ unique\\)" + nl
				+ "Peak listeners: \\d+" + nl + "Max listeners: 32" + nl + "Bitrate: 128 kbps"));
		assertNull(shown(dialog, R.id.artist_text));
		assertEquals("A live radio stream.", shown(dialog, R.id.description_text));
		// This dialog is dismissed so that the next lookup's dialog is a fresh one.
		dialog.cancel();

		dialog = info(2, "Remote track");
		assertEquals("Remote artist", shown(dialog, R.id.artist_text));
		assertEquals("Remote album", shown(dialog, R.id.album_text));
		assertEquals("2003", shown(dialog, R.id.year_text));
		assertNull(shown(dialog, R.id.shoutcast_text));
	}

	@Test
	public void cacheItemsOfTheRemoteTrack() throws Exception {
		// The cache service is taken once, and the conditions below read it on each check.
		AudioCacheService cache = cache();
		pick(2, R.string.audio_context_menu_download);
		until(() -> cache.isCached(REMOTE) && new File(cache.getFilePath(REMOTE)).exists());
		File file = new File(cache.getFilePath(REMOTE));
		pick(2, R.string.audio_context_menu_delete_download);
		until(() -> !file.exists());
		assertFalse(cache.isCached(REMOTE));

		// Cancelled while it waits in the downloader's queue behind a download that never ends (the stream).
		cache.requestDownload(STREAM);
		pick(2, R.string.audio_context_menu_download);
		pick(2, R.string.audio_context_menu_cancel_download);
		idle();
		cache.cancelDownload(STREAM);
		until(() -> cache.getCacheItem(REMOTE).state == CacheItem.State.CANCELLED);
		assertFalse(file.exists());

		// Download and play keeps the file on disk and plays it locally, so the service is not
		// streaming.
		pick(2, R.string.audio_context_menu_download_and_play);
		until(() -> "Remote track".equals(playing()));
		assertTrue(file.exists());
		assertFalse(service().isStreaming());

		// After 600 ms of playback, rewind must bring the position back under 100 ms and the shown
		// time to 0:00.
		idleFor(600);
		assertTrue(service().getCurrentPosition() >= 600);
		pick(2, R.string.audio_context_menu_rewind);
		idle();
		assertTrue(service().getCurrentPosition() < 100);
		assertEquals("0:00", text(activity, R.id.time_current));

		pick(2, R.string.audio_context_menu_pause);
		idle();
		assertTrue(service().isPaused());
		pick(2, R.string.audio_context_menu_resume);
		until(() -> "Remote track".equals(playing()));
		pick(2, R.string.audio_context_menu_stop);
		idle();
		assertTrue(service().isStopped());

		// Back on the screen, a cached file removed meanwhile no longer counts as cached.
		controller.pause().stop();
		assertTrue(file.delete());
		controller.restart().resume();
		until(() -> !cache.isCached(REMOTE));
	}
}
