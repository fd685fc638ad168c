package com.obvozo.obvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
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
import org.robolectric.shadows.ShadowEnvironment;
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
	private static final String FOLDER = "Audio509960/playlist_950750_739462_509960/";
	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<Audio509960> controller;
	private Audio509960 activity;

	@Before
	public void setUp() throws Exception {
		RemoteHost.start();
		MediaHost.registerPlayer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(Audio509960.class).setup();
		activity = controller.get();
		await(() -> row(3) != null && cache() != null);
	}

	/** Each test is a new process: the cache service's static index registry starts empty. */
	@After
	public void tearDown() throws ReflectiveOperationException {
		Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
		maps.setAccessible(true);
		maps.set(null, null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until the condition holds, for up to 5 s of work on other threads. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private AudioCacheService cache() {
		return AndroidHost.get().service(AudioCacheService.class);
	}

	private AudioService service() {
		return AndroidHost.get().service(AudioService.class);
	}

	/** The title of the track the service plays, or null. */
	private String playing() {
		AudioItem item = service().getCurrentItem();
		return service().isPlaying() && item != null ? item.title : null;
	}

	private View row(int position) {
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Long-presses a row and picks the context menu item with that title. */
	private void pick(int position, int title) {
		assertTrue(row(position).performLongClick());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(context.getString(title))) {
				shadowOf(items).performItemClick(i);
				idle();
				return;
			}
		}
		fail("no context menu item " + context.getString(title));
	}

	/** The toolbar's options menu, prepared as it opens. */
	private Menu menu() {
		activity.invalidateOptionsMenu();
		idle();
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private void assertIcon(int id, int drawable) {
		assertEquals(drawable, shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId());
	}

	/** Whether the view is tinted as the active controls are (the play button's tint). */
	private boolean active(int id) {
		return ((ImageView) activity.findViewById(R.id.play)).getColorFilter()
				.equals(((ImageView) activity.findViewById(id)).getColorFilter());
	}

	private String shared() {
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void openShowsTheRowsAndNoTrackAndTapPlaysARow() throws Exception {
		assertEquals("Audio 2", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		String[] titles = { "Track 1", "Track 2", "Remote track", "Radio stream" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
			assertEquals(View.GONE, row(i).findViewById(R.id.row_state).getVisibility());
		}
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		row(1).performClick();
		await(() -> "Track 2".equals(playing()));
		assertEquals("Track 2", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_total));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		ImageView state = (ImageView) row(1).findViewById(R.id.row_state);
		assertEquals(View.VISIBLE, state.getVisibility());
		assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(state.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());
		idleFor(1000);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void barPausesWithABlinkingTimePlaysSkipsSeeksAndStops() throws Exception {
		row(0).performClick();
		await(() -> "Track 1".equals(playing()));
		click(R.id.pause);
		await(() -> service().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		int[] blink = new int[4];
		for (int i = 0; i < blink.length; i++) {
			idleFor(500);
			blink[i] = time.getVisibility();
		}
		assertNotEquals(blink[0], blink[1]);
		assertEquals(blink[0], blink[2]);
		assertNotEquals(blink[2], blink[3]);

		click(R.id.play);
		await(() -> "Track 1".equals(playing()));
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.next);
		await(() -> "Track 2".equals(playing()));
		assertEquals("Track 2", text(R.id.track_title));

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		idle();
		assertEquals(1500, service().getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.prev);
		await(() -> "Track 1".equals(playing()));
		assertEquals("Track 1", text(R.id.track_title));
		click(R.id.stop);
		await(() -> service().isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatCycleWithToastsIconsAndMenuChecksAndOutliveRecreation() throws Exception {
		assertFalse(active(R.id.indicator_shuffle));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
		assertTrue(active(R.id.indicator_shuffle));
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle off", ShadowToast.getTextOfLatestToast());
		assertFalse(active(R.id.indicator_shuffle));
		assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());

		String[] toasts = { "Repeat one", "Repeat all", "Repeat off" };
		int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
				R.drawable.ic_repeat_black_24dp };
		int[] checked = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
		for (int i = 0; i < toasts.length; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertIcon(R.id.indicator_repeat, icons[i]);
			assertEquals(i < 2, active(R.id.indicator_repeat));
			assertTrue(menu().findItem(checked[i]).isChecked());
		}

		assertTrue(menu().performIdentifierAction(R.id.repeat_mode_single, 0));
		menu().performIdentifierAction(R.id.shuffle_mode_on, 0);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		controller.recreate();
		activity = controller.get();
		await(() -> row(3) != null);
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertIcon(R.id.indicator_repeat, R.drawable.ic_repeat_one_black_24dp);
		assertTrue(active(R.id.indicator_repeat));
		assertTrue(active(R.id.indicator_shuffle));
		row(0).performClick();
		await(() -> "Track 1".equals(playing()));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
	}

	@Test
	public void shareSendsTheTrackFromTheOptionsMenuAndFromARow() throws Exception {
		row(2).performClick();
		await(() -> "Remote track".equals(playing()));
		assertTrue(menu().performIdentifierAction(R.id.share, 0));
		assertEquals("Listening to Remote track " + REMOTE, shared());

		pick(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Track 1", shared());
	}

	/** The default sound of that type, as the media provider holds it: its file's name. */
	private String defaultSound(int type) {
		String uri = String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(context, type));
		if (!uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
			return null;
		}
		ContentValues row = SetRingtoneServiceTest.MediaProvider.rows.get(Integer.parseInt(uri.replaceAll(".*/", "")) - 1);
		return new File(row.getAsString(MediaStore.MediaColumns.DATA)).getName();
	}

	@Test
	public void soundsAreSetThroughBothPermissionStepsButNeverALiveStream() throws Exception {
		SetRingtoneServiceTest.MediaProvider.rows.clear();
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
				AppOpsManager.MODE_DEFAULT);

		pick(1, R.string.audio_context_menu_ringtone);
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.write_settings_permission_request),
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.obvozo.obvozo", settings.intent.getDataString());
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
		assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(storage.requestedPermissions);
		activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { 0 });
		await(() -> "track2.wav".equals(defaultSound(RingtoneManager.TYPE_RINGTONE)));

		pick(0, R.string.audio_context_menu_notification_sound);
		await(() -> "track1.wav".equals(defaultSound(RingtoneManager.TYPE_NOTIFICATION)));
		pick(1, R.string.audio_context_menu_alarm_sound);
		await(() -> "track2.wav".equals(defaultSound(RingtoneManager.TYPE_ALARM)));

		pick(3, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		idle();
		assertEquals(3, SetRingtoneServiceTest.MediaProvider.rows.size());
		assertEquals("track2.wav", defaultSound(RingtoneManager.TYPE_ALARM));
	}

	/** Picks Track info on a row and waits for the info dialog showing that title. */
	private Dialog info(int position, String title) throws InterruptedException {
		pick(position, R.string.audio_context_menu_track_info);
		await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing() && title.equals(info(R.id.title_text)));
		return ShadowDialog.getLatestDialog();
	}

	/** A text of the info dialog, or null when it is hidden. */
	private static String info(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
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
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		String nl = System.getProperty("line.separator");
		info(3, "Radio stream" + nl + nl + "Silence");
		String[] status = info(R.id.shoutcast_text).split(nl);
		assertEquals("Stream online", status[0]);
		assertTrue(status[1], status[1].startsWith("Listeners: "));
		assertEquals("Max listeners: 32", status[3]);
		assertEquals("Bitrate: 128 kbps", status[4]);
		assertEquals(null, info(R.id.artist_text));
		assertEquals("A live radio stream.", info(R.id.description_text));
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
		await(() -> cache().isCached(REMOTE) && new File(cache().getFilePath(REMOTE)).exists());
		File file = new File(cache().getFilePath(REMOTE));
		pick(2, R.string.audio_context_menu_delete_download);
		await(() -> !file.exists() && !cache().isCached(REMOTE));

		// The downloader's queue is held while the user downloads and cancels, so the cancel comes first.
		Field queue = IntentService.class.getDeclaredField("mServiceLooper");
		queue.setAccessible(true);
		ShadowLooper downloader = shadowOf((Looper) queue.get(AndroidHost.get().service(FileDownloader.class)));
		downloader.pause();
		pick(2, R.string.audio_context_menu_download);
		pick(2, R.string.audio_context_menu_cancel_download);
		downloader.unPause();
		await(() -> cache().getCacheItem(REMOTE).state == CacheItem.State.CANCELLED);
		assertFalse(file.exists());

		pick(2, R.string.audio_context_menu_download_and_play);
		await(() -> "Remote track".equals(playing()));
		assertTrue(file.exists());
		assertFalse(service().isStreaming());
		assertEquals("Remote track", text(R.id.track_title));

		idleFor(600);
		assertTrue(service().getCurrentPosition() >= 600);
		cache().setProgress2(REMOTE, 600);
		pick(2, R.string.audio_context_menu_rewind);
		assertTrue(service().getCurrentPosition() < 100);
		assertEquals(0, cache().getCacheItem(REMOTE).progress);

		// Back on the screen, the cache sync marks the track the service plays.
		assertEquals(CacheItem.State.DOWNLOADED, cache().getCacheItem(REMOTE).state);
		controller.pause().stop().restart().resume();
		await(() -> cache().getCacheItem(REMOTE).state == CacheItem.State.PLAYING);
	}
}
