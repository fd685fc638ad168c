/*
 * Runs an Android service that keeps the audio cache map for one current cache file and drives
 * separate downloader, loader, saver and updater services. It starts those services with intents
 * and reacts to their local broadcasts, and it also accepts requests through start-command intents
 * or direct calls over its binder. Each status change reported by the map is re-broadcast locally
 * and marks the cache as changed. Downloads show a foreground notification and are counted in
 * activeDownloads and pendingUrls. When the last reply brings the count to zero, the service saves
 * the cache if it changed and leaves the foreground. A static registry keeps maps by file name so
 * that other services and later instances can reach them, and loadingFilename and savingFilename
 * keep at most one load and one save in flight per file name.
 */
package com.obvozo.obvozo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Actions handled by onStartCommand; START and SET_ITEM are accepted there but cause no work,
	 * so they only start or keep the service running.
	 */
	public static final String ACTION_START = "com.obvozo.obvozo.AudioCache.action.START";
	public static final String ACTION_SET_ITEM = "com.obvozo.obvozo.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.obvozo.obvozo.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.obvozo.obvozo.AudioCache.action.DELETE";
	public static final String ACTION_LOAD_CACHE = "com.obvozo.obvozo.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.obvozo.obvozo.AudioCache.action.SAVE_CACHE";

	/**
	 * Each of these is sent only through the local broadcast manager with CATEGORY_DEFAULT, so a
	 * listener must register with LocalBroadcastManager and a filter that includes that category.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.obvozo.obvozo.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.obvozo.obvozo.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.obvozo.obvozo.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_LOADED = "com.obvozo.obvozo.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_ERROR = "com.obvozo.obvozo.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.obvozo.obvozo.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_STATUS_CHANGE = "com.obvozo.obvozo.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_SAVED = "com.obvozo.obvozo.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.obvozo.obvozo.AudioCache.broadcast.CANCELLED";

	/**
	 * Extra keys shared with the downloader, loader, saver and updater services. EXTRA_FILENAME
	 * names a cache file, while EXTRA_FROM_URI carries an item's key.
	 */
	public static final String EXTRA_FROM_URI = "com.obvozo.obvozo.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.obvozo.obvozo.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.obvozo.obvozo.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obvozo.obvozo.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obvozo.obvozo.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_AUTOPLAY = "com.obvozo.obvozo.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.obvozo.obvozo.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_OVERWRITE = "com.obvozo.obvozo.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "com.obvozo.obvozo.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.obvozo.obvozo.extra.FILE";
	public static final String EXTRA_STATUS = "com.obvozo.obvozo.extra.STATUS";
	public static final String EXTRA_TIMESTAMP = "com.obvozo.obvozo.extra.TIMESTAMP";
	public static final String EXTRA_FILENAME = "com.obvozo.obvozo.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.obvozo.obvozo.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_MERGE_AND_DELETE = "com.obvozo.obvozo.extra.MERGE_AND_DELETE";

	private static final String PREFERENCES_NAME = "AudioCacheService";
	/**
	 * Prefix for a boolean preference key, prefix plus cache file name, set by markNotFound. Once
	 * it is set, mergeAndLoad skips that file, and this class never resets it.
	 */
	private static final String OPTION_MARK_FILE_NOT_FOUND = "notfound_";

	/**
	 * Process-wide registry of maps by cache file name, created lazily by registerCache as a
	 * ConcurrentHashMap. It is null until the first registration and outlives any one service
	 * instance.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Name of the file whose save is in flight, or empty. Only a saver reply carrying this exact
	 * name is acted on.
	 */
	private String savingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the file whose load is in flight, or empty. loadFile drops a second request for the
	 * same name until a reply clears it.
	 */
	private String loadingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Empty until a file is switched to. Save and load actions fall back to it, and it is stamped
	 * on download and cancel intents so replies can be matched to the main file.
	 */
	private String currentFilename = "";
	private String nextFilename = ""; // File to load once the running save has finished
	/**
	 * Worked example: a change at 1000 and a save started at 1005 and confirmed gives lastSaveTime
	 * 1005, so nothing is unsaved; a change at 1010 during that save stays unsaved because 1010 >
	 * 1005.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * When the running save started. A confirmed save holds the changes made before it.
	 */
	private long savingStartTime;
	/**
	 * URIs this instance queued or saw start downloading, so download returns early on a repeat
	 * request. The set is dropped back to null whenever it empties.
	 */
	private Set<String> pendingUrls;
	/**
	 * Incremented once per started download and decremented by the downloader and updater replies.
	 * It is clamped at zero, and reaching zero triggers a save and removes the foreground
	 * notification.
	 */
	private int activeDownloads;
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Assigned in onCreate; every notify method and the status listener use it, so none of them
	 * work before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Given to each map the service adopts. A true result becomes a DELETED broadcast, and a false
	 * one becomes an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteCallback cacheDeleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override    public void onDelete(final String key, final String path, final boolean result) {
			if (result) {
				notifyDeleted(key, path);
			} else {
				notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * onCreate replaces this map if it is null or the shared EMPTY instance.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteCallback);
	/**
	 * Optional outside listener, called after the local broadcast when it is set.
	 */
	private StatusListener listener;
	/**
	 * Stamping lastChangeTime first is what lets hasUnsavedChanges see every status change. The
	 * broadcast carries the state's enum name and the item key.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override    public void onStatusChanged(final String key, final CacheItem.State status) {
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, key);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	public AudioCacheService() {
	}

	/**
	 * A null map removes the entry, and an empty or null name is ignored. For example,
	 * registerCache("a", null) removes "a", while registerCache("", m) does nothing.
	 */
	public static void registerCache(final String filename, final AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {cacheMaps = new ConcurrentHashMap<>();}
			if (cacheMaps != null) {
				if (cacheMap != null) {cacheMaps.put(filename, cacheMap);} else {cacheMaps.remove(filename);}
			}
		}
	}

	public static AudioCacheMap getCacheMap(final String filename) {
		// Returns null for an empty name, an empty registry or an unregistered name.
		return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
	}

	/**
	 * Writes the not-found flag with apply(), so it is stored asynchronously. Empty names are
	 * ignored.
	 */
	private static void markNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(OPTION_MARK_FILE_NOT_FOUND + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Each bind gets a new ServiceBinder that wraps this instance.
	 */
	@Override    public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override    public boolean onUnbind(final Intent intent) {
		// Returning true makes Android call onRebind instead of onBind on later binds once all
		// clients have unbound.
		return true;
	}

	/**
	 * Sets up the notification channel, makes sure a live map has the status listener, and
	 * registers one local receiver for each helper service. The null checks keep a receiver from
	 * being registered twice.
	 */
	@Override    public void onCreate() {
		super.onCreate();
		// Create the system hooks
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android O and later a notification must name an existing channel, so the
		// low-importance, silent channel is created before any download notification is built.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// EMPTY is a shared sentinel map, so it is swapped for a private map before listeners are
		// attached to it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(cacheDeleteCallback);
		}
		// Without this listener, status changes would neither be broadcast nor counted as unsaved.
		cacheMap.statusListener = statusListener;
		// Downloader receiver
		if (downloaderReceiver == null) {
			// Listens for the downloader's five broadcasts; FileDownloaderReceiver tells them
			// apart by action.
			final IntentFilter filter = new IntentFilter("com.obvozo.obvozo.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.obvozo.obvozo.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.obvozo.obvozo.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.obvozo.obvozo.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.obvozo.obvozo.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			// Register receiver
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		// Cache saver receiver
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.obvozo.obvozo.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.obvozo.obvozo.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.obvozo.obvozo.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			// Register receiver
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// No save is in flight when the receiver is first registered, so any stale name is
				// cleared.
				savingFilename = "";
			}
		}
		// Cache loader receiver
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.obvozo.obvozo.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.obvozo.obvozo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.obvozo.obvozo.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.obvozo.obvozo.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			// Register receiver
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Likewise, a fresh loader receiver starts with no load in flight.
				loadingFilename = "";
			}
		}
		// Updater receiver
		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.obvozo.obvozo.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.obvozo.obvozo.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.obvozo.obvozo.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			// Register receiver
			if (updaterReceiver != null) {localBroadcastManager.registerReceiver(updaterReceiver, filter);}
		}
	}

	/**
	 * Dispatches start intents by action and always returns START_NOT_STICKY, so Android does not
	 * restart the service with a null intent after killing it. For example, SAVE_CACHE with
	 * ONLY_IF_CHANGED set and no change since the last confirmed save does nothing.
	 */
	@Override    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		if (!action.equals(ACTION_START)) {
			if (action.equals(ACTION_SAVE_CACHE)) {
				// Save cache
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no file name in the intent, the current file is saved. If both are empty,
				// startSaving ignores the request.
				if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
				final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
				if (!onlyIfChanged || hasUnsavedChanges()) {
					saveCache(filename);
				}
			} else if (action.equals(ACTION_LOAD_CACHE)) {
				// Load cache
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The same fallback applies to loading, and loadFile ignores an empty name.
				if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
				loadFile(filename);
			} else if (!action.equals(ACTION_SET_ITEM)) {
				if (action.equals(ACTION_DOWNLOAD)) {
					final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
					final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					// The autoplay PendingIntent is passed on to the downloader and sent once the
					// download completes.
					final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					download(fromUri, overwrite, autoplay, autoplayIntent);
				} else if (action.equals(ACTION_DELETE)) {
					final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					deleteFile(fromUri);
				}
			}
		}
		return START_NOT_STICKY;
	}

	private boolean hasUnsavedChanges() {
		// lastSaveTime is set only when the saver confirms a save, to the time that save started.
		// A change in the same millisecond as that start counts as saved.
		return lastChangeTime > lastSaveTime;
	}

	@Override    public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override    public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Receivers are unregistered first, so replies arriving after this point are not handled by
	 * this instance.
	 */
	@Override    public void onDestroy() {
		// Downloader receiver
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing the saving name lets the final saveCurrentCache below start even if a save
			// of the same file was in flight.
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save runs in AudioCacheSaver, which is started as its own service and so is not tied
		// to this instance.
		saveCurrentCache();
		if (cacheMap != null) {
			// The map may stay in the static registry, and detaching the callbacks keeps it from
			// calling into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * The builder is built once and reused, so the start notification and later progress updates
	 * change the same notification under one id. setOnlyAlertOnce keeps updates from alerting
	 * again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// Set item's progress
	public final void setProgress(final String key, final int progress) {
		// Does nothing once the service has been destroyed and the map cleared; the same applies
		// to setStatus below.
		if (cacheMap != null) {cacheMap.setProgress(key, progress);}
	}

	// Set item status
	public final void setStatus(final String key, final CacheItem.State status) {
		if (cacheMap != null) {cacheMap.setStatus(key, status);}
	}

	// If the download is queued or active, it asks the downloader to cancel it
	public final void cancelDownload(final String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			final CacheItem.State status = cacheMap.getStatus(key);
			if (status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING) {
				// The status is not changed here. The downloader's CANCELLED broadcast later sets
				// it and updates the counters.
				final Intent cancelIntent = new Intent("com.obvozo.obvozo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(EXTRA_FROM_URI, key);
				cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				startService(cancelIntent);
			}
		}
	}

	final boolean isPending(final String key) {
		// Returns false for a null key or when nothing is pending.
		return pendingUrls != null && key != null && pendingUrls.contains(key);
	}

	private void addPending(final String key) {
		// Because it is a set, adding a URI twice leaves a single entry.
		if (pendingUrls == null) {pendingUrls = new ArraySet<>();}
		pendingUrls.add(key);
	}

	// Starts a download without overwriting and without autoplay
	public final boolean requestDownload(final String fromUri) {
		return download(fromUri, false, false, null);
	}

	// If the file is already in the cache, it just notifies about it. Otherwise it queues the download.
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {return true;}
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cacheMap.isCached(fromUri)) {// If already downloaded: Alert with a message
				final String toPath = cacheMap.getFilePath(fromUri);
				if (new File(toPath).exists()) {
					// The file is already downloaded
					cacheMap.setStatus(fromUri, CacheItem.State.READY);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					intent.putExtra(EXTRA_TO_PATH, toPath);
					localBroadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (CacheSettings.isEnabled()) {
				// Start downloading and show status
				cacheMap.setStatus(fromUri, CacheItem.State.QUEUED);
				// Creates the cache directory before the downloader writes to it.
				final String path = cacheMap.getCacheDir();
				new File(path).mkdirs();
				final String toPath = cacheMap.createFilePath(fromUri);
				// The path is stored on the item before the download starts, so getFilePath
				// already answers for a queued item.
				cacheMap.setFilePath(fromUri, toPath);
				final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
				downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
				downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null) {downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);}
				downloadIntent.putExtra(EXTRA_OVERWRITE, false);
				final ArrayList<String> blockTypes = new ArrayList<>();
				blockTypes.add("text/html");
				downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, blockTypes);
				final Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// The count goes up only for a download that is started. Only the downloader and
				// updater replies below bring it back down.
				activeDownloads++;
				// The service goes to the foreground before the downloader starts, using the same
				// notification id that progress updates later reuse.
				startForeground(R.id.audio_download_notification, notification);
				startService(downloadIntent);
				// Marking the URI pending makes repeat calls for it return true at the top without
				// starting a second download.
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true for any cached item, whether or not its file exists, and false with no map, an
	 * empty URI, caching disabled or an item that is not cached. Success for an existing file is
	 * reported only later, through the task's listener.
	 */
	public final boolean deleteFile(final String fromUri) {
		if (cacheMap != null) {
			if (fromUri != null && fromUri.length() > 0 && CacheSettings.isEnabled()) {
				if (cacheMap.isCached(fromUri)) {
					final String toPath = cacheMap.getFilePath(fromUri);
					if (toPath != null && toPath.length() > 0) {
						if (new File(toPath).exists()) {
							// The delete runs as a task. The item is unpinned and set to READY
							// only after the file is really removed, in this map, which may
							// outlive the service.
							final AudioCacheMap map = cacheMap;
							final FileDeleter task = new FileDeleter(new FileDeleter.DeleteResultListener() {
								@Override    public void onResult(boolean result) {
									if (result) {
										map.setPinned(fromUri, false);
										map.setStatus(fromUri, CacheItem.State.READY);
										notifyDeleted(fromUri, toPath);
									} else {
										notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
									}
								}
							});
							task.execute(toPath);
							return true;
						} else {
							cacheMap.setPinned(fromUri, false);
							cacheMap.setStatus(fromUri, CacheItem.State.READY);
							// The file is not there either...
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Once the map has been cleared, these getters return neutral defaults: an empty item, false
	 * or an empty path.
	 */
	public final CacheItem getCacheItem(final String key) {
		if (cacheMap != null) {return cacheMap.getItem(key);}
		return CacheItem.empty();
	}

	public final boolean isTracked(final String key) {
		if (cacheMap != null) {return cacheMap.isTracked(key);}
		return false;
	}

	public final boolean isCached(final String key) {
		if (cacheMap != null) {return cacheMap.isCached(key);}
		return false;
	}

	public final String getFilePath(final String key) {
		if (cacheMap != null) {return cacheMap.getFilePath(key);}
		return "";
	}

	// The path of a file stored in the cache dir, by the name the cache item holds
	public final String getCachedFilePath(final String fileName) {
		// With no map, the name is returned unchanged rather than resolved against a directory.
		if (cacheMap != null) {return new File(cacheMap.getCacheDir(), fileName).getPath();}
		return fileName;
	}

	// Set whether the item is pinned
	public final void setPinned(final String key, final boolean pinned) {
		if (cacheMap != null) {cacheMap.setPinned(key, pinned);}
	}

	/**
	 * filename must not be null. The loader is started with MERGE_AND_DELETE, and
	 * AudioCacheLoaderReceiver merges and deletes the file when LOADED comes back.
	 */
	public final void mergeAndLoad(final String filename) {
		if (filename.length() > 0) {
			boolean fileNotFound = false;
			if (filename.length() > 0) {
				// Skip files already known to be missing
				final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				if (prefs != null) {fileNotFound = prefs.getBoolean(OPTION_MARK_FILE_NOT_FOUND + filename, false);}
			}
			if (!fileNotFound && !filename.equals(currentFilename)) { // Merging a file onto itself doesn't make sense...
				final Intent mergeIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				mergeIntent.putExtra(EXTRA_FILENAME, filename);
				mergeIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(mergeIntent);
			}
		}
	}

	final void notifyDownloaded(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR broadcast with an empty file extra and no message, for failures that carry no
	 * text.
	 */
	final void notifyError() {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void notifyDeleted(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void notifyLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Callers pass either a cache file name or an item URI as filename; it ends up in EXTRA_FILE
	 * either way.
	 */
	final void notifyErrorMessage(final String filename, final String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The cancelled file name goes in EXTRA_FILENAME, unlike ERROR, which uses EXTRA_FILE.
	 */
	final void notifyCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * filename must not be null. Switching to the current file does nothing. With a current file
	 * open, its map is registered and saved before the switch. For example, going from "a" to "b"
	 * saves "a", then adopts the map registered for "b" or creates and loads one. With no current
	 * file, the existing items are carried into "b".
	 */
	public final void switchToFile(final String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) {return;}
				if (currentFilename != null && currentFilename.length() > 0) {
					registerCache(currentFilename, cacheMap);
					saveCache(currentFilename);
				} else {
					// No file open yet: switch and merge the current items into it
					switchCache(filename, true);
					return;
				}
			}
			switchCache(filename, false);
		}
	}

	/**
	 * Makes the map registered under filename current. If none is registered, a fresh map, or
	 * with load set the current one, is registered and a load is requested. With load set, the
	 * current items are merged into the registered map before it takes over.
	 */
	private void switchCache(final String filename, final boolean load) {
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			// With load set, the current map itself becomes the new file's map, so items tracked
			// before any file was chosen are kept. It is registered before the load is requested.
			if (!load || cacheMap == null) {cacheMap = new AudioCacheMap(cacheDeleteCallback);}
			cacheMap.statusListener = statusListener;
			registerCache(filename, cacheMap);
			loadFile(filename);
		} else {
			map.deleteCallback = cacheDeleteCallback;
			map.statusListener = statusListener;
			// Merging is skipped when the registered map is already the current one.
			if (load && cacheMap != null && map != cacheMap) {
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		// Set in both branches, after the map has been chosen.
		currentFilename = filename;
	}

	final void loadFile(final String filename) {
		// A repeated request for the file already loading is dropped. Loader replies for that file
		// clear loadingFilename.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			final Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra(EXTRA_FILENAME, filename);
			loadingFilename = filename;
			startService(loadIntent);
			if (filename.equals(nextFilename)) {nextFilename = "";} // The file is being loaded now
		}
	}

	private void saveCurrentCache() {
		// Does nothing when no change has come since the last confirmed save, and startSaving also
		// ignores an empty current file name.
		if (hasUnsavedChanges()) {
			startSaving(currentFilename, cacheMap);
		}
	}

	private void startSaving(final String filename, final AudioCacheMap map) {
		// A save for a file that is already saving is dropped. A different name replaces
		// savingFilename, after which only replies for the new name are handled.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
			final Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// The intent carries only the file name, so the map is put in the static registry
			// under that name first.
			registerCache(filename, map);
			saveIntent.putExtra(EXTRA_FILENAME, filename);
			savingFilename = filename;
			// Recorded before the save starts, so changes made during the save come later than the
			// time the saver's confirmation will store.
			savingStartTime = System.currentTimeMillis();
			// ContextCompat calls startForegroundService on Android O and later, and startService
			// before that.
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	private void saveCache(final String filename) {
		startSaving(filename, cacheMap);
	}

	/**
	 * A reply is handled when it names the current file, or when the current map still tracks its
	 * URI. Each branch tests its own action, so only the one that matches runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override        public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			final boolean mainFile = filename != null && filename.equals(currentFilename);
			if ("com.obvozo.obvozo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (mainFile || cacheMap.isTracked(fromUri)) {
						// Signalize that the download of the file with the given URI has started
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADING);
						// Covers downloads that another instance or file started, so their later
						// replies still update the counters.
						addPending(fromUri);
						// Broadcast
						final Intent notifyIntent = new Intent();
						notifyIntent.setAction(BROADCAST_DOWNLOADING);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notifyIntent.putExtra(EXTRA_FROM_URI, fromUri);
						notifyIntent.putExtra(EXTRA_TO_PATH, toPath);
						localBroadcastManager.sendBroadcast(notifyIntent);
					}
				}
			}
			// Example: with two downloads started, the count is 2. The first DOWNLOADED brings it
			// to 1 and the notification stays. The second brings it to 0, which saves the cache
			// and removes the notification.
			if ("com.obvozo.obvozo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (mainFile || cacheMap.isTracked(fromUri)) {
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setPinned(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADED);
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (final PendingIntent.CanceledException ignore) {
								}
							}
						}
						// Computed before the URI is removed below, because isPending would then
						// return false.
						final boolean wasPending = mainFile || isPending(fromUri);
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {pendingUrls = null;}
						}
						notifyDownloaded(fromUri, toPath);
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// Runs whether or not the URI was handled above, whenever the reply names
					// another file.
					if (!mainFile) {
						// The download belongs to another cache file: let the updater store it there
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
							final Intent updateIntent = new Intent("com.obvozo.obvozo.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All of the downloader's extras are copied, including the autoplay
							// ones, and the file name, key and path are then set explicitly.
							if (intent != null) {updateIntent.putExtras(intent.getExtras());}
							updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
							updateIntent.putExtra("com.obvozo.obvozo.extra.KEY", fromUri);
							updateIntent.putExtra("com.obvozo.obvozo.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}

			}
			// Example: a path of /x/y/song.mp3 shows song.mp3 as the notification text. A path
			// with neither separator is shown whole.
			if ("com.obvozo.obvozo.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (mainFile || cacheMap.isTracked(fromUri)) {
						final long progressBytes = intent.getLongExtra("com.obvozo.obvozo.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra("com.obvozo.obvozo.extra.TOTAL_BYTES", 0);
						final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						String fileName = "";
						if (filePath != null) {
							int signPos = filePath.lastIndexOf('/');
							if (signPos < 0) {signPos = filePath.lastIndexOf('\\');}
							if (signPos >= 0) {fileName = filePath.substring(signPos + 1);} else {fileName = filePath;}
						}
						final Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			// The status change reaches clients through the status listener; no separate CANCELLED
			// broadcast is sent for downloads.
			if ("com.obvozo.obvozo.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (mainFile || cacheMap.isTracked(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.State.CANCELLED);
						// The counters are updated only for downloads this instance counts as its
						// own, or for the main file.
						if (mainFile || isPending(fromUri)) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty()) {pendingUrls = null;}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.obvozo.obvozo.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (mainFile || cacheMap.isTracked(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.State.ERROR);
						// A reply without a message text falls back to the plain ERROR broadcast.
						final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (errorMessage != null && errorMessage.length() > 0) {
							notifyErrorMessage(fromUri, errorMessage);
						} else {
							notifyError();
						}
						if (mainFile || isPending(fromUri)) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty()) {pendingUrls = null;}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Acts only on replies for the file in savingFilename. Each of the three outcomes clears it
	 * and then loads nextFilename if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override        public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.obvozo.obvozo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only a confirmed save moves lastSaveTime forward. After CANCELLED or ERROR the
				// changes remain unsaved, so the next saveCurrentCache tries again.
				if (filename != null && filename.equals(savingFilename)) {
					// Remember when the cache was last saved: a change made while the save ran, whose
					// own save was dropped as this file was saving, is still unsaved.
					lastSaveTime = savingStartTime;
					// Notify
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					if (nextFilename != null && nextFilename.length() > 0) {
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			}
			if ("com.obvozo.obvozo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					notifyCancelled(filename);
					savingFilename = "";
					if (nextFilename != null && nextFilename.length() > 0) {
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			}
			if ("com.obvozo.obvozo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					notifyError();
					savingFilename = "";
					if (nextFilename != null && nextFilename.length() > 0) {
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies for both plain loads and merge-and-delete loads, which are told apart by the
	 * MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override        public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.obvozo.obvozo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if (mergeAndDelete) {
						// Merge the loaded cache into the current one and delete its file
						if (filename.length() > 0 && !filename.equals(currentFilename)) {
							// The merge goes ahead only if a map is registered under the loaded
							// file's name; otherwise the reply is dropped.
							final AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								// Merge items
								map.deleteCallback = cacheDeleteCallback;
								map.statusListener = statusListener;
								if (map != cacheMap && cacheMap != null) {
									// Not merge onto itself!
									map.merge(cacheMap);
								}
								// The loaded map, now holding the current items as well, becomes
								// current and is registered under the current file's name.
								// registerCache ignores this when no file is open.
								cacheMap = map;
								registerCache(currentFilename, cacheMap);
								// Delete the merged file
								final File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									final FileDeleter task = new FileDeleter(
											new FileDeleter.DeleteResultListener() {
												@Override                                                public void onResult(boolean result) {
													// Nothing to report
												}
											}
									);
									task.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
							} else {
								return;
							}
						} else {
							return;
						}
						// Alert user
						lastChangeTime = System.currentTimeMillis();
						notifyLoaded(filename);
					} else {
						// A plain load is applied only if it names the current file; replies for
						// any other file are ignored here.
						if (filename.equals(currentFilename)) {
							// If it is the one to load...
							switchCache(filename, true);
							if (filename.equals(nextFilename)) {nextFilename = "";} // The file is loaded...
							lastChangeTime = System.currentTimeMillis();
							notifyLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}
			if ("com.obvozo.obvozo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the load in flight is reported as cancelled.
				if (filename != null && filename.equals(loadingFilename)) {
					notifyCancelled(filename);
					loadingFilename = "";
				}
			}
			// The file doesn't exist: remember it for merges, report it for regular loads
			if ("com.obvozo.obvozo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete) {
					// Remember that this file does not exist
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					// Report the failed load
					notifyError();
					loadingFilename = "";
				}
			}
			if ("com.obvozo.obvozo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
					// Report the failed load
					notifyError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles the updater's replies for downloads that belonged to another cache file, which
	 * FileDownloaderReceiver forwarded.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override        public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.obvozo.obvozo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// A download for another cache file has been stored
				final String key = intent.getStringExtra("com.obvozo.obvozo.extra.KEY");
				if (key != null && key.length() > 0) {
					final String toPath = intent.getStringExtra("com.obvozo.obvozo.extra.PATH");
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (final PendingIntent.CanceledException ignore) {
							}
						}
					}
					// If the URI is still pending here, the counters drop as they do for a
					// downloader reply. Otherwise only the DOWNLOADED broadcast is sent.
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {pendingUrls = null;}
						}
						notifyDownloaded(key, toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						notifyDownloaded(key, toPath);
					}
				}
			}
			// Cancelled and failed updates change only the counters for URIs still pending, and
			// send no broadcast of their own.
			if ("com.obvozo.obvozo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.obvozo.obvozo.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {pendingUrls = null;}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
			if ("com.obvozo.obvozo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.obvozo.obvozo.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {pendingUrls = null;}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}
}
