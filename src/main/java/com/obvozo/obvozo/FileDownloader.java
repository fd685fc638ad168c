package com.obvozo.obvozo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files one after another, in the order they are requested. Each request names the URL,
 * the file to write, the Accept header and the Content-Types that are not stored. The replies are
 * local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.obvozo.obvozo.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.obvozo.obvozo.FileDownloader.broadcast.";

	/**
	 * The time of the last cancel request per URL. A request made before it is cancelled, whether
	 * it is queued or running.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel request takes effect at once, here on the main thread, and not when it reaches the
	 * queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String fromUri, long timestamp) {
		final Long cancelTime = cancelTimes.get(fromUri);
		return cancelTime != null && cancelTime >= timestamp;
	}

	private Intent reply(String name, Intent request) {
		final Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		final long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
		if (isCancelled(fromUri, timestamp)) {
			send(reply("CANCELLED", intent));
			return;
		}
		send(reply("DOWNLOADING", intent).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));
		HttpURLConnection connection = null;
		boolean cancelled = false;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
			final String contentType = connection.getContentType();
			final List<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			// The type is compared without its parameters, such as "; charset=UTF-8"
			if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
				send(reply("ERROR", intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, fromUri + ": " + contentType));
				return;
			}
			final long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (isCancelled(fromUri, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					send(reply("PROGRESS", intent)
							.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
							.putExtra("com.obvozo.obvozo.extra.PROGRESS_BYTES", progressBytes)
							.putExtra("com.obvozo.obvozo.extra.TOTAL_BYTES", totalBytes));
				}
			}
		} catch (IOException e) {
			new File(toPath).delete();
			send(reply("ERROR", intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
			return;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (cancelled) {
			// A cancelled download leaves no part of the file behind
			new File(toPath).delete();
			send(reply("CANCELLED", intent));
		} else {
			final Intent downloaded = new Intent(BROADCAST + "DOWNLOADED");
			downloaded.addCategory(Intent.CATEGORY_DEFAULT);
			downloaded.putExtras(intent);
			send(downloaded);
		}
	}
}
