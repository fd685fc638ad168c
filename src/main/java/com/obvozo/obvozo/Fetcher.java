package com.obvozo.obvozo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status of a live stream: the /7.html page on the stream's host, whose
 * body is one line of seven comma-separated fields.
 */
public class Fetcher extends TrackInfoTask<String, DownloadResult> {

	/**
	 * Told on the main thread. A failure calls onFailure and then onResult(null); a cancelled task
	 * calls neither.
	 */
	public interface Listener {
		void onResult(DownloadResult r);

		/**
		 * @param url the stream URL as given to execute
		 * @param code -1 when the page could not be had (I/O error, HTTP status other than 200), -3
		 *            when its body is not a line of seven fields
		 */
		void onFailure(String url, int code);
	}

	private final Listener listener;
	private String url;
	private int code;

	public Fetcher(Listener l) {
		listener = l;
	}

	@Override
	protected DownloadResult doInBackground(String... urls) {
		url = urls[0];
		String body;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			try {
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					code = -1;
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				body = out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			code = -1;
			return null;
		}
		// currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
		// (the song title may hold commas)
		String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			if (fields.length == 7) {
				DownloadResult result = new DownloadResult(fields[6]);
				result.currentListeners = Integer.parseInt(fields[0].trim());
				result.status = Integer.parseInt(fields[1].trim());
				result.peakListeners = Integer.parseInt(fields[2].trim());
				result.maxListeners = Integer.parseInt(fields[3].trim());
				result.uniqueListeners = Integer.parseInt(fields[4].trim());
				result.bitrate = Integer.parseInt(fields[5].trim());
				return result;
			}
		} catch (NumberFormatException e) {
			// Not a status line.
		}
		code = -3;
		return null;
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		if (result == null) {
			listener.onFailure(url, code);
		}
		listener.onResult(result);
	}
}
