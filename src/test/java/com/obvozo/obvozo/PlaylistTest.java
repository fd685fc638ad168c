/*
 * Tests Playlist, its builder and loader, and AudioItem under Robolectric. The helper list builds
 * an n-track list with a given order and repeat mode, and fields flattens a list into one string
 * so that a save-and-load round trip can be compared in a single assertion. The tests cover how
 * track types are parsed and flagged, parceling, advance and previous under each repeat mode,
 * shuffling, saving and loading, load failures, and expanding feeds against RemoteHost.
 */
package com.obvozo.obvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Track i is "t<i>.mp3", typed asset, with "text <i>" as both title and description, so a uri
	 * names its own index; the shuffle test relies on this to match getCurrentItem to
	 * getCurrentIndex.
	 */
	private static Playlist list(int n, Playlist.PlaybackOrder order, Playlist.RepeatMode repeat) {
		String[] files = new String[n], texts = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "t" + i + ".mp3";
			texts[i] = "text " + i;
			types[i] = "asset";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
		builder.playbackOrder = order;
		builder.repeatMode = repeat;
		return builder.addTracks(files, texts, texts, types).build();
	}

	/** Every field the playlist file holds, in one string. */
	private static String fields(Playlist p) {
		// Arrays.asList(...).toString() joins the values in brackets, so a mismatch shows every
		// field at once. playerState is left out because the loader gives back Stopped, which is
		// checked separately.
		StringBuilder s = new StringBuilder(Arrays.asList(p.id, p.title, p.folder, p.author, p.description,
				p.artworkUrl, p.webUrl, p.version, p.tags, p.currentIndex, p.position, p.repeatMode,
				p.playbackOrder).toString());
		for (int i = 0; i < p.size(); i++) {
			AudioItem t = p.getItem(i);
			s.append(Arrays.asList(t.uri, t.title, t.description, t.type, t.artist, t.album, t.year));
		}
		return s.toString();
	}

	@Test
	public void arraysOfEachTrackTypeGiveThoseItemsAndTypes() {
		// Built from the Audio509955 resource arrays, which the test expects to give asset, asset,
		// remote and stream in that order.
		Playlist p = new Playlist.PlaylistBuilder(context).addTracks(context, R.array.Audio509955_track_files,
				R.array.Audio509955_track_titles, R.array.Audio509955_track_descriptions,
				R.array.Audio509955_track_types).build();
		String[] files = context.getResources().getStringArray(R.array.Audio509955_track_files);
		String[] titles = context.getResources().getStringArray(R.array.Audio509955_track_titles);
		String[] descriptions = context.getResources().getStringArray(R.array.Audio509955_track_descriptions);
		AudioItem.TrackType[] expected = { AudioItem.TrackType.ASSET, AudioItem.TrackType.ASSET,
				AudioItem.TrackType.REMOTE, AudioItem.TrackType.STREAM };
		assertEquals(4, p.size());
		for (int i = 0; i < 4; i++) {
			AudioItem t = p.getItem(i);
			assertEquals(Arrays.asList(files[i], titles[i], descriptions[i], expected[i]),
					Arrays.asList(t.uri, t.title, t.description, t.type));
		}
		// The vocabulary table: asset, remote (cacheable), stream (live, not cacheable).
		assertEquals("[true, false, false, false]", flags(p.getItem(0)));
		assertEquals("[false, true, true, false]", flags(p.getItem(2)));
		assertEquals("[false, true, false, true]", flags(p.getItem(3)));
		// The Audio509955 arrays give false; the Audio509961 arrays, which the feed test below
		// expands into episodes, give true.
		assertFalse(Playlist.isExpandable(context, R.array.Audio509955_track_types, R.array.Audio509955_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio509961_track_types, R.array.Audio509961_track_files));

		// Case does not matter; an empty or unknown type is REMOTE for an http(s) file, else ASSET.
		String[] any = { "", "", "", "" };
		// There are four cases: an empty type with a local name gives ASSET, "unknown" with https
		// gives REMOTE, mixed-case "Stream" gives STREAM, and "REMOTE" on a local name gives
		// REMOTE, so a known type wins over the file name.
		Playlist q = new Playlist.PlaylistBuilder("id", "title").addTracks(new String[] { "a.wav",
				"https://127.0.0.1:8089/r.wav", "http://127.0.0.1:8089/s", "b.wav" }, any, any,
				new String[] { "", "unknown", "Stream", "REMOTE" }).build();
		assertEquals("[ASSET, REMOTE, STREAM, REMOTE]", Arrays.asList(q.getItem(0).type, q.getItem(1).type,
				q.getItem(2).type, q.getItem(3).type).toString());

		// Screens keep an item in their instance state: every field survives the parcel.
		AudioItem item = p.getItem(3);
		item.artist = "artist";
		item.album = "album";
		item.year = "2001";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Writing leaves the position at the end, so it is rewound to 0 for createFromParcel to
		// read from the start.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertEquals(Arrays.asList(item.uri, item.title, item.description, item.artist, item.album, item.year, item.type),
				Arrays.asList(copy.uri, copy.title, copy.description, copy.artist, copy.album, copy.year, copy.type));
	}

	private static String flags(AudioItem t) {
		return Arrays.asList(t.isAsset(), t.isRemote(), t.isDownloadable(), t.type.isLiveStream()).toString();
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatModes() {
		Playlist p = list(3, Playlist.PlaybackOrder.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// A freshly built list's first advance lands on index 0, and two COMPLETED advances then
		// reach the last index, 2.
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		// COMPLETED at the end stops without ALL_TRACKS; MANUAL wraps; previous wraps back.
		assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		// previous from index 0 wraps to the last index, 2.
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.previous();
		assertEquals(1, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK makes COMPLETED replay index 1, while MANUAL still moves on to 2.
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS makes COMPLETED at the last index, 2, wrap to 0 instead of returning false.
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shuffleChangesThePlayOrderButNotTheItems() {
		Playlist p = list(20, Playlist.PlaybackOrder.SHUFFLE, Playlist.RepeatMode.OFF);
		Playlist sequential = list(20, Playlist.PlaybackOrder.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// hasSameOrder compares play orders: a list matches itself, and the shuffled list is
		// asserted to differ from the one in index order.
		p.shuffle();
		assertTrue(p.hasSameOrder(p));
		assertFalse(p.hasSameOrder(sequential));

		List<Integer> visited = new ArrayList<>();
		// Under OFF, advance returns false after the last track in play order, so each of the 20
		// indices should be visited exactly once; sorting the visits must give 0 to 19.
		while (p.advance(Playlist.AdvanceReason.COMPLETED)) {
			visited.add(p.getCurrentIndex());
			assertEquals("t" + p.getCurrentIndex() + ".mp3", p.getCurrentItem().uri);
		}
		List<Integer> sorted = new ArrayList<>(visited);
		sorted.sort(null);
		assertEquals(20, visited.size());
		assertNotEquals(sorted, visited);
		for (int i = 0; i < 20; i++) {
			assertEquals(i, (int) sorted.get(i));
		}
		// Stepping back from visit 19 must retrace visits 18 down to 0, so previous follows the
		// shuffled order rather than the indices.
		for (int i = 18; i >= 0; i--) {
			p.previous();
			assertEquals(visited.get(i), (Integer) p.getCurrentIndex());
		}

		// Back to SEQUENTIAL, advance follows the indices again.
		p.playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
		// Back in SEQUENTIAL, MANUAL from index 4 gives 5.
		p.setCurrentIndex(4);
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(5, p.getCurrentIndex());

		// A list built in order and set to SHUFFLE afterwards, as a screen sets its remembered mode,
		// plays shuffled too.
		sequential.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		List<Integer> played = new ArrayList<>();
		while (sequential.advance(Playlist.AdvanceReason.COMPLETED)) {
			played.add(sequential.getCurrentIndex());
		}
		assertEquals(20, played.size());
		assertNotEquals(sorted, played);
	}

	@Test
	public void saveThenLoadGivesAnEqualList() throws IOException {
		// Non-default values for the list fields and two item fields, so that a field lost in the
		// save or the load changes fields() and fails the comparison.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
		builder.folder = "folder";
		builder.author = "author";
		builder.webUrl = "http://127.0.0.1:8089/";
		builder.tags = "tags";
		builder.currentIndex = 2;
		builder.position = 1234;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		Playlist p = builder.addTracks(new String[] { "a", "http://127.0.0.1:8089/r.mp3", "http://127.0.0.1:8089/s", "b" },
				new String[] { "A", "R", "S", "B" }, new String[] { "a", "r", "s", "b" },
				new String[] { "asset", "remote", "stream", "asset" }).build();
		p.getItem(1).artist = "artist";
		p.getItem(1).year = "1999";
		// Set to Playing on purpose: the loaded list is expected to come back Stopped.
		p.playerState = AudioService.State.Playing;

		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
		saver.save(context, "T_playlist.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "T_playlist.json");
		Playlist loaded = loader.getPlaylist(context);

		assertEquals(fields(p), fields(loaded));
		assertTrue(loaded.hasSameOrder(p));
		assertEquals(AudioService.State.Stopped, loaded.playerState);
		// The loader records the file's modification time, the value a screen compares to find a
		// stale file.
		assertEquals(context.getFileStreamPath("T_playlist.json").lastModified(), loader.lastModified);
		assertTrue(loader.lastModified > 0);
	}

	@Test
	public void aMissingFileIsNotFoundAndAMalformedOneAnIOException() throws IOException {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			loader.load(context, "Absent_playlist.json");
			// A missing file must throw FileNotFoundException and leave hasError set.
			fail();
		} catch (FileNotFoundException e) {
			assertTrue(loader.hasError());
		}

		try (FileOutputStream out = context.openFileOutput("Bad_playlist.json", Context.MODE_PRIVATE)) {
			// Truncated JSON: the tracks array is opened and never closed.
			out.write("{\"id\":\"x\",\"tracks\":[".getBytes("UTF-8"));
		}
		loader = new Playlist.PlaylistLoader();
		try {
			loader.load(context, "Bad_playlist.json");
			fail();
		} catch (FileNotFoundException e) {
			fail();
		} catch (IOException e) {
			assertTrue(loader.hasError());
		}
	}

	@Test
	public void aFeedExpandsToItsEnclosuresAndAFailedOrCancelledOneBuildsNothing() throws IOException {
		RemoteHost.start();
		try {
			Playlist p = new Playlist.PlaylistBuilder("id", "title").addTracks(context, R.array.Audio509961_track_files,
					R.array.Audio509961_track_titles, R.array.Audio509961_track_descriptions,
					R.array.Audio509961_track_types).build();
			// The four array entries give four items: the feed is replaced by its two episodes at
			// items 1 and 2, both typed REMOTE.
			assertEquals(4, p.size());
			assertEquals(Arrays.asList("http://127.0.0.1:8089/episode1.wav", AudioItem.TrackType.REMOTE, "Episode 1",
					"The first episode."), Arrays.asList(p.getItem(1).uri, p.getItem(1).type, p.getItem(1).title,
					p.getItem(1).description));
			assertEquals(Arrays.asList("http://127.0.0.1:8089/episode2.wav", "Episode 2"),
					Arrays.asList(p.getItem(2).uri, p.getItem(2).title));
			assertEquals(AudioItem.TrackType.STREAM, p.getItem(3).type);

			String[] one = { "" };
			// One feed path the host does not serve, and one on port 1 where nothing listens;
			// build returns null for both.
			for (String feed : new String[] { "http://127.0.0.1:8089/absent.xml", "http://127.0.0.1:1/feed.xml" }) {
				assertEquals(null, new Playlist.PlaylistBuilder("id", "title")
						.addTracks(new String[] { feed }, one, one, new String[] { "feed" }).build());
			}

			Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "title");
			cancelled.addTracks(new String[] { "http://127.0.0.1:8089/feed.xml" }, one, one, new String[] { "feed" });
			// cancel after addTracks makes build return null even though the feed could be
			// fetched.
			cancelled.cancel();
			assertEquals(null, cancelled.build());
		} finally {
			RemoteHost.stop();
		}
	}
}
