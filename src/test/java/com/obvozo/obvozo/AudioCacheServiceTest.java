package com.obvozo.obvozo;

import static com.obvozo.obvozo.ScreenDriver.listen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AudioCacheService as the screens use it: intents while it is not bound, the bound service
 * otherwise, with the helper services run by AndroidHost and the tracks served by RemoteHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String WAV = "http://127.0.0.1:8089/remote1.wav";
	private static final String STREAM = "http://127.0.0.1:8089/stream";
	private static final String HTML = "http://127.0.0.1:8089/7.html";
	private static final String[] KEYS = { "a", "b", "c", "d", "e" };
	private final Context context = RuntimeEnvironment.getApplication();
	/** The cache service's broadcasts ("ACTION extras"), and "autoplay" when that intent is sent. */
	private final List<String> events = new ArrayList<>();
	/** Each index the loader read, as it registered it, before the cache service merges it. */
	private final Map<String, String> loaded = new HashMap<>();

	@Before
	public void setUp() throws IOException {
		RemoteHost.start();
		listen(intent -> {
			StringBuilder event = new StringBuilder(intent.getAction().substring(39));
			for (String extra : new String[] { AudioCacheService.EXTRA_STATUS, AudioCacheService.EXTRA_FILE,
					AudioCacheService.EXTRA_FROM_URI, AudioCacheService.EXTRA_FILENAME }) {
				if (intent.hasExtra(extra)) {
					event.append(' ').append(intent.getStringExtra(extra));
				}
			}
			events.add(event.toString());
		}, "com.obvozo.obvozo.AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "ERROR",
				"ALREADY_IN_CACHE", "STATUS_CHANGE", "SAVED", "CANCELLED");
		// Registered before the cache service exists, so it runs before the service's receiver.
		listen(intent -> {
			String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			loaded.put(name, describe(AudioCacheService.getCacheMap(name)));
		}, "com.obvozo.obvozo.AudioCacheLoader.broadcast.", "LOADED");
	}

	/** The items of KEYS that the map holds, as "key fileName state cached progress;". */
	private static String describe(AudioCacheMap map) {
		StringBuilder s = new StringBuilder();
		for (String key : KEYS) {
			if (map.isTracked(key)) {
				CacheItem item = map.getItem(key);
				s.append(key).append(' ').append(item.fileName == null ? "" : item.fileName).append(' ')
						.append(item.state).append(' ').append(item.cached).append(' ').append(item.progress).append(';');
			}
		}
		return s.toString();
	}

	/** Writes an index file in the documented format, from items given as describe shows them. */
	private void writeIndex(String name, String... items) throws IOException {
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
			out.writeInt(1);
			out.writeInt(items.length);
			for (String item : items) {
				String[] f = item.split(" ");
				out.writeUTF(f[0]);
				out.writeUTF(f[1]);
				out.writeUTF(f[2]);
				out.writeBoolean(Boolean.parseBoolean(f[3]));
				out.writeInt(Integer.parseInt(f[4]));
			}
		}
	}

	/** Runs the main looper until the condition holds, for at most about ten seconds. */
	private static void await(BooleanSupplier condition, String what) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	private void await(String event) throws InterruptedException {
		await(() -> events.contains(event), event + " in " + events);
	}

	/** An intent to the cache service, as a screen sends it while the service is not bound. */
	private void start(String action, String uri, PendingIntent autoplay) {
		Intent intent = new Intent(action, null, context, AudioCacheService.class);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		if (autoplay != null) {
			intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
			intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay);
		}
		context.startService(intent);
	}

	/**
	 * Starts and binds the cache service as a screen's onStart does; once connected it opens the
	 * shared index and merges the screen's own into it, as Audio509955 does.
	 */
	private AudioCacheService bind() {
		AudioCacheService[] bound = new AudioCacheService[1];
		Intent intent = new Intent(AudioCacheService.ACTION_START, null, context, AudioCacheService.class);
		context.startService(intent);
		context.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
				bound[0].switchToFile("audio_cache.dat");
				bound[0].mergeAndLoad("Audio509955_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		return bound[0];
	}

	@Test
	public void downloadStoresTheTrackOnceAndRefusesHtml() throws Exception {
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				events.add("autoplay");
			}
		}, new IntentFilter("autoplay"));
		start(AudioCacheService.ACTION_DOWNLOAD, WAV, PendingIntent.getBroadcast(context, 0, new Intent("autoplay"), 0));
		await("DOWNLOADED " + WAV);
		await("autoplay");
		assertTrue(events.toString(), events.indexOf("DOWNLOADING " + WAV) >= 0);
		assertTrue(events.indexOf("DOWNLOADING " + WAV) < events.indexOf("DOWNLOADED " + WAV));
		AudioCacheService service = AndroidHost.get().service(AudioCacheService.class);
		File file = new File(service.getFilePath(WAV));
		assertEquals(new File(AudioCacheMap.getCacheDir()), file.getParentFile());
		assertArrayEquals(Files.readAllBytes(new File("stubs/www/remote1.wav").toPath()), Files.readAllBytes(file.toPath()));
		CacheItem item = service.getCacheItem(WAV);
		assertTrue(item.cached);
		assertEquals(CacheItem.State.DOWNLOADED, item.state);

		events.clear();
		start(AudioCacheService.ACTION_DOWNLOAD, WAV, null);
		await("ALREADY_IN_CACHE " + WAV);
		assertFalse(events.toString(), events.contains("STATUS_CHANGE QUEUED " + WAV));

		start(AudioCacheService.ACTION_DOWNLOAD, HTML, null);
		await("STATUS_CHANGE ERROR " + HTML);
		assertFalse(new File(service.getFilePath(HTML)).exists());
		assertFalse(service.isCached(HTML));
	}

	@Test
	public void cancelDownloadCancelsQueuedAndRunningDownloads() throws Exception {
		AudioCacheService service = bind();
		service.requestDownload(STREAM);
		service.requestDownload(WAV);
		await("DOWNLOADING " + STREAM);
		service.cancelDownload(WAV);
		service.cancelDownload(STREAM);
		await("STATUS_CHANGE CANCELLED " + STREAM);
		await("STATUS_CHANGE CANCELLED " + WAV);
		assertFalse(events.contains("DOWNLOADING " + WAV));
		assertFalse(new File(service.getFilePath(STREAM)).exists());
		assertFalse(new File(service.getFilePath(WAV)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndUnpinsTheItem() throws Exception {
		start(AudioCacheService.ACTION_DOWNLOAD, WAV, null);
		await("DOWNLOADED " + WAV);
		AudioCacheService service = AndroidHost.get().service(AudioCacheService.class);
		File file = new File(service.getFilePath(WAV));
		assertTrue(file.exists());
		start(AudioCacheService.ACTION_DELETE, WAV, null);
		await("DELETED " + WAV);
		assertFalse(file.exists());
		CacheItem item = service.getCacheItem(WAV);
		assertFalse(item.cached);
		assertEquals(CacheItem.State.READY, item.state);

		// A service destroyed while its delete runs still ends the delete.
		events.clear();
		start(AudioCacheService.ACTION_DOWNLOAD, WAV, null);
		await("DOWNLOADED " + WAV);
		AudioCacheMap map = service.cacheMap;
		assertTrue(map.getItem(WAV).cached);
		assertTrue(service.deleteFile(WAV));
		service.onDestroy();
		await("DELETED " + WAV);
		assertFalse(file.exists());
		assertFalse(map.getItem(WAV).cached);
	}

	@Test
	public void theScreensIndexIsMergedIntoTheSharedOneWhichIsSavedAndLoadedBack() throws Exception {
		String[] shared = { "a a.wav DOWNLOADED true 5", "b  READY false 0", "d  NONE false 0", "e e1.wav DOWNLOADED true 0" };
		String[] screen = { "b b.wav DOWNLOADED true 0", "c  QUEUED false 0", "d  ERROR false 0", "e e2.wav DOWNLOADED true 0" };
		writeIndex("audio_cache.dat", shared);
		writeIndex("Audio509955_cache.dat", screen);
		File screensFile = new File(AudioCacheMap.getCacheDir(), "e2.wav");
		screensFile.getParentFile().mkdirs();
		assertTrue(screensFile.createNewFile());

		AudioCacheService service = bind();
		await("LOADED audio_cache.dat");
		await("LOADED Audio509955_cache.dat");
		await(() -> !context.getFileStreamPath("Audio509955_cache.dat").exists(), "the screen's index deleted");
		assertEquals(String.join(";", shared) + ";", loaded.get("audio_cache.dat"));
		assertEquals(String.join(";", screen) + ";", loaded.get("Audio509955_cache.dat"));
		// A cached item wins over one that is not; else the shared one wins, and when both are
		// cached, the screen's file is deleted.
		String merged = "a a.wav DOWNLOADED true 5;b b.wav DOWNLOADED true 0;c  QUEUED false 0;d  NONE false 0;"
				+ "e e1.wav DOWNLOADED true 0;";
		assertEquals(merged, describe(service.cacheMap));
		assertFalse(screensFile.exists());
		assertTrue(events.contains("DELETED e"));

		start(AudioCacheService.ACTION_SAVE_CACHE, null, null);
		await("SAVED audio_cache.dat");
		loaded.clear();
		start(AudioCacheService.ACTION_LOAD_CACHE, null, null);
		await(() -> loaded.containsKey("audio_cache.dat"), "loaded again");
		assertEquals(merged, loaded.get("audio_cache.dat"));
	}

	@Test
	public void aDownloadBeforeTheFirstSwitchSurvivesItAndTheNotificationEndsWithTheLastDownload() throws Exception {
		writeIndex("audio_cache.dat", "a a.wav DOWNLOADED true 0");
		// The file is served once the index has loaded: a download that ends first saves the index
		// it has so far over the file before the loader reads it.
		CountDownLatch indexLoaded = new CountDownLatch(1);
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host.createContext("/", exchange -> {
			try {
				indexLoaded.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			byte[] body = Files.readAllBytes(new File("stubs/www/remote1.wav").toPath());
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		host.start();
		String wav = "http://127.0.0.1:" + host.getAddress().getPort() + "/remote1.wav";
		start(AudioCacheService.ACTION_DOWNLOAD, wav, null);
		AudioCacheService service = bind();
		await("LOADED audio_cache.dat");
		indexLoaded.countDown();
		await("DOWNLOADED " + wav);
		host.stop(0);
		CacheItem item = service.getCacheItem(wav);
		assertTrue(item.cached);
		assertEquals(CacheItem.State.DOWNLOADED, item.state);
		assertTrue(service.isTracked("a"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// A request for the cached track starts no download, so it brings no notification back.
		start(AudioCacheService.ACTION_DOWNLOAD, wav, null);
		await("ALREADY_IN_CACHE " + wav);
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
