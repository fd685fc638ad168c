package com.obvozo.obvozo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup for the track-info dialog. The screens keep the running one in a field so
 * that they can cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
	/** The artist, album and year tags of the retriever's data source. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
