/*
 * Drives SoundboardService with "com.obvozo.obvozo.soundboard.action.<NAME>" intents and checks
 * the state, current item and position it reports. setUp starts the media and remote hosts and
 * records STATE_CHANGED broadcasts. It then starts the service, takes the running instance and
 * gives it the screen playlist. send delivers one action, with an optional data URI, idles, and
 * returns the service's state.
 */
package com.obvozo.obvozo;

import static com.obvozo.obvozo.AudioServiceTest.idleFor;
import static com.obvozo.obvozo.AudioServiceTest.sent;
import static com.obvozo.obvozo.ScreenDriver.idle;
import static com.obvozo.obvozo.ScreenDriver.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final Playlist list = AudioServiceTest.screenList(context);
	private SoundboardService service;

	@Before
	public void setUp() throws Exception {
		MediaHost.registerPlayer();
		RemoteHost.start();
		listen(broadcasts::add, AudioServiceTest.BROADCAST, "STATE_CHANGED");
		context.startService(new Intent(context, SoundboardService.class));
		// Idled so the service has been created before its instance is looked up.
		idle();
		service = AndroidHost.get().service(SoundboardService.class);
		service.setPlaylist(list);
	}

	private AudioService.State send(String action, String data) {
		context.startService(new Intent("com.obvozo.obvozo.soundboard.action." + action,
				data == null ? null : Uri.parse(data), context, SoundboardService.class));
		idle();
		return service.getState();
	}

	@Test
	public void playRestartsAPlayingSoundAndSkipRewindStopAndUrlPlayAsAsked() {
		assertEquals(AudioService.State.Playing, send("PLAY", null));
		assertSame(list.getItem(0), service.getCurrentItem());
		// The position then reads 300, so playback advances by the idled milliseconds.
		idleFor(300);
		assertEquals(300, service.getCurrentPosition());
		assertEquals(AudioService.State.Playing, send("PLAY", null));
		assertEquals("PLAY while playing restarts", 0, service.getCurrentPosition());

		assertEquals(AudioService.State.Playing, send("SKIP", null));
		assertSame(list.getItem(1), service.getCurrentItem());
		idleFor(300);
		send("REWIND", null);
		assertEquals(0, service.getCurrentPosition());
		assertEquals(AudioService.State.Stopped, send("STOP", null));

		// Cleared so only the broadcasts caused by the URL play are counted below.
		broadcasts.clear();
		assertEquals(AudioService.State.Playing, send("URL", "http://127.0.0.1:8089/remote1.wav"));
		assertEquals("http://127.0.0.1:8089/remote1.wav", service.getCurrentItem().uri);
		// Two state changes follow the URL play, each carrying player type 2.
		assertEquals("the soundboard's player types", List.of(2, 2), sent(broadcasts, "STATE_CHANGED", "PLAYER_TYPE"));
	}

	@Test
	public void pauseTheConditionalActionsAndNoisyOutputPauseAndResume() {
		send("PLAY", null);
		assertEquals(AudioService.State.Paused, send("PAUSE", null));
		// PAUSE_IF_PLAYING while paused changes nothing, and the second PLAY_IF_PAUSED below is
		// likewise a no-op while playing.
		assertEquals(AudioService.State.Paused, send("PAUSE_IF_PLAYING", null));
		assertEquals(AudioService.State.Playing, send("PLAY_IF_PAUSED", null));
		assertEquals(AudioService.State.Playing, send("PLAY_IF_PAUSED", null));
		assertEquals(AudioService.State.Paused, send("PAUSE_IF_PLAYING", null));
		send("PLAY_IF_PAUSED", null);

		// The platform's broadcast for audio output about to become noisy, such as headphones
		// being unplugged.
		context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle();
		assertTrue("noisy output pauses", service.isPaused());
		assertEquals(AudioService.State.Stopped, send("STOP", null));
		// PAUSE after STOP does not move a stopped sound to Paused.
		assertEquals("a stopped sound stays stopped", AudioService.State.Stopped, send("PAUSE", null));
	}
}
