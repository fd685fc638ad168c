package com.obvozo.obvozo;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote audio file, given its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public RemoteTrackInfoTask(TrackInfoListener l) {
		listener = l;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// The media framework could not read the file.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
