package com.obvozo.obvozo;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: one {@link CacheItem} per track URL. Every method is synchronized,
 * because the cache saver, loader and updater and the screens' sync tasks reach maps off the main
 * thread.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onDelete(String key, String path, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new HashMap<>();
	StatusListener statusListener;
	DeleteCallback deleteCallback;

	public AudioCacheMap(DeleteCallback cb) {
		deleteCallback = cb;
	}

	/**
	 * The index file: int version 1, int count, then per item its key, file name ("" for none),
	 * State name, cached flag and progress.
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(null);
		in.readInt(); // version 1, the only one
		for (int count = in.readInt(); count > 0; count--) {
			final CacheItem item = new CacheItem();
			final String key = in.readUTF();
			final String fileName = in.readUTF();
			item.fileName = fileName.length() > 0 ? fileName : null;
			item.state = CacheItem.State.valueOf(in.readUTF());
			item.cached = in.readBoolean();
			item.progress = in.readInt();
			map.items.put(key, item);
		}
		return map;
	}

	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(1);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.fileName != null ? item.fileName : "");
			out.writeUTF(item.state.name());
			out.writeBoolean(item.cached);
			out.writeInt(item.progress);
		}
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Creates the item if there is none, then tells the status listener.
	 */
	synchronized void setStatus(String key, CacheItem.State s) {
		obtain(key).state = s;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, s);
		}
	}

	/**
	 * Null when the key has no item.
	 */
	synchronized CacheItem.State getStatus(String key) {
		final CacheItem item = items.get(key);
		return item != null ? item.state : null;
	}

	synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	synchronized boolean isCached(String key) {
		final CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	synchronized CacheItem getItem(String key) {
		final CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized void setPinned(String key, boolean pinned) {
		obtain(key).cached = pinned;
	}

	/**
	 * Creates no item.
	 */
	synchronized void setProgress(String key, int progress) {
		final CacheItem item = items.get(key);
		if (item != null) {
			item.progress = progress;
		}
	}

	/**
	 * Only the file's name is kept: the file lies in the cache dir.
	 */
	synchronized void setFilePath(String key, String absPath) {
		obtain(key).fileName = new File(absPath).getName();
	}

	/**
	 * The item's file in the cache dir, or null when it has none.
	 */
	synchronized String getFilePath(String key) {
		final CacheItem item = items.get(key);
		return item != null && item.fileName != null && item.fileName.length() > 0 ? getCacheDir() + "/" + item.fileName : null;
	}

	/**
	 * The app-specific dir on external storage. It is built without a Context, which the maps do
	 * not have.
	 */
	static String getCacheDir() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.obvozo.obvozo/cache/audio").getPath();
	}

	/**
	 * A file in the cache dir named by the key's hash, with the extension of the URL's file.
	 */
	synchronized String createFilePath(String key) {
		final String path = Uri.parse(key).getPath();
		final String name = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
		final int dot = name.lastIndexOf('.');
		return getCacheDir() + "/" + String.format("%08x", key.hashCode()) + (dot >= 0 ? name.substring(dot) : "");
	}

	/**
	 * Takes over every item of other. Other's item wins, unless this one is cached and other's is
	 * not. When both are cached with different files, this map's file is deleted and the delete
	 * callback is told.
	 */
	synchronized void merge(AudioCacheMap other) {
		final Map<String, CacheItem> others;
		synchronized (other) {
			others = new HashMap<>(other.items);
		}
		for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
			final String key = entry.getKey();
			final CacheItem theirs = entry.getValue();
			final CacheItem mine = items.get(key);
			if (mine != null && mine.cached) {
				if (!theirs.cached) {
					continue;
				}
				if (mine.fileName != null && mine.fileName.length() > 0 && !mine.fileName.equals(theirs.fileName)) {
					final String path = getCacheDir() + "/" + mine.fileName;
					final boolean deleted = new File(path).delete();
					if (deleteCallback != null) {
						deleteCallback.onDelete(key, path, deleted);
					}
				}
			}
			items.put(key, theirs);
		}
	}
}
