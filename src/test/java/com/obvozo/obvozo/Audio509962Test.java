/*
 * Robolectric tests that run each job of the Audio509962 screen from its views and menus on a
 * w411dp-h891dp screen, then compare the screen with the services reached through ScreenDriver.
 * Besides open(n), which waits for an n-row list, save() writes a playlist file before the screen
 * starts, so a test can begin from a chosen list instead of the expanded feed. row, tap, choose
 * and option each let the main looper run, so a test can check results right after acting.
 * managerActions drains the queue of started services and keeps only the playlist manager's
 * actions, so each call sees only the actions sent since the last one.
 */
package com.obvozo.obvozo;

import static com.obvozo.obvozo.ScreenDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

/** The jobs of the Audio509962 screen, each done from the screen as a user does it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Audio509962Test {
	/**
	 * The remote episode used for playing, sharing, track info and caching.
	 */
	private static final String EPISODE = "http://127.0.0.1:8089/episode1.wav";
	/**
	 * The application used for the package-manager shadow, the queue of started services and the
	 * default-sound lookups.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Audio509962> controller;
	private Audio509962 screen;

	@Before
	public void setUp() throws Exception {
		startHosts();
	}

	/** Starts the screen as the launcher does and waits until its list shows n rows. */
	private void open(int n) {
		controller = Robolectric.buildActivity(Audio509962.class).setup();
		screen = controller.get();
		until(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == n);
	}

	/** Saves a list (title, type, file for each track) as the manager would, so the screen loads it. */
	private void save(String... tracks) throws Exception {
		// Tracks come as flat triples of title, type and file, so n is length / 3 and a leftover
		// string is ignored; for nine strings, i = 1 reads indexes 3, 4 and 5.
		int n = tracks.length / 3;
		String[] titles = new String[n], types = new String[n], files = new String[n];
		for (int i = 0; i < n; i++) {
			titles[i] = tracks[3 * i];
			types[i] = tracks[3 * i + 1];
			files[i] = tracks[3 * i + 2];
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio509962.class.getName(), null);
		builder.folder = "Audio509962/playlist_950750_739462_509962";
		// The titles array fills two arguments of addTracks; the result is written to the file
		// name the screen loads on start.
		new Playlist.PlaylistLoader(builder.addTracks(files, titles, titles, types).build()).save(app,
				"Audio509962_playlist.json");
	}

	private RecyclerView recycler() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/** A row's view, after a layout pass (the next frame). */
	private View row(int position) {
		// A 20 ms idle lets a frame pass so the RecyclerView lays out and binds the row before the
		// holder is looked up.
		idleFor(20);
		return recycler().findViewHolderForAdapterPosition(position).itemView;
	}

	private List<String> rowTitles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
			titles.add(text(row(i), R.id.row_title));
		}
		return titles;
	}

	private void tap(int id) {
		// click must report that it found and clicked the view.
		assertTrue(click(screen, id));
	}

	/** Long-presses a row and picks the context menu item of a group. */
	private void choose(int position, int group) {
		pick(row(position), item -> item.getGroupId() == group);
		// Runs the work that the menu choice posted, so its effects can be checked at once.
		idle();
	}

	private void option(int id) {
		menu(screen).performIdentifierAction(id, 0); // the shuffle items go on to super, which answers false
		idle();
	}

	@Test
	public void openShowsTheExpandedFeedAndNoTrack() throws Exception {
		open(4);
		assertEquals("Audio 4", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(List.of("Track 1", "Episode 1", "Episode 2", "Radio stream"), rowTitles());
		assertEquals("The first episode.", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
		assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
		// Both the elapsed and the total time read 0:00 before anything plays.
		assertEquals(List.of("0:00", "0:00"), List.of(text(screen, R.id.time_current), text(screen, R.id.time_total)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());
	}

	@Test
	public void tapPlaysTheRowAndTheBarPausesPlaysSeeksSkipsAndStops() throws Exception {
		open(4);
		row(0).performClick();
		until(() -> service() != null && service().isPlaying());
		// The asset item's URI is the bare file name, while remote items carry their full address.
		assertEquals("track1.wav", service().getCurrentItem().uri);
		assertEquals("Track 1", text(screen, R.id.track_title));
		assertEquals(List.of("0:00", "0:01"), List.of(text(screen, R.id.time_current), text(screen, R.id.time_total)));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
		assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(row(0).findViewById(R.id.row_state)));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		// Paused, the elapsed time blinks twice a second and the row shows pause.
		tap(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(R.drawable.ic_pause_black_24dp, icon(row(0).findViewById(R.id.row_state)));
		// The visibility is sampled three times, 500 ms apart; both visible and invisible must
		// appear, which shows the blink.
		List<Integer> blink = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			idleFor(500);
			blink.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		assertTrue(blink.contains(View.VISIBLE) && blink.contains(View.INVISIBLE));
		tap(R.id.play);
		until(() -> service().isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The bar runs 0 to 1000, and the service position follows the progress one for one: 600
		// becomes position 600.
		assertEquals(1000, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
		idle();
		assertEquals(600, service().getCurrentPosition());

		tap(R.id.next);
		until(() -> service().isPlaying() && EPISODE.equals(service().getCurrentItem().uri));
		assertEquals("Episode 1", text(screen, R.id.track_title));
		tap(R.id.prev);
		until(() -> service().isPlaying() && "track1.wav".equals(service().getCurrentItem().uri));
		assertEquals("Track 1", text(screen, R.id.track_title));

		tap(R.id.stop);
		until(() -> service().isStopped());
		assertEquals("", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());
	}

	@Test
	public void shuffleAndRepeatCycleShowInTheMenuAndOutliveRecreation() throws Exception {
		open(4);
		View shuffle = screen.findViewById(R.id.indicator_shuffle), repeat = screen.findViewById(R.id.indicator_repeat);
		View play = screen.findViewById(R.id.play);
		// Shuffle off is drawn with a filter unlike the play button's; turning it on gives it the
		// play button's filter.
		assertNotEquals(((ImageView) play).getColorFilter(), ((ImageView) shuffle).getColorFilter());
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
		assertEquals(((ImageView) play).getColorFilter(), ((ImageView) shuffle).getColorFilter());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
		assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle off", ShadowToast.getTextOfLatestToast());
		assertNotEquals(((ImageView) play).getColorFilter(), ((ImageView) shuffle).getColorFilter());
		assertTrue(menu(screen).findItem(R.id.shuffle_mode_off).isChecked());

		String[] toasts = {"Repeat one", "Repeat all", "Repeat off"};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			tap(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(icons[i], icon(repeat));
			// Repeat one and all (i = 0, 1) share the play button's tint, and off (i = 2) does
			// not.
			assertEquals(i < 2, ((ImageView) play).getColorFilter().equals(((ImageView) repeat).getColorFilter()));
			assertEquals(modes[i], service().getRepeatMode());
			assertTrue(menu(screen).findItem(checked[i]).isChecked());
		}

		// The options sub-menus set the modes too, and the choice is kept by a new instance.
		option(R.id.shuffle_mode_on);
		option(R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(repeat));
		// After recreation, the menu checks, the repeat icon and the service modes must all still
		// match the choices made through the options menu.
		controller.recreate();
		screen = controller.get();
		idle();
		Menu menu = menu(screen);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen.findViewById(R.id.indicator_repeat)));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
	}

	@Test
	public void shareSendsTheTrackTitleFromTheOptionsAndTheRowMenu() throws Exception {
		open(4);
		row(0).performClick();
		until(() -> service() != null && service().isPlaying());
		// The options share sends ACTION_SEND with only the playing track's title; the row share
		// below also adds the item's address.
		option(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Track 1", send.getStringExtra(Intent.EXTRA_TEXT));

		choose(1, 4);
		send = shadowOf(screen).getNextStartedActivity();
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to Episode 1 " + EPISODE, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ringtoneNotificationAndAlarmBecomeTheTrackThroughThePermissionSteps() throws Exception {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		SetRingtoneServiceTest.MediaProvider.rows.clear();
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		// With the rationale flag set, the storage request is preceded by an explanation dialog,
		// accepted by the second pressPositive.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		open(4);

		// Write-settings access: the app asks, the user allows it on the system screen.
		choose(0, 1);
		assertEquals(screen.getString(R.string.write_settings_permission_request), ((TextView) ShadowDialog
				.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		pressPositive();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The settings screen is opened for this app's own package.
		assertEquals("package:com.obvozo.obvozo", settings.intent.getDataString());
		allowOnSettingsScreen(screen, settings.intent);

		// The storage permission: the reason first, then the system's request.
		pressPositive();
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		grant(screen, request);

		// Parallel arrays: for i = 1 the type is the notification, the file goes to the
		// notifications folder, and the provider row has id 2.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		byte[] track = Files.readAllBytes(Paths.get("src/main/assets/Audio509962/playlist_950750_739462_509962/track1.wav"));
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				choose(0, i + 1); // both permissions held now: no more steps
			}
			int type = types[i];
			until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
			assertEquals(i + 1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
			File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track1.wav");
			assertEquals(file.getPath(), SetRingtoneServiceTest.MediaProvider.rows.get(i).getAsString(MediaStore.MediaColumns.DATA));
			// The copy in the public folder must equal the asset byte for byte.
			assertArrayEquals(track, Files.readAllBytes(file.toPath()));
		}

		choose(3, 1);
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		assertEquals(3, SetRingtoneServiceTest.MediaProvider.rows.size());
	}

	/** Waits for the track-info dialog of a title and returns the texts of its shown sections. */
	private List<String> trackInfo(String title) {
		// Matched by prefix because a stream's dialog title has the song title appended.
		Dialog dialog = infoDialog(text -> text.startsWith(title));
		List<String> texts = new ArrayList<>();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
				R.id.description_text}) {
			texts.add(shown(dialog, id));
		}
		pressPositive();
		// The positive button must also close the dialog.
		assertFalse(dialog.isShowing());
		return texts;
	}

	@Test
	public void trackInfoShowsTheAssetTagsTheStreamStatusAndTheRemoteTags() throws Exception {
		MediaHost.asset("Audio509962/playlist_950750_739462_509962/track1.wav", "Artist", "Album", "1999");
		MediaHost.url(EPISODE, "Host", "Show", "2020");
		open(4);
		choose(0, 6);
		assertEquals(Arrays.asList("Track 1", "Artist", "Album", "1999", null, "A short silent asset track."), trackInfo("Track 1"));
		choose(1, 6);
		assertEquals(Arrays.asList("Episode 1", "Host", "Show", "2020", null, "The first episode."), trackInfo("Episode 1"));

		choose(3, 6);
		List<String> stream = trackInfo("Radio stream");
		assertEquals("Radio stream\n\n" + RemoteHost.songTitle, stream.get(0));
		// lines[2], the peak count, varies and is not checked.
		String[] lines = stream.get(4).split("\n");
		assertEquals("Stream online", lines[0]);
		assertTrue(lines[1], lines[1].matches("Listeners: \\d+ \\(\\d+ unique\\)"));
		assertEquals("Max listeners: " + RemoteHost.maxListeners, lines[3]);
		assertEquals("Bitrate: " + RemoteHost.bitrate + " kbps", lines[4]);
		assertEquals("A live radio stream.", stream.get(5));
	}

	@Test
	public void remoteTrackDownloadsDeletesDownloadsAndPlaysRewindsAndCancels() throws Exception {
		// The third track points at the endless stream but is typed as remote, so its download
		// never completes by itself.
		save("Track 1", "asset", "track1.wav", "Episode 1", "remote", EPISODE, "Long episode", "remote",
				"http://127.0.0.1:8089/stream");
		open(3);
		until(() -> cache() != null);
		AudioCacheService cache = cache();
		// The served file's bytes, compared with the cached copy once its length matches.
		byte[] episode = Files.readAllBytes(Paths.get("stubs/www/episode1.wav"));

		choose(1, 12);
		until(() -> cache.isCached(EPISODE) && new File(cache.getFilePath(EPISODE)).exists());
		File file = new File(cache.getFilePath(EPISODE));
		// The file appears before the download ends, so the bytes are compared only once the
		// length is complete.
		until(() -> file.length() == episode.length);
		assertArrayEquals(episode, Files.readAllBytes(file.toPath()));

		choose(1, 19);
		until(() -> !file.exists());
		assertFalse(cache.isCached(EPISODE));

		choose(1, 11);
		until(() -> service() != null && service().isPlaying() && EPISODE.equals(service().getCurrentItem().uri));
		assertTrue(file.exists());
		assertFalse(service().isStreaming());
		assertEquals("Episode 1", text(screen, R.id.track_title));

		tap(R.id.pause);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
		idle();
		assertEquals(700, service().getCurrentPosition());
		choose(1, 18);
		// Rewind takes effect within choose's idle, with no wait needed.
		assertEquals(0, service().getCurrentPosition());

		// A download that never ends by itself: cancelled, it leaves no file.
		String endless = "http://127.0.0.1:8089/stream";
		choose(2, 12);
		// Waits until part of the endless download is on disk, so the cancel below must also
		// remove a file that really exists.
		until(() -> cache.getCacheItem(endless).state == CacheItem.State.DOWNLOADING
				&& new File(cache.getFilePath(endless)).length() > 0);
		choose(2, 13);
		until(() -> cache.getCacheItem(endless).state == CacheItem.State.CANCELLED);
		until(() -> !new File(cache.getFilePath(endless)).exists());
		assertFalse(cache.isCached(endless));
	}

	private List<String> managerActions() {
		List<String> actions = new ArrayList<>();
		// Drains every started service; only the manager's actions are kept, reduced to the part
		// after the last dot.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (intent.getComponent().getClassName().equals(Audio509962_PlaylistManager.class.getName())) {
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}
		return actions;
	}

	@Test
	public void refreshExpandsTheFeedWithTheSpinnerAndARestartLoadsTheSavedList() throws Exception {
		save("Track 1", "asset", "track1.wav", "Old episode", "remote", "http://127.0.0.1:8089/remote1.wav",
				"Radio stream", "stream", "http://127.0.0.1:8089/stream");
		int[] saved = {0};
		listen(intent -> saved[0]++, "com.obvozo.obvozo.Audio509962.PlaylistManager.broadcast.", "PLAYLIST_SAVED");
		open(3);
		assertEquals(List.of("Track 1", "Old episode", "Radio stream"), rowTitles());
		// Opening with a saved list first loads it, then saves it.
		assertEquals(List.of("LOAD", "SAVE"), managerActions());
		until(() -> saved[0] == 1);

		// The spinner runs until the expanded list arrives on the main looper.
		Menu menu = menu(screen);
		// Refresh is handled, and its spinner stays until the expanded four-row list arrives.
		assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
		MenuItem refresh = menu.findItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		until(() -> recycler().getAdapter().getItemCount() == 4);
		assertEquals(List.of("Track 1", "Episode 1", "Episode 2", "Radio stream"), rowTitles());
		assertNull(refresh.getActionView());
		// Refresh sends only an expand; the save after it shows up as the second broadcast.
		assertEquals(List.of("EXPAND"), managerActions());
		until(() -> saved[0] == 2);

		controller.pause().stop();
		// Stopping the screen saves the list, and starting it again loads then saves, keeping the
		// four expanded rows.
		assertEquals(List.of("SAVE"), managerActions());
		until(() -> saved[0] == 3);
		controller.restart().start().resume();
		until(() -> saved[0] == 4);
		assertEquals(List.of("LOAD", "SAVE"), managerActions());
		assertEquals(List.of("Track 1", "Episode 1", "Episode 2", "Radio stream"), rowTitles());
	}
}
