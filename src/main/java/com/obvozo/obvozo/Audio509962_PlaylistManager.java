/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. createLoadIntent builds a load request, and onHandleIntent
 * dispatches on the action. loadPlaylist and savePlaylist do the file work, and broadcastError
 * sends failures. The result is kept in the static currentPlaylist, which expansion starts from
 * and saving writes out, so a playlist must be loaded or set before expand or save can succeed.
 * setStatus writes each step's progress to both the status field and shared preferences, so the
 * static getStatus checks work without a running service. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the loader, expander and cancelled field that the
 * worker checks.
 */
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
 * An {@link IntentService} subclass for loading, expanding or saving a playlist
 * in a background thread.
 */
public class Audio509962_PlaylistManager extends IntentService {
	
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile; it mirrors the value stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by all instances and callers through getPlaylist and setPlaylist; replaced after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Also reused by savePlaylist, so onDestroy checks status to tell a save in progress from a
	 * load.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set from onStartCommand on the main thread; checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
    private LocalBroadcastManager broadcastManager;
    
    private static final String ACTION_PREFIX = "com.obvozo.obvozo.Audio509962.PlaylistManager.";

    // app actions to handle
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // broadcasts to send
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Other extras
    private static final String EXTRA_PARAM_PREFIX = "com.obvozo.obvozo.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PARAM_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PARAM_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PARAM_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PARAM_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PARAM_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PARAM_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PARAM_PREFIX + "MAX_AGE_MILLISECS";

	private static final String STATUS = "STATUS";
	private static final String PREFS_NAME = "com.obvozo.obvozo.Audio509962.PlaylistManager";
	
