package com.obvozo.obvozo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of a {@link Playlist} with the platform MediaPlayer: an asset from the
 * playlist's asset folder, a remote track from its downloaded file when the cache holds one, else
 * from its URL, and a live stream from its URL. The screens bind it and send it intents; it
 * answers with local broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED and ERROR, all under {@code com.obvozo.obvozo.broadcast.}) and keeps an ongoing
 * notification while a track is preparing, playing or paused.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, PlaybackController {
	public enum State { Preparing, Stopped, Playing, Paused }

	enum FocusStatus { NoFocus, Focused }

	private static final String EXTRA_PREFIX = "com.obvozo.obvozo.extra.";
	private static final String BROADCAST_PREFIX = "com.obvozo.obvozo.broadcast.";
	private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * A track played from the network is prepared again this many times after an error.
	 */
	private static final int MAX_RETRIES = 3;

	/**
	 * The created services, which onPlaylistLoaded and onPlaylistExpanded tell of a list. Used on
	 * the main thread only.
	 */
	private static final List<AudioService> services = new ArrayList<AudioService>();

	State state = State.Stopped;
	/**
	 * This service while its player is prepared, else null.
	 */
	PlaybackController controller;
	AudioFocusHelper focusHelper;
	FocusStatus focusStatus = FocusStatus.NoFocus;
	/**
	 * Whether a pause for a transient focus loss ends when the focus comes back.
	 */
	boolean autoResume;
	/**
	 * Errors of the current network track so far; callers reset it before they play.
	 */
	public int retryCount;

	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	/**
	 * A PLAY for a list this service does not hold: its id, track index and title. The id is null
	 * when no PLAY waits.
	 */
	private String waitingPlaylistId;
	private int waitingIndex;
	private String waitingTitle;

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			onPlaybackCompleted();
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (streaming && retryCount < MAX_RETRIES) {
				retryCount++;
				prepare(currentItem);
			} else {
				fail();
			}
			// Handled, so no completion follows.
			return true;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		focusHelper = new AudioFocusHelper(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}

		services.add(this);
	}

	@Override
	public void onDestroy() {
		services.remove(this);
		releasePlayer();
		abandonFocus();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent == null ? null : intent.getAction();

		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause(true);
		} else if (getSkipAction().equals(action)) {
			skip();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getRewindAction().equals(action)) {
			rewind();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				playlist.previous();
				playCurrentItem();
			}
		}
		// START, a null intent and other actions only keep the service running.

		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return "com.obvozo.obvozo.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.obvozo.obvozo.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.obvozo.obvozo.audio.action.STOP";
	}

	/**
	 * Plays the next track.
	 */
	public String getSkipAction() {
		return "com.obvozo.obvozo.audio.action.SKIP";
	}

	/**
	 * Seeks the current track to its start.
	 */
	public String getRewindAction() {
		return "com.obvozo.obvozo.audio.action.REWIND";
	}

	public String getPreviousAction() {
		return "com.obvozo.obvozo.audio.action.PREVIOUS";
	}

	/**
	 * Plays the track at the TRACK_INDEX extra (by default, or when it is -1 as the Play button
	 * sends for a list with no current track, the current one, else the first). If PLAYLIST_ID names
	 * a list this service does not hold, the track waits for that list: TITLE is shown meanwhile,
	 * and the PLAYLIST_LOAD_INTENT is sent so that its manager loads it.
	 */
	void play(Intent intent) {
		final String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		final int requested = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		final int index = requested >= 0 ? requested
				: playlist != null && playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;

		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			waitingPlaylistId = id;
			waitingIndex = index;
			waitingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
			sendNowPlayingText();

			final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// The list may still come through setPlaylist.
				}
			}
			return;
		}

		waitingPlaylistId = null;
		playIndex(index);
	}

	private void playIndex(int index) {
		final AudioItem item = playlist == null ? null : playlist.getItem(index);

		if (item == null) {
			return;
		}

		playlist.setCurrentIndex(index);

		if (item.isSame(currentItem) && state != State.Stopped) {
			// The current track goes on: a pause, or an end that nothing moved on from, plays on.
			if (state == State.Paused || (controller != null && !player.isPlaying())) {
				resume();
			}
			return;
		}

		prepare(item);
	}

	private void playCurrentItem() {
		final AudioItem item = playlist.getCurrentItem();

		if (item != null) {
			prepare(item);
		}
	}

	/**
	 * Opens the item in a new player and prepares it; onPrepared starts it.
	 */
	private void prepare(AudioItem item) {
		final boolean changed = item != currentItem;
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioAttributes(getAudioAttributes());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);

		try {
			if (item.isAsset()) {
				final String folder = playlist == null ? null : playlist.folder;
				final AssetFileDescriptor fd = getAssets().openFd(
						folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				streaming = false;
			} else {
				final String cachedFile = getCachedFile(item);
				streaming = cachedFile == null;
				player.setDataSource(streaming ? item.uri : cachedFile);
			}
		} catch (IOException e) {
			fail();
			return;
		}

		setState(State.Preparing);
		updateNotification(getNowPlayingText());
		player.prepareAsync();

		if (changed) {
			onSourceChanged(item.uri);
		}
	}

	/**
	 * The downloaded file of a remote track, when the shared cache index holds one that exists;
	 * else null.
	 */
	private static String getCachedFile(AudioItem item) {
		final AudioCacheMap cacheMap = item.isDownloadable() ? AudioCacheService.getCacheMap("audio_cache.dat") : null;
		final String path = cacheMap != null && cacheMap.isCached(item.uri) ? cacheMap.getFilePath(item.uri) : null;
		return path != null && new File(path).exists() ? path : null;
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		controller = null;
	}

	/**
	 * Stops, then tells the screens that the track could not be played.
	 */
	private void fail() {
		final String title = getNowPlayingText();
		stop();
		final Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * A track paused while it was preparing starts once prepared.
	 */
	private void resume() {
		if (controller == null) {
			setState(State.Preparing);
		} else {
			setState(State.Playing);
			startPlayer();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (state == State.Paused) {
			// Paused while preparing: it starts when it is played again.
			controller = this;
			return;
		}

		setState(State.Playing);
		onTrackInfo(currentItem.artist, mp.getDuration());
		updateNotification(getNowPlayingText());
		startPlayer();
	}

	void startPlayer() {
		controller = this;
		requestFocus();
		player.start();
		onPlaybackStarted();
	}

	/**
	 * Pauses a playing or preparing track. A stopped service stays as it is, which is what every
	 * caller asks for with ignoreIfStopped.
	 */
	void pause(boolean ignoreIfStopped) {
		if (state == State.Playing) {
			player.pause();
		}

		if (state == State.Playing || state == State.Preparing) {
			setState(State.Paused);
			onPlaybackPaused();
		}
	}

	/**
	 * Plays the next track in play order, from the last to the first.
	 */
	void skip() {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			playCurrentItem();
		}
	}

	void stop() {
		releasePlayer();
		currentItem = null;
		abandonFocus();
		stopForeground(true);
		setState(State.Stopped);
		onPlaybackStopped();
	}

	void rewind() {
		seekTo(0);
	}

	/**
	 * Plays the intent's data URL as a one-off remote track that is not in the playlist.
	 */
	void playUrl(Intent intent) {
		final AudioItem item = new AudioItem();
		item.uri = intent.getDataString();
		item.type = AudioItem.TrackType.REMOTE;
		prepare(item);
	}

	void pauseIfPlaying() {
		if (state == State.Playing) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (state == State.Paused) {
			resume();
		}
	}

	int getMode() {
		return 0;
	}

	int getAltMode() {
		return 1;
	}

	/**
	 * Sets the state, also on the playlist, and broadcasts it with the player type.
	 */
	void setState(State s) {
		state = s;

		if (playlist != null) {
			playlist.playerState = s;
		}

		final Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", s.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", isStreaming() ? getAltMode() : getMode());
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Shows the ongoing notification, which opens the playlist's screen, and keeps the service in
	 * the foreground. stop() removes it.
	 */
	void updateNotification(String text) {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(text)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setShowWhen(false);

		if (playlist != null && playlist.id != null) {
			final Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
		}

		startForeground(NOTIFICATION_ID, builder.build());
	}

	/**
	 * The prepared track's details are known. The now-playing text is the item's, so it is sent
	 * again.
	 */
	protected void onTrackInfo(String artist, long duration) {
		sendNowPlayingText();
	}

	protected void onSourceChanged(String url) {
		broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
		sendNowPlayingText();
	}

	protected void onPlaybackStarted() {
		updateNotification(getNowPlayingText());
	}

	protected void onPlaybackPaused() {
		updateNotification(getNowPlayingText());
	}

	/**
	 * stop() has released the player and removed the notification.
	 */
	protected void onPlaybackStopped() {
	}

	/**
	 * The track ended: ONE_TRACK plays it again, otherwise the next track in play order follows, or
	 * the service stops at the end of the list.
	 */
	protected void onPlaybackCompleted() {
		if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
			// From the completed state, start plays from the beginning.
			player.start();
		} else if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			playCurrentItem();
		} else {
			stop();
		}
	}

	AudioFocusRequest buildFocusRequest() {
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(focusHelper)
				.build();
	}

	/**
	 * Requests audio focus, unless it is held already.
	 */
	@SuppressWarnings("deprecation")
	void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusStatus != FocusStatus.Focused && focusHelper != null && focusHelper.requestFocus(buildFocusRequest()))
				focusStatus = FocusStatus.Focused;
		} else {
			if (focusStatus != FocusStatus.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
				focusStatus = FocusStatus.Focused;
		}
	}

	@SuppressWarnings("deprecation")
	void abandonFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusStatus == FocusStatus.Focused && focusHelper != null && focusHelper.abandonFocus(buildFocusRequest()))
				focusStatus = FocusStatus.NoFocus;
		} else {
			if (focusStatus == FocusStatus.Focused && focusHelper != null && focusHelper.abandonFocus())
				focusStatus = FocusStatus.NoFocus;
		}
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	public State getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The player goes on with its track. A PLAY waiting for this list is played now.
	 */
	public void setPlaylist(Playlist p) {
		playlist = p;

		if (p != null && p.id != null && p.id.equals(waitingPlaylistId)) {
			waitingPlaylistId = null;
			playIndex(waitingIndex);
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * @return milliseconds into the track, or -1 when no track is prepared
	 */
	public int getCurrentPosition() {
		return controller != null ? player.getCurrentPosition() : -1;
	}

	/**
	 * @return the track's length in milliseconds, or -1 when it is unknown
	 */
	public int getDuration() {
		return controller != null ? player.getDuration() : -1;
	}

	/**
	 * The current item's title, or its uri without one; while a PLAY waits for its list, that
	 * PLAY's TITLE; "" with no track.
	 */
	public String getNowPlayingText() {
		if (waitingPlaylistId != null) {
			return waitingTitle == null ? "" : waitingTitle;
		}

		if (currentItem == null) {
			return "";
		}

		return currentItem.title == null || currentItem.title.isEmpty() ? currentItem.uri : currentItem.title;
	}

	/**
	 * True while a player is prepared, playing or paused.
	 */
	public boolean hasTrack() {
		return controller != null;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * True when the track is played from the network rather than from a local file.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	@Override
	public boolean supports(PlaybackController.Command c) {
		return c == Command.SEEK_TO && controller != null && !currentItem.type.isLiveStream();
	}

	@Override
	public void seekTo(int ms) {
		if (supports(Command.SEEK_TO)) {
			player.seekTo(ms);
			final Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
			broadcaster.sendBroadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	/**
	 * Called by a playlist manager on its worker thread. A service whose PLAY waits for this list
	 * takes it and plays the waiting track.
	 */
	public static void onPlaylistLoaded(final Playlist p) {
		if (p == null) {
			return;
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (AudioService service : services) {
					if (p.id != null && p.id.equals(service.waitingPlaylistId)) {
						service.setPlaylist(p);
					}
				}
			}
		});
	}

	/**
	 * Called by a playlist manager on its worker thread with the list it has just expanded. A
	 * service whose PLAY waits for this list takes it, as after a load; one that holds an earlier
	 * build of it takes it too, with the track it plays kept current.
	 */
	public static void onPlaylistExpanded(final Playlist p) {
		onPlaylistLoaded(p);

		if (p == null) {
			return;
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (AudioService service : services) {
					if (service.playlist != null && service.playlist != p && service.playlist.isSamePlaylist(p)) {
						if (service.currentItem != null) {
							p.setCurrentIndex(p.indexOfUri(service.currentItem.uri));
						}
						p.playerState = service.state;
						service.playlist = p;
					}
				}
			}
		});
	}

	private Intent broadcast(String name) {
		final Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void sendNowPlayingText() {
		final Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcaster.sendBroadcast(intent);
	}
}
