package com.obvozo.obvozo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread, and applies CANCEL
 * in onStartCommand. Results go out as local broadcasts. The last status is stored in shared
 * preferences so the static getters can read it without this instance.
 */
public class Audio509960_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this instance. EXPAND and SAVE work on whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread assigns it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	
	public Audio509960_PlaylistManager() {
		super("Audio509960_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	// Returns null when the stored playlist is older than the given maximum age (if positive)
	private Playlist loadPlaylist(String s, long l) {
		Object obj = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				long l1 = System.currentTimeMillis();
				loader.load(this, s);
				// A cancelled load returns null and leaves the status as the caller set it; a
				// failed one ends as ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {
					// The age is now minus the stored timestamp. With a limit of 86,400,000 ms, a
					// file saved 90,000,000 ms ago is stale. A future timestamp gives a negative
					// age and is stale too. A limit of zero or less skips the check.
					long l2 = l1 - loader.lastModified;
					if (l > 0L && (l2 < 0L || l2 > l)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						obj = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(((Playlist) (obj)));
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
		return ((Playlist) (obj));
	}
	
	/**
	 * A max age of 0 turns the staleness check off, so this load ignores the file's age.
	 */
	static Intent createLoadIntent(Context context, String s) {
		Intent intent = new Intent("com.obvozo.obvozo.Audio509960.PlaylistManager.action.LOAD", null, context, com.obvozo.obvozo.Audio509960_PlaylistManager.class);
		intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", s);
		intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Reads the status field, so callers set the status before calling this.
	 */
	private void broadcastError(String s, String s1) {
		Intent intent = new Intent();
		intent.setAction("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.STATUS", status.name());
		if (s != null)
			intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", s);
		if (s1 != null)
			intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.PLAYLIST_ID", s1);
		broadcastManager.sendBroadcast(intent);
	}
	
	public static String getActionPrefix() {
		return "com.obvozo.obvozo.Audio509960.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextwrapper) {
		android.content.SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.obvozo.obvozo.Audio509960.PlaylistManager", 0);
		PlaylistStatus obj;
		if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
			obj = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		else
			obj = PlaylistStatus.UNKNOWN;
		return obj;
	}
	
	static boolean isExpanding(ContextWrapper contextwrapper) {
		PlaylistStatus audio509960_playlistmanager_operationstatus = getStatus(contextwrapper);
		boolean flag;
		if (audio509960_playlistmanager_operationstatus == PlaylistStatus.EXPANDING)
			flag = true;
		else
			flag = false;
		return flag;
	}
	
	static boolean isLoading(ContextWrapper contextwrapper) {
		PlaylistStatus audio509960_playlistmanager_operationstatus = getStatus(contextwrapper);
		boolean flag;
		// EXPANDING counts as loading.
		if (audio509960_playlistmanager_operationstatus == PlaylistStatus.LOADING || audio509960_playlistmanager_operationstatus == PlaylistStatus.EXPANDING)
			flag = true;
		else
			flag = false;
		return flag;
	}
	
	static boolean isSaving(ContextWrapper contextwrapper) {
		PlaylistStatus audio509960_playlistmanager_operationstatus = getStatus(contextwrapper);
		boolean flag;
		// EXPANDING also counts as saving.
		if (audio509960_playlistmanager_operationstatus == PlaylistStatus.SAVING || audio509960_playlistmanager_operationstatus == PlaylistStatus.EXPANDING)
			flag = true;
		else
			flag = false;
		return flag;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus audio509960_playlistmanager_operationstatus) {
		status = audio509960_playlistmanager_operationstatus;
		android.content.SharedPreferences sharedpreferences = getSharedPreferences("com.obvozo.obvozo.Audio509960.PlaylistManager", 0);
		android.content.SharedPreferences.Editor editor;
		if (sharedpreferences != null && (editor = sharedpreferences.edit()) != null) {
			editor.putString("STATUS", audio509960_playlistmanager_operationstatus.name());
			// commit writes synchronously, so a getStatus call right after sees the new value.
			editor.commit();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load is marked cancelled.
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
				String s = intent.getAction();
				if ("com.obvozo.obvozo.Audio509960.PlaylistManager.action.LOAD".equals(s)) {
					setStatus(PlaylistStatus.LOADING);
					String s1 = intent.getStringExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME");
					// Without the extra, the max age defaults to 0x5265c00 ms, which is 86,400,000
					// ms or one day.
					long l = intent.getLongExtra("com.obvozo.obvozo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
					// A null or empty filename is reported as ERROR_LOADING.
					if (s1 != null && !"".equals(s1)) {
						Playlist playlist = loadPlaylist(s1, l);
						// Cancellation is checked after the load returns, so a cancelled request
						// is reported as CANCELLED_LOADING even if a playlist came back.
						if (cancelled
								|| loader != null
								&& loader.isCancelled()
								|| expander != null
								&& expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(s1, null);
						} else if (playlist != null) {
							if (playlist != null) {
								Intent intent1 = new Intent();
								intent1.setAction("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent1.addCategory("android.intent.category.DEFAULT");
								// Set before the broadcast so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								intent1.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", s1);
								intent1.putExtra("com.obvozo.obvozo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(intent1);
							}
						} else {
							Intent intent2 = new Intent();
							intent2.setAction("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent2.addCategory("android.intent.category.DEFAULT");
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							intent2.putExtra("com.obvozo.obvozo.PlaylistManager.extra.STATUS", status.name());
							intent2.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", s1);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(s1, null);
					}
				} else if ("com.obvozo.obvozo.Audio509960.PlaylistManager.action.EXPAND".equals(s)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist1 = currentPlaylist;
					if (playlist1 != null) {
						String s2 = playlist1.id;
						// Resource ids default to 0, which getStringArray rejects with
						// Resources.NotFoundException.
						int i = intent.getIntExtra("com.obvozo.obvozo.PlaylistManager.extra.FILES_RES_ID", 0);
						int j = intent.getIntExtra("com.obvozo.obvozo.PlaylistManager.extra.TITLES_RES_ID", 0);
						int k = intent.getIntExtra("com.obvozo.obvozo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int l1 = intent.getIntExtra("com.obvozo.obvozo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						Playlist playlist2 = null;
						String s3 = intent.getStringExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME");
						boolean flag = false;
						// Saving after expanding needs both the flag and a non-empty filename. A
						// null filename passes this check and later ends in ERROR_SAVING.
						if (!"".equals(s3)) {
							boolean flag1 = intent.getBooleanExtra("com.obvozo.obvozo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
							flag = false;
							if (flag1)
								flag = true;
						}
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, s2);
							return;
						} else {
							if (playlist1 != null) {
								Resources resources = getResources();
								if (resources != null) {
									expander = new Playlist.PlaylistBuilder(playlist1.id, playlist1.title);
									if (expander != null) {
										String as[] = resources.getStringArray(i);
										String as1[] = resources.getStringArray(j);
										String as2[] = resources.getStringArray(k);
										String as3[] = resources.getStringArray(l1);
										expander.description = playlist1.description;
										expander.artworkUrl = playlist1.artworkUrl;
										expander.author = playlist1.author;
										expander.webUrl = playlist1.webUrl;
										expander.folder = playlist1.folder;
										playlist2 = expander.addTracks(as, as1, as2, as3).build();
									}
								}
							}
						}
						// An expansion cancelled while it runs is reported here
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, s2);
						} else if (playlist2 != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist2);
							if (playlist2 != null) {
								Intent intent4 = new Intent();
								intent4.setAction("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intent4.addCategory("android.intent.category.DEFAULT");
								// Replaces the static playlist before broadcasting, as LOAD does.
								currentPlaylist = playlist2;
								intent4.putExtra("com.obvozo.obvozo.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
								broadcastManager.sendBroadcast(intent4);
							}
							if (flag)
								savePlaylist(playlist2, s3);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, s2);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if ("com.obvozo.obvozo.Audio509960.PlaylistManager.action.SAVE".equals(s)) {
					setStatus(PlaylistStatus.SAVING);
					// Saves whatever currentPlaylist holds; if it is null, the result is
					// ERROR_SAVING.
					savePlaylist(currentPlaylist, intent.getStringExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME"));
				} else if ("com.obvozo.obvozo.Audio509960.PlaylistManager.action.CANCEL".equals(s))
					; // cancellation is handled in onStartCommand
			}
		}

	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING without touching any
		// file.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Shares the loader field, so a CANCEL arriving now marks this save's loader
			// cancelled.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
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
	public int onStartCommand(Intent intent, int i, int j) {
		// CANCEL is applied here on the main thread because onHandleIntent would only reach it
		// after the work queued ahead of it. cancelled is never reset in this instance, so later
		// LOAD and EXPAND requests it handles also report cancellation.
		if (intent != null && "com.obvozo.obvozo.Audio509960.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, i, j);
}
}