    /**
     * A max age of 0 disables the freshness test in loadPlaylist, so any file that loads without
     * error is accepted whatever its modification time.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio509962_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public Audio509962_PlaylistManager() {
        super("Audio509962_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() {
		// if saving, let it finish, don't cancel
		// if any other operation, cancel it
		if (status != PlaylistStatus.SAVING 
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			// The loader is cancelled by setting its state directly; the worker sees this through
			// isCancelled after load returns.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted value rather than the instance field, so it works from any component and
	 * reports the last status after the service has stopped; with nothing stored it returns
	 * UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString(STATUS, newStatus.name());
		    	editor.commit();
		    }
		}
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            // Without the extra the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
	            if (fileName != null && ! "".equals(fileName)) {
	            	Playlist playlist = loadPlaylist(fileName, maxAge);
		            // Cancellation is checked before the result, so a playlist that finished
		            // loading is still dropped and reported as CANCELLED_LOADING.
		            if (cancelled || (loader != null && loader.isCancelled()) 
		            		|| (expander != null && expander.isCancelled())) {
			            setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(fileName, null);
		            } else {
		            	if (playlist != null) {
			                if (playlist != null) {
				            	Intent broadcastIntent = new Intent();
				                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                // The loaded playlist replaces the shared current playlist before
				                // the broadcast goes out, so receivers can read it through
				                // getPlaylist.
				                currentPlaylist = playlist;
			                	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                	broadcastManager.sendBroadcast(broadcastIntent);
			                }
		            	} else {
			            	Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
			                // ERROR_LOADING.
			                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		                	broadcastManager.sendBroadcast(broadcastIntent);
		            	}
		            }
	            } else {
	            	// A null or empty file name is reported as a load failure without touching
	            	// storage.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(fileName, null);
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	            	setStatus(PlaylistStatus.EXPANDING);
		            Playlist playlist = null;
		            // Snapshot of the static playlist so that a concurrent setPlaylist cannot
		            // change the source midway through expansion.
		            final Playlist localPlaylist = currentPlaylist;
		            if (localPlaylist != null) {
		            	final String inputPlaylistId = localPlaylist.id;
		                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		                final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		                // Saving follows only when the request asked for it and the file name is
		                // not the empty string.
		                final boolean saveAfterExpanding = !"".equals(fileName)
		                	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			            if (cancelled) {
	                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            	broadcastError(null, localPlaylist.id);
			            	return;
		                } else if (localPlaylist != null) {
			                final Resources res = getResources();
			                if (res != null) {
			                	// The builder takes id and title here and the other metadata
			                	// below, then appends tracks from the four resource string arrays,
			                	// passed as files, titles, descriptions and track types.
			                	expander = new Playlist.PlaylistBuilder(localPlaylist.id, localPlaylist.title);
			                	if (expander != null) {
			    	                final String[] files = res.getStringArray(filesResId);
			    	                final String[] titles = res.getStringArray(titlesResId);
			    	                final String[] descriptions = res.getStringArray(descrResId);
			    	                final String[] trackTypes = res.getStringArray(trackTypesResId);
			    	                expander.description = localPlaylist.description;
			    	                expander.author = localPlaylist.author;
			    	                expander.version = localPlaylist.version;
			    	                expander.tags = localPlaylist.tags;
			    	                expander.folder = localPlaylist.folder;
			    	                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			                	}
			                }
		                }
		                // A null expander means no builder was created, which counts as not
		                // cancelled; a null playlist then leads to ERROR_EXPANDING.
		                if (expander == null || !expander.isCancelled()) {
			                if (playlist != null) {
			                	setStatus(PlaylistStatus.EXPANDED);
                                // AudioService gets the expanded playlist, before currentPlaylist
                                // is replaced by it.
                                AudioService.onPlaylistExpanded(playlist);
			                	if (playlist != null) {
					            	Intent broadcastIntent = new Intent();
					                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					                currentPlaylist = playlist;
		                        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                		broadcastManager.sendBroadcast(broadcastIntent);
			                	}
			                	// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
			                	// EXPANDED status is overwritten when saving is requested.
			                	if (saveAfterExpanding) {
			                		savePlaylist(playlist, fileName);
			                	}
			                } else {
			                	setStatus(PlaylistStatus.ERROR_EXPANDING);
			                	broadcastError(null, inputPlaylistId);
			                }
		                } else {
		                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                	broadcastError(null, inputPlaylistId);
		                }
		            } else { // no playlist currently loaded
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, null);
			        }
	        } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
	        	// A null current playlist or a missing file name ends in ERROR_SAVING inside
	        	// savePlaylist.
	        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// handled in onStartCommand
	        }
        }
	}

	/**
	 * IntentService handles intents one at a time on its worker, so a cancel queued there would
	 * wait for the running job; it is acted on here on the main thread instead. The intent still
	 * goes to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
            	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
		        	expander.cancel();
	        	}
		        // stopSelf leads to onDestroy, which cancels the loader or expander again if
		        // either is still pending or running.
		        stopSelf();
		    }
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Returns the playlist only when the file loaded fully and is fresh enough. Otherwise it
     * returns null, with status set to ERROR_LOADING, STALE or NOT_FOUND, or left unchanged after
     * a cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        loader = new Playlist.PlaylistLoader();	// unlike PlaylistBuilder, title and id are not applicable here
		Playlist playlist = null;	// default result to NOT loaded
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasError()) { // did not finish loading fully
					// A cancel is reported by the caller; a failure ends here as ERROR_LOADING.
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAge 86,400,000 ms and a file last modified two hours before
					// startTime, fileAge is 7,200,000, so it is FRESH; a lastModified later than
					// startTime gives a negative age and is STALE.
					final long fileAge = startTime - loader.lastModified;
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		                // AudioService is told of the new playlist before onHandleIntent stores it
		                // in currentPlaylist.
		                AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fne) {
				// FileNotFoundException is caught before its superclass IOException so that a
				// missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

    /**
     * Any path that does not finish a save, including a null playlist, a null or empty name, or a
     * write exception, falls through to the ERROR_SAVING report.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	boolean saved = false;
    	if (playlist != null && fileName != null && ! "".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
    		// The loader is rebuilt around the playlist to write it, replacing any loader left
    		// from an earlier load.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
    		try {
    			loader.save(this, fileName);
        		setStatus(PlaylistStatus.SAVED);
        		saved = true;
                Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        		broadcastManager.sendBroadcast(broadcastIntent);
    		} catch (IOException ioe) {
    			ioe.printStackTrace();
    		}
    	}
    	if (!saved) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	}
    }
    
    /**
     * The current status is attached so that receivers of the single error broadcast can tell
     * which operation failed and whether it was cancelled; the file name and id are added only
     * when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (fileName != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
}
