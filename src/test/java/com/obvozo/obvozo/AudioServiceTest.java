/*
 * Drives AudioService through the intents that screens and controls send, under Robolectric, and
 * checks its broadcasts, its current item and its reported position and duration. In setUp the
 * shadow MediaPlayer takes durations from WAV headers, every player the service creates is
 * recorded, and the service's broadcasts are collected. start creates the service and hands it a
 * playlist. send delivers one control action after clearing the broadcast list, so each check sees
 * only that action's broadcasts. Positions and track ends move only as far as idleFor advances the
 * main looper's clock.
 */
package com.obvozo.obvozo;

import static com.obvozo.obvozo.ScreenDriver.idle;
import static com.obvozo.obvozo.ScreenDriver.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String BROADCAST = "com.obvozo.obvozo.broadcast.", EXTRA = "com.obvozo.obvozo.extra.";
	static final String ID = "com.obvozo.obvozo.Audio509955", FOLDER = "Audio509955/playlist_950750_739462_509955";
	private final Context context = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		MediaHost.registerPlayer();
		RemoteHost.start();
		// Each player the service creates is kept, so a test can count them and fire errors on the
		// newest.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		listen(broadcasts::add, BROADCAST, "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED",
				"ERROR");
	}

	/** Audio509955's list as the screen builds it: two assets, a remote track and a stream. */
	static Playlist screenList(Context context) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.folder = FOLDER;
		builder.id = ID;
		// The four resource arrays run in parallel; the tests treat index 1 as a two-second asset,
		// index 2 as the remote WAV and index 3 as a live stream.
		return builder.addTracks(context, R.array.Audio509955_track_files, R.array.Audio509955_track_titles,
				R.array.Audio509955_track_descriptions, R.array.Audio509955_track_types).build();
	}

	static void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		idle();
	}

	private AudioService start(Playlist list) {
		context.startService(new Intent("com.obvozo.obvozo.audio.action.START", null, context, AudioService.class));
		idle();
		AudioService service = AndroidHost.get().service(AudioService.class);
		service.setPlaylist(list);
		return service;
	}

	private void send(String action, int index) {
		Intent intent = new Intent("com.obvozo.obvozo.audio.action." + action, null, context, AudioService.class);
		// A negative index sends no TRACK_INDEX extra at all, as PAUSE, SKIP, PREVIOUS and STOP
		// are sent.
		if (index >= 0) {
			intent.putExtra(EXTRA + "TRACK_INDEX", index);
		}
		// Cleared before the intent, so the checks that follow see only this action's broadcasts.
		broadcasts.clear();
		context.startService(intent);
		idle();
	}

	/** The values of one extra of the broadcasts with that action, in order. */
	static List<Object> sent(List<Intent> broadcasts, String action, String extra) {
		List<Object> values = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(BROADCAST + action)) {
				// A broadcast with no extras still adds an entry (null), so the list keeps one
				// value per matching broadcast.
				values.add(intent.getExtras() == null ? null : intent.getExtras().get(EXTRA + extra));
			}
		}
		return values;
	}

	@Test
	public void playWithNoCurrentTrackStartsTheFirst() {
		AudioService service = start(screenList(context));
		Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
		// With no track current, -1 makes the service start at index 0.
		play.putExtra(EXTRA + "TRACK_INDEX", -1);
		context.startService(play);
		idle();
		assertSame(service.getPlaylist().getItem(0), service.getCurrentItem());
	}

	@Test
	public void playOfAnIndexPlaysThatTrackAndTheControlsMoveAndStopIt() {
		Playlist list = screenList(context);
		AudioService service = start(list);

		send("PLAY", 1);
		assertEquals(List.of("Preparing", "Playing"), sent(broadcasts, "STATE_CHANGED", "STATE"));
		assertEquals(1, sent(broadcasts, "TRACK_CHANGED", "STATE").size());
		assertSame(list.getItem(1), service.getCurrentItem());
		assertEquals(AudioService.State.Playing, list.playerState);
		// 2000 ms is what MediaHost reads from the asset's WAV header.
		assertEquals(2000, service.getDuration());
		assertEquals("Track 2", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

		idleFor(300);
		send("PAUSE", -1);
		idleFor(300);
		assertEquals(List.of("Paused"), sent(broadcasts, "STATE_CHANGED", "STATE"));
		// The clock moved 300 ms while playing and 300 more while paused, so only the first 300
		// count toward the position.
		assertEquals(300, service.getCurrentPosition());
		send("PLAY", 1);
		// PLAY of the paused track resumes it: a single Playing broadcast and no Preparing.
		assertEquals("a pause resumes", List.of("Playing"), sent(broadcasts, "STATE_CHANGED", "STATE"));

		send("SKIP", -1);
		assertSame(list.getItem(2), service.getCurrentItem());
		assertTrue(service.isPlaying() && service.isStreaming());
		// 1000 ms is the length the URL serves, unlike the two-second asset.
		assertEquals(1000, service.getDuration());
		send("PREVIOUS", -1);
		assertSame(list.getItem(1), service.getCurrentItem());

		broadcasts.clear();
		// seekTo is called directly rather than by intent, so the list is cleared by hand first.
		service.seekTo(1500);
		idle();
		assertEquals(List.of(1500), sent(broadcasts, "POSITION_CHANGED", "SEEK_POSITION"));
		assertEquals(1500, service.getCurrentPosition());

		send("STOP", -1);
		assertEquals(List.of("Stopped"), sent(broadcasts, "STATE_CHANGED", "STATE"));
		assertFalse(service.hasTrack());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aRemoteTrackThatTheCacheHoldsPlaysFromItsFile() throws Exception {
		String url = "http://127.0.0.1:8089/remote1.wav";
		AudioCacheMap cache = new AudioCacheMap(null);
		// The file goes where the map derives for this URL and is marked as held and pinned, so
		// the service finds it through the map registered as audio_cache.dat.
		File file = new File(cache.createFilePath(url));
		file.getParentFile().mkdirs();
		// A two-second file, where the URL serves one second.
		Files.copy(Paths.get("src/main/assets", FOLDER, "track2.wav"), file.toPath());
		cache.setFilePath(url, file.getPath());
		cache.setPinned(url, true);
		AudioCacheService.registerCache("audio_cache.dat", cache);
		try {
			AudioService service = start(screenList(context));
			send("PLAY", 2);
			assertTrue(service.isPlaying());
			assertFalse(service.isStreaming());
			// 2000 ms, not the URL's 1000, shows that the cached copy was played.
			assertEquals(2000, service.getDuration());
		} finally {
			// Registering null under the same name in finally undoes the registration even when an
			// assertion fails.
			AudioCacheService.registerCache("audio_cache.dat", null);
		}
	}

	@Test
	public void anEndedTrackIsFollowedAsTheRepeatModeSays() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "two");
		builder.folder = FOLDER;
		Playlist list = builder.addTracks(new String[] { "track1.wav", "track2.wav" }, new String[] { "1", "2" },
				new String[] { "", "" }, new String[] { "asset", "asset" }).build();
		AudioService service = start(list);

		send("PLAY", 0);
		// track1 lasts 1000 ms, so it has ended here, and under the default OFF mode the next
		// track starts.
		idleFor(1000);
		assertEquals("OFF moves on", 1, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		// track2's 2000 ms end with no track after it, so the service stops.
		idleFor(2000);
		assertTrue("OFF stops after the last", service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 1);
		idleFor(2000);
		assertEquals("ALL_TRACKS wraps", 0, list.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		broadcasts.clear();
		// Worked: track1 lasts 1000 ms, so 1200 ms ends it once and the replay is 200 ms in, with
		// no STATE_CHANGED broadcast.
		idleFor(1200);
		assertEquals("ONE_TRACK plays it again", 0, list.getCurrentIndex());
		assertEquals(200, service.getCurrentPosition());
		assertEquals(List.of(), sent(broadcasts, "STATE_CHANGED", "STATE"));
	}

	@Test
	public void aPlayForAnotherListLoadsItThroughItsManagerAndThenPlays() throws Exception {
		// The list is saved to the file that the manager's load intent reads, and the service
		// starts with no playlist, so PLAY must load it first.
		new Playlist.PlaylistLoader(screenList(context)).save(context, "Audio509955_playlist.json");
		AudioService service = start(null);
		Intent play = new Intent("com.obvozo.obvozo.audio.action.PLAY", null, context, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 1);
		play.putExtra(EXTRA + "PLAYLIST_ID", ID);
		play.putExtra(EXTRA + "TITLE", "Waiting for track 2");
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
				Audio509955_PlaylistManager.createLoadIntent(context, "Audio509955_playlist.json"), 0));
		context.startService(play);
		idle();
		// Until the list is loaded, the TITLE extra is shown as the now-playing text.
		assertEquals("Waiting for track 2", service.getNowPlayingText());

		// Polls for about five seconds at most, sleeping between idles so that work off the main
		// thread can finish.
		for (int i = 0; i < 500 && !service.isPlaying(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(ID, service.getPlaylist().id);
		assertEquals("track2.wav", service.getCurrentItem().uri);
		assertEquals(List.of("Preparing", "Playing"), sent(broadcasts, "STATE_CHANGED", "STATE"));
	}

	@Test
	public void aFailingStreamIsPreparedAgainThreeTimesThenStopsWithAnError() {
		Playlist list = screenList(context);
		AudioService service = start(list);
		send("PLAY", 3);
		// -1 is the duration MediaHost gives a reply of unknown length, a live stream.
		assertEquals(-1, service.getDuration());
		for (int attempt = 0; attempt < 4; attempt++) {
			players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			idle();
		}
		// One first player plus three prepared again; the fourth error stops playback instead.
		assertEquals(4, players.size());
		assertTrue(service.isStopped());
		assertEquals(List.of("Radio stream could not be played"), sent(broadcasts, "ERROR", "ERROR_MESSAGE"));
		assertNull(service.getCurrentItem());
	}
}
