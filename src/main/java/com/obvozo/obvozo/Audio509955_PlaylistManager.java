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

/**
 * Load, save and expand playlists
 *
 * <p>Depends on Android Support Library v4 for {@link android.support}</p>
 */
public class Audio509955_PlaylistManager extends IntentService {

	/**
	 * IntentService handles queued intents one at a time on a worker thread, and this name labels
	 * that thread.
	 */
	public Audio509955_PlaylistManager() {
		super("Audio509955_PlaylistManager");
	}

	/**
	 * Static, so it outlives each service instance. Load and expand replace it, and expand and
	 * save read it.
	 */
	static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so it exists before any intent is handled or any error is broadcast.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While saving, the loader is left to finish. The same loader object is used for saves.
    	if(this.status != PlaylistStatus.SAVING) {
	    	if(this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
	    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}

    	if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {    		
    		this.expander.cancel();
    	}

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent p_intent) {
        if (p_intent != null) {
            final String action = p_intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);
                final String filename = p_intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86,400,000 ms). createLoadIntent passes 0, which turns the
                // age check off.
                long maxAgeMilliSecs = p_intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                if(filename == null || "".equals(filename)) {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(filename, null);
                	return;
                }
	            Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMilliSecs);
	
	            // Checked after loading because a cancel arrives on the main thread meanwhile. A
	            // cancelled load never replaces the current playlist.
	            if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
	            	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	this.broadcastError(filename, null);
	            	return;
	            }

	        	if(loadedPlaylist != null) {
	            	Intent intent = null;
	            	
	            	if(loadedPlaylist != null) {
			            intent = new Intent();
			            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			            intent.addCategory(Intent.CATEGORY_DEFAULT);
			            
			            // Replaced before the broadcast so receivers calling getCurrentPlaylist
			            // see the new playlist.
			            Audio509955_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
			            
			            intent.putExtra(EXTRA_FILENAME, filename);
			            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	            		this.broadcaster.sendBroadcast(intent);
	            	}

	            	return;
	            } else {
		            Intent intent = new Intent();
		            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            // The status (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why nothing
		            // was loaded.
		            intent.putExtra(EXTRA_STATUS, this.status.name());
		            intent.putExtra(EXTRA_FILENAME, filename);
	            	this.broadcaster.sendBroadcast(intent);
	            	return;
	            }
            } else if (ACTION_EXPAND.equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlistToExpand = getCurrentPlaylist();

                if(playlistToExpand == null) {
	        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		this.broadcastError(null, null);
	        		return;
                }

            	Playlist expandedPlaylist = null;
            	// Kept so error broadcasts can name the playlist.
            	final String playlistToExpandId = playlistToExpand.id;

            	boolean saveAfterExpanding = false;
            	
            	// All four array resource ids must be passed, because the default 0 is not a valid
            	// resource id.
            	final int filesResId = p_intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = p_intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = p_intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = p_intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = p_intent.getStringExtra(EXTRA_FILENAME);
                
                // A null filename passes this check. If saving is then requested, savePlaylist
                // reports ERROR_SAVING.
                if(!"".equals(filename)){
	                saveAfterExpanding = p_intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                
	            if(this.cancelled) {
	            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                this.broadcastError(null, playlistToExpand.id);
	                return;
	            } else if(playlistToExpand != null) {
		            Resources resources = this.getResources();
		            
		            if(resources != null) {
		                this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

			            if(this.expander != null) {
			            	final String[] files = resources.getStringArray(filesResId);
			            	final String[] titles = resources.getStringArray(titlesResId);
			            	final String[] descriptions = resources.getStringArray(descriptionsResId);
			            	final String[] trackTypes = resources.getStringArray(trackTypesResId);
			            	final Playlist.PlaylistBuilder builder = this.expander;
			            	builder.author = playlistToExpand.author;
			            	builder.webUrl = playlistToExpand.webUrl;
			            	builder.description = playlistToExpand.description;
			            	builder.artworkUrl = playlistToExpand.artworkUrl;
			            	builder.folder = playlistToExpand.folder;
				            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
			            } else {
			            	expandedPlaylist = null;
			            }
		            } else {
		            	expandedPlaylist = null;
		            }
	            } else {
	            	expandedPlaylist = null;
	            }

	            // Cancellation wins over a built playlist, which is then discarded.
	            if(this.expander != null && this.expander.isCancelled()) {
	            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                this.broadcastError(null, playlistToExpandId);
	            } else if(expandedPlaylist != null){
	            	this.setStatus(PlaylistStatus.EXPANDED);
	            	// AudioService receives the expanded playlist, before the current playlist is
	            	// replaced.
	            	AudioService.onPlaylistExpanded(expandedPlaylist);
	                Intent intent = null;
			
	            	if(expandedPlaylist != null){
			            intent = new Intent();
			            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			            intent.addCategory(Intent.CATEGORY_DEFAULT);
			            Audio509955_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	            		this.broadcaster.sendBroadcast(intent);
	            	}

                    // Runs after the EXPANDED broadcast, so the stored status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
    	                this.savePlaylist(expandedPlaylist, filename);
    	            }
	            	
	            	return;
	            } else {
	        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		this.broadcastError(null, playlistToExpandId);
                }
	            
	            return;
            } else if (ACTION_SAVE.equals(action)) {
            	this.setStatus(PlaylistStatus.SAVING);
            	final Playlist playlistToSave = getCurrentPlaylist();
                final String filename = p_intent.getStringExtra(EXTRA_FILENAME);
                // A null playlist or a null or empty filename is reported as ERROR_SAVING by
                // savePlaylist.
                this.savePlaylist(playlistToSave, filename);
	            return;
            } else if(ACTION_CANCEL.equals(action)) {
	            // The cancel itself is applied in onStartCommand, so the queued copy does nothing.
	            return;	
            }
        }
    }

    /**
     * A cancel is handled here, on the main thread, so that it takes effect
     * while another intent is still being handled.
     * 
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent p_intent, int p_flags, int p_startId) {
    	// Runs on the main thread, so it takes effect during a running load, expand or save.
    	// cancelled is never reset, so later LOAD and EXPAND intents in this instance end as
    	// cancelled.
    	if (p_intent != null && ACTION_CANCEL.equals(p_intent.getAction())) {
        	this.cancelled = true;
        	
        	if(this.loader != null) {
        		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	
        	if(this.expander != null) {        		
        		this.expander.cancel();
        	}
    		// Ending the service triggers onDestroy. The cancel intent is still passed to
    		// super.onStartCommand below.
    		this.stopSelf();
    	}
    	
        return super.onStartCommand(p_intent, p_flags, p_startId);
    }

    private LocalBroadcastManager broadcaster;
    
    /**
     * Get stored playlist loading status or defaults to
     * {@link com.obvozo.obvozo.PlaylistStatus#UNKNOWN
     * PlaylistStatus.UNKNOWN} if none is stored
     *
     * @return status The playlist loading status
     */
    static PlaylistStatus readStatus(final ContextWrapper p_context){
    	PlaylistStatus value = PlaylistStatus.UNKNOWN;
    	
		final SharedPreferences statusStore = p_context.getSharedPreferences(
                "com.obvozo.obvozo.Audio509955.PlaylistManager", Context.MODE_PRIVATE);
		
		// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
		// constant.
		if(statusStore != null && statusStore.contains("STATUS")) {
		    value = PlaylistStatus.valueOf(
	    			statusStore.getString(
	    					"STATUS",
	    					PlaylistStatus.UNKNOWN.name()));
		}
   	
    	return value;
    }
    
    /**
     * Find out if the playlist manager is currently in the middle of {@link #ACTION_EXPAND}.
     */
    static boolean isExpanding(final ContextWrapper p_context) {
    	// These read the stored status rather than the field, so they work without a running
    	// service instance.
    	return Audio509955_PlaylistManager.readStatus(p_context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Find out if the playlist manager is currently in the middle of {@link #ACTION_LOAD}
     * or {@link #ACTION_EXPAND}.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper p_context) {
    	final PlaylistStatus status = Audio509955_PlaylistManager.readStatus(p_context);
    	return (status == PlaylistStatus.LOADING || 
    			status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Find out if the playlist manager is currently in the middle of {@link #ACTION_SAVE}
     * or {@link #ACTION_EXPAND}.
     */
    static boolean isSavingOrExpanding(final ContextWrapper p_context) {
    	final PlaylistStatus status = Audio509955_PlaylistManager.readStatus(p_context);
    	return (status == PlaylistStatus.SAVING || 
    			status == PlaylistStatus.EXPANDING);
    }

    /**
     * Get the current playlist from application memory.
     * 
     * @return Playlist A {@link com.obvozo.obvozo.Playlist Playlist}
     */
    static Playlist getCurrentPlaylist() {
	    return Audio509955_PlaylistManager.currentPlaylist;
    }

    /**
     * Get the action prefixes for the {@link android.content.Intent intents} to which
     * this class can respond.
     * 
     * @return prefix e.g. {@code com.obvozo.obvozo.Audio509955.PlaylistManager.} 
     */
    public static String getActionPrefix() {
    	return "com.obvozo.obvozo.Audio509955.PlaylistManager.";
    }

    /**
     * Key for an extra containing the playlist filename when performing an intent action like
     * {@link #ACTION_LOAD}.
     */
    public static final String EXTRA_FILENAME = "com.obvozo.obvozo.PlaylistManager.extra.FILENAME";

    /**
     * Key for an extra containing the maximum allowable age in milli-seconds of a playlist being loaded (if 0 then don't check).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.obvozo.obvozo.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Key for an extra containing the playlist ID.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.obvozo.obvozo.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Key for an extra containing the playlist status.
     */
    public static final String EXTRA_STATUS = "com.obvozo.obvozo.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILES_RES_ID = "com.obvozo.obvozo.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.obvozo.obvozo.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvozo.obvozo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvozo.obvozo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvozo.obvozo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Build an intent that loads a playlist without an age limit.
     */
    static Intent createLoadIntent(final Context p_context, final String p_filename) {
        // A max age of 0 makes loadPlaylist skip the age check.
        final Intent intent = new Intent(ACTION_LOAD, null, p_context, Audio509955_PlaylistManager.class);
        intent.putExtra(Audio509955_PlaylistManager.EXTRA_FILENAME, p_filename);
        intent.putExtra(Audio509955_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Action to load a {@link com.obvozo.obvozo.Playlist Playlist}.
     * <p>
     * Call {@link #createLoadIntent(Context, String)} to construct the {@link android.content.Intent Intent}.
     * </p> 
     * <ul>
     * <li>Required extras are {@link #EXTRA_FILENAME FILENAME}.</li>
     * <li>Optional extras are {@link #EXTRA_MAX_AGE_MILLISECS MAX_AGE_MILLISECS}</li>
     * </ul>
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Action to cancel loading or expanding.
     * <p>
     * No required or optional extras.
     * </p>
     */
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Action to expand the current {@link com.obvozo.obvozo.Playlist Playlist} from
     * string array resources of files, titles, descriptions and track types.
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Action to save the current {@link com.obvozo.obvozo.Playlist Playlist}.
     * <p>
     * Required extras are {@link #EXTRA_FILENAME FILENAME}.
     * </p>
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    static void setCurrentPlaylist(final Playlist p_playlist){
    	Audio509955_PlaylistManager.currentPlaylist = p_playlist;
    }
    
    /**
     * Load the locally cached playlist if it is available and not older than the given age.
     * 
     * @param p_playlistUrl
     * @param p_maxAgeMilliSecs
     * @return playlist or null
     */
    private Playlist loadPlaylist(final String p_playlistUrl, final long p_maxAgeMilliSecs) {
    	// A fresh loader for each load lets onStartCommand cancel this operation specifically.
    	this.loader = new Playlist.PlaylistLoader();

    	final long now = System.currentTimeMillis();
    	
    	Playlist loadedPlaylist = null;

    	if(this.loader != null) {
	        try {
	        	this.loader.load(this, p_playlistUrl);

	        	if(this.loader.isCancelled() || this.loader.hasError()) {
	        		loadedPlaylist = null;
	        		// A cancel is reported by the caller; a failure ends here as ERROR_LOADING.
	        		if(this.loader.hasError()) {
	        			this.setStatus(PlaylistStatus.ERROR_LOADING);
	        		}
	        	} else {
		        	// Example: a file modified two hours ago passes a one-day limit. A
		        	// lastModified in the future gives a negative age and is treated as STALE.
		        	final long fileAge = now - this.loader.lastModified;
	        		
		            if (p_maxAgeMilliSecs > 0L && (fileAge < 0L || fileAge > p_maxAgeMilliSecs)) {
		            	this.setStatus(PlaylistStatus.STALE);
		                loadedPlaylist = null;
		            } else {
		            	loadedPlaylist = this.loader.getPlaylist(this);
		            	this.setStatus(PlaylistStatus.FRESH);
		            	// Called before onHandleIntent checks for cancellation, so AudioService
		            	// may learn of a playlist that is then reported as cancelled.
		            	AudioService.onPlaylistLoaded(loadedPlaylist);
		            }
	        	}
	        } catch (final FileNotFoundException e) {
	        	// Must stay before the IOException catch because FileNotFoundException is a
	        	// subclass of it.
	        	this.setStatus(PlaylistStatus.NOT_FOUND);
	            loadedPlaylist = null;
	        } catch (final IOException e) {
	        	e.printStackTrace();
	        	this.setStatus(PlaylistStatus.ERROR_LOADING);
	            loadedPlaylist = null;
	        }
	    }

        return loadedPlaylist;
    }

    /**
     * Save a {@link com.obvozo.obvozo.Playlist Playlist} to device file.
     *
     * @param p_playlist
     * @param p_filename
     */
    private void savePlaylist(final Playlist p_playlist, final String p_filename) {
        if(p_playlist == null || p_filename == null || "".equals(p_filename)) {
	    	this.setStatus(PlaylistStatus.ERROR_SAVING);
	    	this.broadcastError(p_filename, null);
	    	return;
	    }

		this.setStatus(PlaylistStatus.SAVING);
		// Replaces the loader so a cancel from onStartCommand reaches the save. onDestroy leaves
		// it alone while the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(p_playlist);

	    if(this.loader == null) {
	    	return;
	    }
	    
        try {
	        this.loader.save(this, p_filename);

        	// Set before the broadcast so receivers reading the status see SAVED.
        	this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, p_filename);
            this.broadcaster.sendBroadcast(intent);
        } catch (final IOException e) {
        	e.printStackTrace();
        	this.setStatus(PlaylistStatus.ERROR_SAVING);
        	this.broadcastError(p_filename, null);
        }
    }

    /**
     * Set the status and store it in shared preferences.
     */
    private void setStatus(final PlaylistStatus p_status) {
    	// The field is set first because broadcastError reads it. commit writes synchronously, so
    	// readStatus sees the new value as soon as this returns.
    	this.status = p_status;
    	final SharedPreferences statusSharedPreferences
    	= this.getSharedPreferences("com.obvozo.obvozo.Audio509955.PlaylistManager",	Context.MODE_PRIVATE);
    	
    	if(statusSharedPreferences != null) {
	    	final SharedPreferences.Editor editor = statusSharedPreferences.edit();
	    	
	    	if(editor != null) {
	    		editor.putString("STATUS", p_status.name());
	    		editor.commit();
	    	}
    	}
    }

    /**
     * Broadcast status when there is an error.
     *@param p_filename, the filename that caused the error - may be null
     *@param p_playlistId, the playlist id - may be null
     */
    private void broadcastError(final String p_filename, final String p_playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so setStatus must be called before this.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        
        if(p_filename != null) {
        	intent.putExtra(EXTRA_FILENAME, p_filename);
        }
        
        if(p_playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, p_playlistId);
        }
        
        this.broadcaster.sendBroadcast(intent);
    }
}
