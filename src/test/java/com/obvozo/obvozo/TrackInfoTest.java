/*
 * Checks the background tasks that look up track information. Fetcher reads a stream host's
 * /7.html status line into a DownloadResult or reports the URL with a failure code. AssetFileTask
 * and RemoteTrackInfoTask read artist, album and year tags. run executes a task, waits up to 30
 * seconds for it to finish, then idles the main looper. That delivers the listener calls, which
 * are collected in order in told.
 */
package com.obvozo.obvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String TRACK2 = "Audio509955/playlist_950750_739462_509955/track2.wav";

	/** Runs the task to its end on the main looper and returns what its listener was told, in order. */
	@SafeVarargs
	private static <P> List<Object> run(TrackInfoTask<P, ?> task, List<Object> told, P... params) throws Exception {
		task.execute(params);
		task.get(30, TimeUnit.SECONDS);
		// The listener's calls arrive on the main looper, so it is idled after the background work
		// ends.
		shadowOf(Looper.getMainLooper()).idle();
		return told;
	}

	private static List<Object> fetch(String url) throws Exception {
		List<Object> told = new ArrayList<>();
		// A failure is recorded as "url code" and a result as the DownloadResult itself, so one
		// list shows both kinds and their order.
		return run(new Fetcher(new Fetcher.Listener() {
			public void onResult(DownloadResult r) {
				told.add(r);
			}

			public void onFailure(String u, int code) {
				told.add(u + " " + code);
			}
		}), told, url);
	}

	/** A SHOUTcast host on a free 127.0.0.1 port whose /7.html answers with this status and body. */
	private static HttpServer host(int status, String body) throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void fetcherReadsTheStreamHostsSevenStatusFields() throws Exception {
		RemoteHost.start();
		RemoteHost.maxListeners = 50;
		RemoteHost.bitrate = 96;
		RemoteHost.songTitle = "Band, The - Song";
		// An open stream connection makes the host count one current and one unique listener.
		// Reading a byte first makes sure the host has counted it before the status fetch.
		HttpURLConnection listener = (HttpURLConnection) new URL("http://127.0.0.1:8089/stream").openConnection();
		try (InputStream in = listener.getInputStream()) {
			in.read();
			List<Object> told = fetch("http://127.0.0.1:8089/stream");
			assertEquals(1, told.size());
			DownloadResult r = (DownloadResult) told.get(0);
			// Follows the status line order current, status, peak, max, unique, bitrate, so the
			// expected values are 1, 1, 50, 1, 96. Peak is only checked to be at least 1, since
			// earlier streams in the process may have raised it.
			assertEquals(Arrays.asList(1, 1, 50, 1, 96), Arrays.asList(r.currentListeners, r.status, r.maxListeners,
					r.uniqueListeners, r.bitrate));
			assertTrue(r.peakListeners >= 1);
			// The title keeps its own comma, so everything after the bitrate is read as the title.
			assertEquals("Band, The - Song", r.getSongTitle());
		} finally {
			// Ends the stream, so the host counts one listener fewer.
			listener.disconnect();
		}
	}

	@Test
	public void fetcherFailsWithTheUrlAsGivenThenANullResult() throws Exception {
		// A body that is not a line of seven fields: too few, or not numbers.
		for (String body : new String[] { "<html><body>1,1,5</body></html>", "<p>a,b,c,d,e,f,g</p>" }) {
			HttpServer server = host(200, body);
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live?x=1";
			// An unparsable body gives code -3 with the URL exactly as given, query included,
			// followed by a null result.
			assertEquals(Arrays.asList(url + " -3", null), fetch(url));
			server.stop(0);
		}
		// A host that answers an HTTP error, and one that cannot be reached.
		HttpServer server = host(404, "1,1,1,1,1,1,x");
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// An HTTP error gives code -1, the same as the unreachable host below.
		assertEquals(Arrays.asList(url + " -1", null), fetch(url));
		server.stop(0);
		int port;
		// A port is bound and released at once, so nothing is listening on it when it is fetched.
		try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		url = "http://127.0.0.1:" + port + "/stream";
		assertEquals(Arrays.asList(url + " -1", null), fetch(url));
	}

	@Test
	public void tagTasksReadArtistAlbumAndYearOrGiveNull() throws Exception {
		MediaHost.asset(TRACK2, "Artist", "Album", "1999");
		MediaHost.url("http://127.0.0.1:8089/remote1.wav", "Remote artist", null, "2020");
		List<Object> told = new ArrayList<>();
		TrackInfoListener listener = told::add;

		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(TRACK2);
		// remove(0) empties told, so each later run sees only its own call.
		TrackInfo info = (TrackInfo) run(new AssetFileTask(listener), told, fd).remove(0);
		assertEquals(Arrays.asList("Artist", "Album", "1999"), Arrays.asList(info.artist, info.album, info.year));
		// The task closes the descriptor it was given.
		assertFalse("the task closes the descriptor", fd.getFileDescriptor().valid());

		info = (TrackInfo) run(new RemoteTrackInfoTask(listener), told, "http://127.0.0.1:8089/remote1.wav").remove(0);
		assertEquals(Arrays.asList("Remote artist", null, "2020"), Arrays.asList(info.artist, info.album, info.year));

		fd = RuntimeEnvironment.getApplication().getAssets().openFd(TRACK2);
		fd.close();
		// A descriptor closed beforehand yields a single null and no tags.
		assertEquals(Arrays.asList((Object) null), run(new AssetFileTask(listener), told, fd));
	}
}
