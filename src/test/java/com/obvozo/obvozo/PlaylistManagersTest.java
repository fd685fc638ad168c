/*
 * Drives four playlist manager services through the same scripted run under Robolectric, starting
 * each with intents and checking the local broadcasts it answers with. managerJobs sets the
 * screen's prefix, registers a listener that collects broadcasts into a list, then steps through
 * LOAD, EXPAND, SAVE and CANCEL. Each step goes through send, which clears that list, starts the
 * service and polls with await until the expected reply arrives. Each test passes the manager
 * class plus three method references for seeding, reading the current playlist and reading the
 * status, because the managers name these differently. RemoteHost is started before each test, and
 * managerJobs stops and restarts it around the cancel step.
 */
package com.obvozo.obvozo;

import static com.obvozo.obvozo.ScreenDriver.idle;
import static com.obvozo.obvozo.ScreenDriver.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Extra keys share this prefix, which holds no screen name, while actions and broadcasts carry
	 * the per-screen prefix set in managerJobs.
	 */
	private static final String EXTRA = "com.obvozo.obvozo.PlaylistManager.extra.";
	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Set by managerJobs before any intent is built; intent, expand and await all read it, so
	 * calling them before managerJobs would build names starting with "null".
	 */
	private String prefix;

	@Before
	public void setUp() throws Exception {
		// The EXPAND step fetches feeds from this host, so it must be running before managerJobs
		// sends an EXPAND.
		RemoteHost.start();
	}

	private Intent intent(Class<? extends Service> manager, String action, String file) {
		Intent intent = new Intent(prefix + "action." + action, null, context, manager);
		// A null file leaves FILENAME off, which is how the CANCEL intent is sent.
		return file == null ? intent : intent.putExtra(EXTRA + "FILENAME", file);
	}

	/** The screen's four arrays and a file to save to, as the screen's expandPlaylist sends them. */
	private Intent expand(Class<? extends Service> manager, String screen, String file) {
		Intent intent = intent(manager, "EXPAND", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
			// The resource name comes from the key: "TRACK_TYPES" lowercased is "track_types", and
			// the replace strips "track_" to leave "types", so for screen Audio509955 it names
			// Audio509955_track_types, while "FILES" gives Audio509955_track_files.
			String name = screen + "_track_" + array.toLowerCase().replace("track_", "");
			// getIdentifier returns 0 when no array has that name, and the 0 is sent as it is.
			intent.putExtra(EXTRA + array + "_RES_ID", context.getResources().getIdentifier(name, "array", context.getPackageName()));
		}
		return intent;
	}

	/** The first broadcast with that action, waited for (the managers answer from their worker). */
	private Intent await(String action) throws InterruptedException {
		// Up to 1000 rounds with a 10 ms sleep each, so roughly 10 s plus idle time, before
		// failing with the broadcasts seen so far.
		for (int i = 0; i < 1000; i++) {
			// Running the main looper delivers the broadcasts the manager's worker posted; without
			// it the list would stay empty.
			idle();
			for (Intent intent : broadcasts) {
				if (intent.getAction().equals(prefix + "broadcast." + action)) {
					// The method returns right after, so removing inside the for-each never
					// reaches another iteration. A second await for the same action then waits for
					// a new broadcast.
					broadcasts.remove(intent);
					return intent;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + action + " in " + broadcasts);
	}

	private Intent send(Intent intent, String answer) throws InterruptedException {
		// Clearing first means await sees only replies to this intent, not leftovers from an
		// earlier step.
		broadcasts.clear();
		context.startService(intent);
		return await(answer);
	}

	/**
	 * LOAD of a saved, a missing and a stale file; EXPAND of the screen's arrays with saving; SAVE;
	 * and a CANCEL while an EXPAND waits for a feed whose host never answers.
	 */
	private void managerJobs(Class<? extends Service> manager, String screen, Consumer<Playlist> seed,
			Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status) throws Exception {
		prefix = "com.obvozo.obvozo." + screen + ".PlaylistManager.";
		listen(broadcasts::add, prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR");
		String id = "com.obvozo.obvozo." + screen, folder = screen + "/playlist_950750_739462_" + screen.substring(5);
		String file = screen + "_playlist.json";
		Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder(id, "Saved");
		saved.addTracks(new String[] { "track1.wav" }, new String[] { "Track 1" }, new String[] { "" }, new String[] { "asset" });
		// One saved track under the screen's id makes the first LOAD find a fresh file with the
		// title "Saved".
		new Playlist.PlaylistLoader(saved.build()).save(context, file);

		assertEquals(id, send(intent(manager, "LOAD", file), "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("Saved", current.get().title);
		assertEquals(PlaylistStatus.FRESH, status.apply(context));
		assertEquals("NOT_FOUND", send(intent(manager, "LOAD", "missing.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, status.apply(context));
		// Moves the file's modification time two days back (2 × 86400000 ms), so the next LOAD of
		// the same file reports STALE instead of loading.
		assertTrue(context.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		assertEquals("STALE", send(intent(manager, "LOAD", file), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, status.apply(context));

		// The screen seeds the manager with an empty list of its id and folder.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.id = id;
		builder.folder = folder;
		Playlist seeded = builder.build();
		seed.accept(seeded);
		// A player holding the list as it was before takes the expanded one.
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// The player is handed the seeded object, and after expanding the test expects it to hold
		// the very object the manager now reports.
		player.setPlaylist(seeded);
		assertEquals(id, send(expand(manager, screen, "expanded.json"), "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The EXPAND intent sets SAVE_AFTER_EXPANDING, so a PLAYLIST_SAVED follows; await does not
		// clear the list, so it can find a save that came in during the previous wait.
		await("PLAYLIST_SAVED");
		Playlist expanded = current.get();
		assertSame(expanded, player.getPlaylist());
		assertEquals("every track, a feed's episodes in its place", 4, expanded.size());
		assertEquals("the seeded folder is kept", folder, expanded.folder);
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "expanded.json");
		// The file written after expanding must hold the same fourth item as the list in memory.
		assertEquals(expanded.getItem(3).uri, loader.getPlaylist(context).getItem(3).uri);

		send(intent(manager, "SAVE", "saved.json"), "PLAYLIST_SAVED");
		assertTrue(context.getFileStreamPath("saved.json").exists());
		assertEquals(PlaylistStatus.SAVED, status.apply(context));

		// The feed of Audio509961's arrays is asked for on a port that takes the request and never answers.
		RemoteHost.stop();
		// The listener binds the host's port once stop frees it; setReuseAddress lets it bind
		// while the old socket may linger, and the 10 s timeout makes accept throw rather than
		// hang if no request comes.
		try (ServerSocket silent = new ServerSocket()) {
			silent.setReuseAddress(true);
			silent.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), RemoteHost.PORT));
			silent.setSoTimeout(10000);
			broadcasts.clear();
			context.startService(expand(manager, "Audio509961", "expanded.json"));
			idle();
			// accept returns once the manager's fetch connects, so CANCEL is sent while that
			// request waits for an answer that never comes.
			Socket request = silent.accept();
			context.startService(intent(manager, "CANCEL", null));
			idle();
			silent.close();
			request.close();
			assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		} finally {
			// In finally, so the host runs again even when an assertion inside the try throws.
			RemoteHost.start();
		}
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(context));
	}

	/**
	 * The four tests differ only in the manager class, the screen name and the three method
	 * references.
	 */
	@Test
	public void audio509955ManagerLoadsExpandsSavesAndCancels() throws Exception {
		managerJobs(Audio509955_PlaylistManager.class, "Audio509955", Audio509955_PlaylistManager::setCurrentPlaylist,
				Audio509955_PlaylistManager::getCurrentPlaylist, Audio509955_PlaylistManager::readStatus);
	}

	@Test
	public void audio509960ManagerLoadsExpandsSavesAndCancels() throws Exception {
		managerJobs(Audio509960_PlaylistManager.class, "Audio509960", Audio509960_PlaylistManager::setCurrentPlaylist,
				Audio509960_PlaylistManager::getCurrentPlaylist, Audio509960_PlaylistManager::getStatus);
	}

	@Test
	public void audio509961ManagerLoadsExpandsSavesAndCancels() throws Exception {
		managerJobs(Audio509961_PlaylistManager.class, "Audio509961", Audio509961_PlaylistManager::setCurrentPlaylist,
				Audio509961_PlaylistManager::getCurrentPlaylist, Audio509961_PlaylistManager::getStatus);
	}

	@Test
	public void audio509962ManagerLoadsExpandsSavesAndCancels() throws Exception {
		managerJobs(Audio509962_PlaylistManager.class, "Audio509962", Audio509962_PlaylistManager::setPlaylist,
				Audio509962_PlaylistManager::getPlaylist, Audio509962_PlaylistManager::getStatus);
	}
}
