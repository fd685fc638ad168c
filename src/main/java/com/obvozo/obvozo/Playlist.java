package com.obvozo.obvozo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A screen's list of {@link AudioItem tracks}, with its current track, its modes and its play
 * order. Shuffling changes only the order that {@link #advance(AdvanceReason)} and
 * {@link #previous()} follow; item indices stay as they are.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	/**
	 * Why the list moves on: the user asked (MANUAL), or the current track ended (COMPLETED).
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * The class name of the screen the list belongs to.
	 */
	public String id;
	/**
	 * The asset folder: an asset track's path is folder + "/" + uri, or uri when it is empty.
	 */
	public String folder;
	public String title;
	public String author, description, artworkUrl, webUrl, version, tags;
	/**
	 * -1 when there is no current track.
	 */
	public int currentIndex = -1;
	/**
	 * Milliseconds into the current track; only stored.
	 */
	public int position;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	/**
	 * Written by AudioService on the list it plays. Not stored, so a loaded list is Stopped.
	 */
	public AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * The item indices in shuffled play order. Followed only while playbackOrder is SHUFFLE.
	 */
	private int[] order = new int[0];

	private Playlist() {
	}

	/**
	 * True if some track type is {@code feed} and its file is not empty.
	 */
	public static boolean isExpandable(Context c, int typesRes, int filesRes) {
		final String[] types = c.getResources().getStringArray(typesRes);
		final String[] files = c.getResources().getStringArray(filesRes);

		for (int i = 0; i < types.length; i++) {
			if ("feed".equalsIgnoreCase(types[i]) && files[i] != null && files[i].length() > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Nothing to prepare: the comparisons keep no state.
	 */
	public static void prepareCompare() {
	}

	public int size() {
		return items.size();
	}

	/**
	 * Lists are the same when their ids are.
	 */
	public boolean isSamePlaylist(Playlist p) {
		return p != null && (id == null ? p.id == null : id.equals(p.id));
	}

	public boolean isSameInstance(Object o) {
		return this == o;
	}

	/**
	 * True if p follows this list's play order: it is this list, or it holds the same shuffle.
	 */
	public boolean hasSameOrder(Playlist p) {
		return this == p || (p != null && Arrays.equals(order, p.order));
	}

	/**
	 * Draws a new random play order. Item indices do not change.
	 */
	public void shuffle() {
		final Random random = new Random();

		for (int i = order.length - 1; i > 0; i--) {
			final int j = random.nextInt(i + 1);
			final int k = order[i];
			order[i] = order[j];
			order[j] = k;
		}
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	/**
	 * The index of this very item, or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}

		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}

		return -1;
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public boolean isCurrentIndex(int i) {
		return i != -1 && i == getCurrentIndex();
	}

	/**
	 * The key under which the cache keeps track i: its uri, or null.
	 */
	public String getCacheKey(int i) {
		final AudioItem item = getItem(i);
		return item == null ? null : item.uri;
	}

	/**
	 * Moves back one track in play order, from the first to the last.
	 */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}

		final int p = orderPosition(currentIndex) - 1;
		currentIndex = orderItem(p < 0 ? items.size() - 1 : p);
	}

	/**
	 * Moves on one track in play order. MANUAL wraps from the last track to the first. COMPLETED
	 * stays on the track with ONE_TRACK, and wraps at the end only with ALL_TRACKS.
	 *
	 * @return false when there is no track to move to; the current index is then unchanged
	 */
	public boolean advance(AdvanceReason r) {
		if (items.isEmpty()) {
			return false;
		}

		if (r == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}

		int p = orderPosition(currentIndex) + 1;

		if (p == items.size()) {
			if (r == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}

			p = 0;
		}

		currentIndex = orderItem(p);
		return true;
	}

	/**
	 * The place of item i in play order, or -1 when i is no item.
	 */
	private int orderPosition(int i) {
		if (playbackOrder != PlaybackOrder.SHUFFLE) {
			return isValidIndex(i) ? i : -1;
		}

		for (int p = 0; p < order.length; p++) {
			if (order[p] == i) {
				return p;
			}
		}

		return -1;
	}

	private int orderItem(int p) {
		return playbackOrder == PlaybackOrder.SHUFFLE ? order[p] : p;
	}

	/**
	 * The type a track-type string names (case-insensitive); an empty or unknown one is REMOTE
	 * for an http(s) file and ASSET otherwise.
	 */
	private static AudioItem.TrackType trackType(String type, String file) {
		for (AudioItem.TrackType t : AudioItem.TrackType.values()) {
			if (t.name().equalsIgnoreCase(type)) {
				return t;
			}
		}

		return file != null && (file.startsWith("http://") || file.startsWith("https://"))
				? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
	}

	private static AudioItem track(String uri, AudioItem.TrackType type, String title, String description) {
		final AudioItem item = new AudioItem();
		item.uri = uri;
		item.type = type;
		item.title = title;
		item.description = description;
		return item;
	}

	/**
	 * Builds a playlist from a screen's four string arrays. A {@code feed} entry is fetched over
	 * HTTP on the calling thread, so a list with feeds is built on a worker thread, and
	 * {@link #cancel()} may be called from another thread.
	 */
	public static class PlaylistBuilder {
		public String id, folder;
		public LoadMode loadMode;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String author, description, artworkUrl, webUrl, version, tags;
		/**
		 * Kept by build() only if it is a valid index.
		 */
		public int currentIndex = -1;
		public int position;

		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started, running, cancelled;
		private boolean failed;

		public PlaylistBuilder(Context c) {
			this(null, null);
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			return addTracks(c.getResources().getStringArray(filesRes), c.getResources().getStringArray(titlesRes),
					c.getResources().getStringArray(descriptionsRes), c.getResources().getStringArray(typesRes));
		}

		/**
		 * Adds one track per index. A feed entry is replaced by one REMOTE track per RSS item with
		 * an enclosure; a feed that cannot be fetched or read makes {@link #build()} return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;

			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					final AudioItem.TrackType type = trackType(types[i], files[i]);

					if (type == AudioItem.TrackType.FEED) {
						try {
							addFeed(files[i]);
						} catch (IOException | ParserConfigurationException | SAXException e) {
							e.printStackTrace();
							failed = true;
							break;
						}
					} else {
						items.add(track(files[i], type, titles[i], descriptions[i]));
					}
				}
			} finally {
				running = false;
			}

			return this;
		}

		private void addFeed(String url) throws IOException, ParserConfigurationException, SAXException {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

			try (InputStream in = connection.getInputStream()) {
				final Document feed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				final NodeList feedItems = feed.getElementsByTagName("item");

				for (int i = 0; i < feedItems.getLength(); i++) {
					final Element item = (Element) feedItems.item(i);
					final NodeList enclosures = item.getElementsByTagName("enclosure");
					final String uri = enclosures.getLength() > 0 ? ((Element) enclosures.item(0)).getAttribute("url") : "";

					if (uri.length() > 0) {
						items.add(track(uri, AudioItem.TrackType.REMOTE, text(item, "title"), text(item, "description")));
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		private static String text(Element e, String tag) {
			final NodeList nodes = e.getElementsByTagName(tag);
			return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
		}

		/**
		 * @return the list, or null after a failed feed or a cancel
		 */
		public Playlist build() {
			if (failed || cancelled) {
				return null;
			}

			final Playlist p = new Playlist();
			p.id = id;
			p.title = title;
			p.folder = folder;
			p.author = author;
			p.description = description;
			p.artworkUrl = artworkUrl;
			p.webUrl = webUrl;
			p.version = version;
			p.tags = tags;
			p.position = position;
			p.repeatMode = repeatMode;
			p.playbackOrder = playbackOrder;
			p.items.addAll(items);
			p.order = new int[items.size()];

			for (int i = 0; i < p.order.length; i++) {
				p.order[i] = i;
			}

			// Drawn for every list, so that one set to SHUFFLE after it is built plays shuffled too.
			p.shuffle();

			p.currentIndex = p.isValidIndex(currentIndex) ? currentIndex : -1;
			return p;
		}

		/**
		 * Safe from any thread: addTracks stops before its next entry and build() returns null.
		 */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * True until addTracks starts.
		 */
		public boolean isPending() {
			return !started;
		}

		/**
		 * True while inside addTracks.
		 */
		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Saves a playlist to, and loads one from, a JSON file in the app's files dir.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

		/**
		 * Volatile, because a manager cancels from the main thread while its worker loads.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * The loaded file's modification time in milliseconds.
		 */
		public long lastModified;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist toSave) {
			playlist = toSave;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * True only after a load or a save that threw.
		 */
		public boolean hasError() {
			return state == LoaderState.ERROR;
		}

		/**
		 * @return the loaded list, or null
		 */
		public Playlist getPlaylist(Context c) {
			return playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read or is no playlist file
		 */
		public void load(Context c, String fileName) throws IOException {
			state = LoaderState.RUNNING;

			try {
				final StringBuilder text = new StringBuilder();

				try (Reader in = new InputStreamReader(c.openFileInput(fileName), StandardCharsets.UTF_8)) {
					final char[] buffer = new char[8192];

					for (int n; (n = in.read(buffer)) > 0; ) {
						text.append(buffer, 0, n);
					}
				}

				final JSONObject o = new JSONObject(text.toString());
				final Playlist p = new Playlist();
				p.id = o.optString("id", null);
				p.title = o.optString("title", null);
				p.folder = o.optString("folder", null);
				p.author = o.optString("author", null);
				p.description = o.optString("description", null);
				p.artworkUrl = o.optString("artworkUrl", null);
				p.webUrl = o.optString("webUrl", null);
				p.version = o.optString("version", null);
				p.tags = o.optString("tags", null);
				p.currentIndex = o.getInt("currentIndex");
				p.position = o.getInt("position");
				p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
				p.playbackOrder = PlaybackOrder.valueOf(o.getString("playbackOrder"));
				final JSONArray tracks = o.getJSONArray("tracks");

				for (int i = 0; i < tracks.length(); i++) {
					if (state == LoaderState.CANCELLED) {
						return;
					}

					final JSONObject t = tracks.getJSONObject(i);
					final String uri = t.optString("uri", null);
					final AudioItem item = track(uri, trackType(t.optString("type", null), uri),
							t.optString("title", null), t.optString("description", null));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					p.items.add(item);
				}

				final JSONArray order = o.getJSONArray("order");
				p.order = new int[order.length()];

				for (int i = 0; i < p.order.length; i++) {
					p.order[i] = order.getInt(i);
				}

				playlist = p;
				lastModified = c.getFileStreamPath(fileName).lastModified();
				state = LoaderState.DONE;
			} catch (IOException e) {
				state = LoaderState.ERROR;
				throw e;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.ERROR;
				throw new IOException("Not a playlist file: " + fileName, e);
			}
		}

		/**
		 * Writes the list given to the constructor to the file, replacing it.
		 */
		public void save(Context c, String fileName) throws IOException {
			state = LoaderState.RUNNING;

			try (OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				final JSONObject o = new JSONObject();
				// A null value leaves the key out.
				o.put("id", playlist.id);
				o.put("title", playlist.title);
				o.put("folder", playlist.folder);
				o.put("author", playlist.author);
				o.put("description", playlist.description);
				o.put("artworkUrl", playlist.artworkUrl);
				o.put("webUrl", playlist.webUrl);
				o.put("version", playlist.version);
				o.put("tags", playlist.tags);
				o.put("currentIndex", playlist.currentIndex);
				o.put("position", playlist.position);
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("playbackOrder", playlist.playbackOrder.name());
				final JSONArray order = new JSONArray();

				for (int i : playlist.order) {
					order.put(i);
				}

				o.put("order", order);
				final JSONArray tracks = new JSONArray();

				for (AudioItem item : playlist.items) {
					final JSONObject t = new JSONObject();
					t.put("uri", item.uri);
					t.put("title", item.title);
					t.put("description", item.description);
					t.put("type", item.type == null ? null : item.type.name().toLowerCase(Locale.ROOT));
					t.put("artist", item.artist);
					t.put("album", item.album);
					t.put("year", item.year);
					tracks.put(t);
				}

				o.put("tracks", tracks);
				out.write(o.toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				state = LoaderState.ERROR;
				throw e;
			} catch (JSONException e) {
				state = LoaderState.ERROR;
				throw new IOException(e);
			}

			state = LoaderState.DONE;
		}
	}
}
