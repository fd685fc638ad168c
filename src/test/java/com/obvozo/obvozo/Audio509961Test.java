/*
 * Robolectric tests that drive the Audio509961 activity the way a user would, through row taps,
 * the player bar, the options menu and row context menus. They check what the screen shows against
 * the state of the playback and cache services, which they reach through the ScreenDriver helpers.
 * setUp starts the hosts before every test. open() then builds the activity and waits for a
 * four-row list, and each later step clicks or picks something and waits with until() for the
 * service or view state before asserting. All helpers read the shared activity field, so it must
 * be reassigned after controller.recreate(), which swaps in a new instance.
 */
package com.obvozo.obvozo;

import static com.obvozo.obvozo.ScreenDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View.MeasureSpec;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio509961 (an expandable list: an asset, a podcast feed and a stream), driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class Audio509961Test {
	/**
	 * Kept so a test can recreate, pause, stop and restart the same activity after setup.
	 */
	private ActivityController<Audio509961> controller;
	/**
	 * Reassigned from the controller after recreate(); the old instance would give stale views and
	 * menus.
	 */
	private Audio509961 activity;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, ahead of open(), since the rows play, share and download items
		// served by these hosts.
		startHosts();
	}

	private void open() {
		controller = Robolectric.buildActivity(Audio509961.class).setup();
		activity = controller.get();
		// The list may be filled after setup() returns, so this waits for exactly four items; with
		// fewer, row(3) would have no view holder.
		until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private View row(int position) {
		RecyclerView list = list();
		// A fixed 480x800 measure and layout pass makes the RecyclerView bind holders; without it
		// findViewHolderForAdapterPosition returns null and itemView throws.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Only positions laid out inside the 800-pixel height have a holder, which all four rows
		// need here.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	@Test
	public void open_rowsShowTheTitles_barShowsNoTrack() {
		open();
		String[] titles = {"Track 1", "Episode 1", "Episode 2", "Radio stream"};
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], text(row(i), R.id.row_title));
			// Before anything plays, the state icon is hidden on every row.
			assertEquals(View.GONE, row(i).findViewById(R.id.row_state).getVisibility());
		}
		assertEquals("No track", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
	}

	@Test
	public void tapRow_playsIt_barAndRowShowIt() {
		open();
		// Tapping a row starts that item in the service; the bar and the row icon follow only
		// after the service reports playing.
		row(1).performClick();
		until(() -> service().isPlaying());
		assertEquals("http://127.0.0.1:8089/episode1.wav", service().getCurrentItem().uri);
		until(() -> text(activity, R.id.track_title).equals("Episode 1"));
		assertEquals("0:01", text(activity, R.id.time_total));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		ImageView state = (ImageView) row(1).findViewById(R.id.row_state);
		assertEquals(View.VISIBLE, state.getVisibility());
		// getCreatedFromResId tells which drawable resource the row icon was built from, here the
		// play arrow.
		assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(state.getDrawable()).getCreatedFromResId());
		// Only the row that is playing shows an icon; row 0 stays hidden.
		assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());
	}

	@Test
	public void bar_pausePlayStopPreviousNextSeek() {
		open();
		row(0).performClick();
		until(() -> service().isPlaying());

		view(R.id.pause).performClick();
		until(() -> service().isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// The elapsed time blinks while paused: after 500 ms its visibility differs from this
		// value, and after another 500 ms it is back, so one on/off cycle spans both steps.
		int before = view(R.id.time_current).getVisibility();
		idleFor(500);
		assertTrue(before != view(R.id.time_current).getVisibility());
		idleFor(500);
		assertEquals(before, view(R.id.time_current).getVisibility());

		view(R.id.play).performClick();
		until(() -> service().isPlaying());
		// Resuming stops the blink and leaves the elapsed time visible.
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would report it; the service
		// must reach position 600, and the bar must keep progress 600.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
		until(() -> service().getCurrentPosition() == 600);
		assertEquals(600, seekBar.getProgress());

		// From Track 1, next moves to Episode 1 and prev goes back to Track 1; each step waits for
		// the service before checking the bar's title.
		view(R.id.next).performClick();
		until(() -> service().isPlaying() && "Episode 1".equals(service().getCurrentItem().title));
		until(() -> text(activity, R.id.track_title).equals("Episode 1"));
		view(R.id.prev).performClick();
		until(() -> service().isPlaying() && "Track 1".equals(service().getCurrentItem().title));
		until(() -> text(activity, R.id.track_title).equals("Track 1"));

		view(R.id.stop).performClick();
		until(() -> service().isStopped());
		// After stop the title is empty, not the "No track" text shown at open.
		assertEquals("", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeat_buttonsCycle_menuChecks_keptOnRecreate() {
		open();
		// The indicator's filter in its initial off state, compared after each toggle to tell on
		// from off.
		ColorFilter off = ((ImageView) view(R.id.indicator_shuffle)).getColorFilter();
		view(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(off, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
		// The options menu mirrors the indicator: shuffle on is checked here and shuffle off after
		// the second click.
		assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
		view(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle off", ShadowToast.getTextOfLatestToast());
		assertEquals(off, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
		assertTrue(menu(activity).findItem(R.id.shuffle_mode_off).isChecked());

		// Parallel arrays for three clicks that cycle repeat through one, all and off. All and off
		// share an icon, so only the toast, the checked item and the service mode tell them apart.
		String[] toasts = {"Repeat one", "Repeat all", "Repeat off"};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			view(R.id.indicator_repeat).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(icons[i], icon(view(R.id.indicator_repeat)));
			assertTrue(menu(activity).findItem(checked[i]).isChecked());
			assertEquals(modes[i], service().getRepeatMode());
		}

		// Sets the modes through the options menu instead, so the recreate below checks that a new
		// instance picks up the menu choice.
		menu(activity).performIdentifierAction(R.id.shuffle_mode_on, 0);
		menu(activity).performIdentifierAction(R.id.repeat_mode_single, 0);
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
		controller.recreate();
		activity = controller.get();
		// The recreated activity builds a new list, so this waits again for its four rows before
		// reading the menu and indicators.
		until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
		assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu(activity).findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(view(R.id.indicator_repeat)));
		assertNotEquals(off, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
		view(R.id.indicator_shuffle).performClick();
		// The first click after recreation turns shuffle off, which shows that the new instance
		// started with shuffle on.
		assertEquals("Shuffle off", ShadowToast.getTextOfLatestToast());
	}

	/** Long-presses a row and picks the item of that group from its context menu (null: not offered). */
	private MenuItem contextItem(int position, int group) {
		// The row fills this builder through createContextMenu as a long press would; items are
		// scanned in order and the first item of the group is chosen.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				// The activity must report the item as handled.
				assertTrue(activity.onContextItemSelected(menu.getItem(i)));
				return menu.getItem(i);
			}
		}
		// No item of that group was offered for this row in its current state.
		return null;
	}

	@Test
	public void share_fromOptionsMenuAndContextMenu() {
		open();
		menu(activity).performIdentifierAction(R.id.share, 0);
		// With nothing playing, the options share falls back to a fixed text.
		assertEquals("Listening to Obvozo", shared(activity));
		row(0).performClick();
		until(() -> service().isPlaying());
		menu(activity).performIdentifierAction(R.id.share, 0);
		assertEquals("Listening to Track 1", shared(activity));
		// The context-menu share of a row adds the item's address after its title, unlike the
		// options share of the current track.
		contextItem(1, 4);
		assertEquals("Listening to Episode 1 http://127.0.0.1:8089/episode1.wav", shared(activity));
		contextItem(3, 4);
		assertEquals("Listening to Radio stream http://127.0.0.1:8089/stream", shared(activity));
	}

	private ContentValues defaultSound(int type) {
		// The default sound is set in the background, so this waits until the setting exists.
		until(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null);
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
		// Maps the URI id to a list index by subtracting one, which relies on the provider
		// numbering its rows from 1 in insertion order.
		return SetRingtoneServiceTest.MediaProvider.rows.get((int) ContentUris.parseId(uri) - 1);
	}

	@Test
	public void ringtoneNotificationAlarm_throughThePermissionSteps_streamRefused() {
		// Rows are cleared before the provider is registered so that the row count checked at the
		// end starts from zero.
		SetRingtoneServiceTest.MediaProvider.rows.clear();
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		// MODE_ERRORED leaves write-settings access denied, so the first request goes through the
		// explanation dialog and the settings screen.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		open();
		contextItem(0, 1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Allow changing system settings to set the sound",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Accepting the explanation makes the activity start the system settings screen for a
		// result.
		pressPositive();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// Returning from that screen with access granted leads to the storage permission request
		// checked next.
		allowOnSettingsScreen(activity, settings.intent);
		ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		grant(activity, storage);
		ContentValues ringtone = defaultSound(RingtoneManager.TYPE_RINGTONE);
		assertTrue(ringtone.getAsString(MediaStore.MediaColumns.DATA).endsWith("/Ringtones/track1.wav"));
		assertTrue(ringtone.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));

		// Both permissions are held now, so notification and alarm are set with no more steps.
		contextItem(1, 2);
		assertTrue(defaultSound(RingtoneManager.TYPE_NOTIFICATION).getAsString(MediaStore.MediaColumns.DATA)
				.endsWith("/Notifications/episode1.wav"));
		contextItem(0, 3);
		assertTrue(defaultSound(RingtoneManager.TYPE_ALARM).getAsBoolean(MediaStore.Audio.Media.IS_ALARM));

		// A stream row is refused with a toast, and no provider row is added: the count stays at
		// three, one row for each sound type.
		contextItem(3, 1);
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		assertEquals(3, SetRingtoneServiceTest.MediaProvider.rows.size());
	}

	/** Opens track info from a row's context menu, waits for the info dialog and closes it with OK. */
	private Dialog trackInfo(int position, String title) {
		// Group 6 opens the track-info dialog; infoDialog waits until a dialog with exactly this
		// title shows.
		contextItem(position, 6);
		Dialog dialog = infoDialog(title::equals);
		pressPositive();
		return dialog;
	}

	/**
	 * Maps each id to its shown text, null where the section is hidden. The qualified call is
	 * needed because this private overload hides the statically imported shown.
	 */
	private static String[] shown(Dialog dialog, int... ids) {
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			texts[i] = ScreenDriver.shown(dialog, ids[i]);
		}
		return texts;
	}

	@Test
	public void trackInfo_assetTags_streamStatus_remoteTags() throws Exception {
		// Tags are registered before open so the info dialogs read them for the asset and the
		// second episode.
		MediaHost.asset("Audio509961/playlist_950750_739462_509961/track1.wav", "Artist A", "Album A", "2001");
		MediaHost.url("http://127.0.0.1:8089/episode2.wav", "Artist E", "Album E", "2019");
		RemoteHost.songTitle = "Night radio";
		RemoteHost.maxListeners = 40;
		RemoteHost.bitrate = 64;
		open();
		int[] ids = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
		assertArrayEquals(new String[] {"Artist A", "Album A", "2001", null, "A short silent asset track."},
				shown(trackInfo(0, "Track 1"), ids));
		assertArrayEquals(new String[] {"Artist E", "Album E", "2019", null, "The second episode."},
				shown(trackInfo(2, "Episode 2"), ids));
		// A stream's title gets the current song title after a blank line.
		String[] stream = shown(trackInfo(3, "Radio stream\n\nNight radio"), ids);
		// Artist, album and year are hidden for the stream; only its status and description show.
		assertArrayEquals(new String[] {null, null, null}, Arrays.copyOf(stream, 3));
		// The listener counts vary from run to run, so only their form is matched; max listeners
		// and bitrate must be the values set above.
		assertTrue(stream[3], stream[3].matches("Stream online\nListeners: \\d+ \\(\\d+ unique\\)\nPeak listeners: \\d+\n"
				+ "Max listeners: 40\nBitrate: 64 kbps"));
		assertEquals("A live radio stream.", stream[4]);
	}

	@Test
	public void cacheItems_downloadDeleteDownloadAndPlayCancelRewind() {
		String episode1 = "http://127.0.0.1:8089/episode1.wav", episode2 = "http://127.0.0.1:8089/episode2.wav";
		open();
		AudioCacheService cache = cache();
		// The item of group 12 is expected to cache the episode to a file, and group 19 to delete
		// that file and the cache entry.
		contextItem(1, 12);
		until(() -> cache.isCached(episode1));
		File file = new File(cache.getFilePath(episode1));
		assertTrue(file.exists());
		contextItem(1, 19);
		until(() -> !file.exists());
		assertFalse(cache.isCached(episode1));

		// Group 11 caches and plays: the service plays the episode from the cached file instead of
		// streaming it.
		contextItem(2, 11);
		until(() -> service().isPlaying());
		assertEquals(episode2, service().getCurrentItem().uri);
		assertTrue(cache.isCached(episode2));
		assertFalse(service().isStreaming());
		until(() -> text(activity, R.id.track_title).equals("Episode 2"));

		// A long download (the stream) holds the downloader's queue, so episode 1 is cancelled while queued.
		cache.requestDownload("http://127.0.0.1:8089/stream");
		contextItem(1, 12);
		contextItem(1, 13);
		cache.cancelDownload("http://127.0.0.1:8089/stream");
		until(() -> cache.getCacheItem(episode1).state == CacheItem.State.CANCELLED);
		assertFalse(new File(cache.getFilePath(episode1)).exists());

		// Rewind is checked while paused, so playback cannot move the position between the seek
		// and the check.
		view(R.id.pause).performClick();
		until(() -> service().isPaused());
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
		until(() -> service().getCurrentPosition() == 700);
		// Group 14 is not offered for this row in this state, so contextItem returns null.
		assertEquals(null, contextItem(2, 14));
		// Group 18 rewinds the paused item to zero, and the seek bar follows.
		contextItem(2, 18);
		until(() -> service().getCurrentPosition() == 0);
		assertEquals(0, seekBar.getProgress());
	}

	@Test
	public void refresh_expandsWithTheSpinner_restartLoadsTheSavedList() {
		// Broadcast actions are recorded without this prefix, so only the suffixes are compared.
		String prefix = "com.obvozo.obvozo.Audio509961.PlaylistManager.broadcast.";
		List<String> broadcasts = new ArrayList<>();
		listen(intent -> broadcasts.add(intent.getAction().substring(prefix.length())), prefix, "PLAYLIST_LOADED",
				"PLAYLIST_EXPANDED");
		open();
		// With no saved list, the first open expands the feed, and no LOADED broadcast is sent.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), broadcasts);
		until(() -> Audio509961_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);

		Menu menu = menu(activity);
		MenuItem refresh = menu.findItem(R.id.refresh);
		// The refresh item has no action view until it is pressed, then a ProgressBar until the
		// expanded list arrives.
		assertEquals(null, refresh.getActionView());
		menu.performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		until(() -> broadcasts.size() == 2);
		assertEquals("PLAYLIST_EXPANDED", broadcasts.get(1));
		assertEquals(null, refresh.getActionView());
		assertEquals("Episode 2", text(row(2), R.id.row_title));
		until(() -> Audio509961_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);

		// Stopping and restarting reloads the saved list: a LOADED broadcast follows, no further
		// expand, and the four rows return.
		controller.pause().stop();
		controller.restart().resume();
		until(() -> broadcasts.size() == 3);
		assertEquals("PLAYLIST_LOADED", broadcasts.get(2));
		until(() -> Audio509961_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
		// Checked after the status is SAVED again, so a late broadcast would still fail the test.
		assertEquals(3, broadcasts.size());
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Episode 1", text(row(1), R.id.row_title));
	}
}
