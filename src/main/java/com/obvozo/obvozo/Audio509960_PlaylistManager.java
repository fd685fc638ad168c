/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist file,
 * expanding the current playlist with tracks taken from string-array resources, and saving it.
 * Each job moves a PlaylistStatus through its stages and keeps it both in a field and in
 * SharedPreferences, so the static status queries can read it from other components. Results go
 * out as local broadcasts carrying filename, playlist id or status extras. A loaded or expanded
 * playlist becomes the static currentPlaylist, which later SAVE and EXPAND jobs work on. A CANCEL
 * intent is caught in onStartCommand on the calling thread, so it can flag the loader or builder
 * of a job already running.
 */
package com.obvozo.obvozo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio509960_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance and is shared with static callers; LOAD, EXPAND
	 * and setCurrentPlaylist write it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the stored status; broadcastError and the not-loaded broadcast send its name as the
	 * status extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL intent; onHandleIntent checks it after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	public Audio509960_PlaylistManager() {
		// The name given here labels the IntentService worker thread.
		super("Audio509960_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	// Returns null when the stored playlist is older than the given maximum age (if positive)
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// The time is taken before loading, so the file age is measured against the moment
				// the load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status as the caller set it; a
				// failed one ends as ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {
					long fileAge = now - loader.lastModified;
					// With the default one-day maximum of 86,400,000 ms, a file modified two days
					// earlier has an age of 172,800,000 and is STALE. A modified time later than
					// now gives a negative age, which is also STALE. A maximum of 0, as
					// createLoadIntent sets, skips the age check.
					if (maxAgeMillisecs > 0L && (fileAge < 0L || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent makes it
						// the current playlist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		return playlist;
	}
	
	/**
	 * Sets the max age to 0, so the loaded file is accepted whatever its age, unlike the one-day
	 * default that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.obvozo.obvozo.Audio509960.PlaylistManager.action.LOAD", null, context, Audio509960_PlaylistManager.class);
		intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Sends the current status name together with whichever of filename and playlist id are
	 * non-null, so receivers can tell which failure or cancellation occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the prefix shared by the action and broadcast names; the extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.obvozo.obvozo.Audio509960.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status, so it works from any component without a reference to the
	 * service; it gives UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences sharedPref = context.getSharedPreferences("com.obvozo.obvozo.Audio509960.PlaylistManager", Context.MODE_PRIVATE);
		PlaylistStatus status;
		if (sharedPref != null && sharedPref.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		else
			status = PlaylistStatus.UNKNOWN;
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so the stored status is updated before the broadcast that
	 * follows each call.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPref = getSharedPreferences("com.obvozo.obvozo.Audio509960.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (sharedPref != null && (editor = sharedPref.edit()) != null) {
			editor.putString("STATUS", newStatus.name());
			editor.commit();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager must be set here, before any intent reaches onHandleIntent,
		// because every job ends in a broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A running save is left to finish; only a load, or the expansion below, is cancelled when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING
					&& loader != null
					&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

		@Override
		protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.obvozo.obvozo.Audio509960.PlaylistManager.action.LOAD".equals(action)) {
					// LOADING stays stored while the load runs, and loadPlaylist replaces it
					// unless the load was cancelled.
					setStatus(PlaylistStatus.LOADING);
					String filename = intent.getStringExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME");
					// Without the extra, the max age defaults to one day.
					long maxAgeMillisecs = intent.getLongExtra("com.obvozo.obvozo.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
					if (filename != null && !"".equals(filename)) {
						Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
						// A cancellation, from the flag, the loader or the builder, takes
						// precedence over the load result, even when a playlist came back.
						if (cancelled
								|| loader != null
								&& loader.isCancelled()
								|| expander != null
								&& expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", filename);
								loadedIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				} else if ("com.obvozo.obvozo.Audio509960.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = currentPlaylist;
					if (playlist != null) {
						String playlistId = playlist.id;
						// Each resource id defaults to 0, so the intent must carry valid
						// string-array ids for all four.
						int filesResId = intent.getIntExtra("com.obvozo.obvozo.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesResId = intent.getIntExtra("com.obvozo.obvozo.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptionsResId = intent.getIntExtra("com.obvozo.obvozo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int trackTypesResId = intent.getIntExtra("com.obvozo.obvozo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						Playlist expandedPlaylist = null;
						String filename = intent.getStringExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME");
						boolean saveAfterExpanding = false;
						// A null filename also passes this test and reads the save flag;
						// savePlaylist then ends with ERROR_SAVING.
						if (!"".equals(filename)) {
							saveAfterExpanding = intent.getBooleanExtra("com.obvozo.obvozo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						}
						// A CANCEL that arrived before expansion starts ends the job here, with no
						// builder created.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						} else {
							if (playlist != null) {
								Resources resources = getResources();
								if (resources != null) {
									// The builder keeps the current playlist's id and title, and
									// the lines below copy its remaining metadata. Its tracks come
									// from the four parallel resource arrays.
									expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
									if (expander != null) {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										expander.description = playlist.description;
										expander.artworkUrl = playlist.artworkUrl;
										expander.author = playlist.author;
										expander.webUrl = playlist.webUrl;
										expander.folder = playlist.folder;
										expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
									}
								}
							}
						}
						// An expansion cancelled while it runs is reported here
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast and before currentPlaylist
							// is replaced.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							// The expanded playlist is saved in the same job, so a save can follow
							// an expansion without a separate SAVE intent.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						// With no current playlist there is nothing to expand, so the error goes
						// out without a playlist id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if ("com.obvozo.obvozo.Audio509960.PlaylistManager.action.SAVE".equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// Saves whatever the static current playlist holds at this moment; a null
					// playlist or a missing filename ends as ERROR_SAVING.
					savePlaylist(currentPlaylist, intent.getStringExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME"));
				} else if ("com.obvozo.obvozo.Audio509960.PlaylistManager.action.CANCEL".equals(action))
					; // cancellation is handled in onStartCommand
			}
		}

	/**
	 * Ends as SAVED with a PLAYLIST_SAVED broadcast, or as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL during the save targets this loader, while
			// onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, while intents queued earlier are still handled
		// on the worker thread; that lets this branch flag a job already in progress.
		if (intent != null && "com.obvozo.obvozo.Audio509960.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// The CANCEL intent is still passed on to the superclass and queued, where
			// onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
}
}
