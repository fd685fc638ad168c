/*
 * Specialises AudioService for soundboard playback. onStartCommand routes each intent's action
 * string to the base class operations. Audio focus is a transient, may-duck request built once and
 * reused. A receiver registered in onCreate and removed in onDestroy turns a noisy-audio broadcast
 * into a pause command. The track and playback callbacks are empty, so the base class gets no
 * extra behaviour on those events.
 */
package com.obvozo.obvozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * ACTION_AUDIO_BECOMING_NOISY is broadcast when output is about to switch to the speaker, for
	 * example when headphones are unplugged. The pause intent is passed straight into
	 * onStartCommand, so it runs in this instance on the receiver's thread instead of going
	 * through startService.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Intent pause = new Intent("com.obvozo.obvozo.soundboard.action.PAUSE", null, context, AudioService.class);
				pause.putExtra("com.obvozo.obvozo.extra.IGNORE_PAUSE_IF_STOPPED", true);
				
				// The action equals getPauseAction(), so onStartCommand dispatches this to
				// pause(true).
				onStartCommand(pause, 0, 0);
			}
		}
	};
	
	protected AudioFocusRequest focusRequest = null;
	
	@Override
	final void play(Intent intent) {
		// If a sound is already playing and the controller can seek, rewinding to 0 first means a
		// repeated play restarts the sound from the beginning.
		if (state == State.Playing && controller != null && controller.supports(PlaybackController.Command.SEEK_TO)) {
			controller.seekTo(0);
		}
		
		super.play(intent);
	}
	
	@Override
	final int getMode() {
		return 1;
	}
	
	@Override
	final int getAltMode() {
		return 2;
	}
	
	@Override
	public final String getPlayAction() {
		return "com.obvozo.obvozo.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction() {
		return "com.obvozo.obvozo.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction() {
		return "com.obvozo.obvozo.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction() {
		return "com.obvozo.obvozo.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction() {
		return "com.obvozo.obvozo.soundboard.action.REWIND";
	}
	
	@Override
	protected final void onTrackInfo(String artist, long duration) { }
	
	@Override
	protected final void onSourceChanged(String url) { }
	
	@Override
	protected final void onPlaybackStarted() { }
	
	@Override
	protected final void onPlaybackPaused() { }
	
	@Override
	protected final void onPlaybackStopped() { }
	
	@Override
	protected final void onPlaybackCompleted() { }
	
	@Override
	final AudioFocusRequest buildFocusRequest() {
		// The request is built once and cached. requestFocus and abandonFocus then both pass the
		// same object, which matters because on API 26+ focus is abandoned using the request it
		// was granted with.
		if (focusRequest == null) {
			// With setWillPauseWhenDucked(true), the system calls focusHelper on a duck instead of
			// lowering the volume itself. setAcceptsDelayedFocusGain(true) lets the grant arrive
			// later through that listener.
			focusRequest =
				new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusHelper)
					.build();
		}
		
		return focusRequest;
	}
	
	/**
	 * Requests audio focus.  Will set the focus status to focused if focus is granted.
	 */
	@SuppressWarnings("deprecation")
	@Override
	final void requestFocus() {
		// AudioFocusRequest exists only from API 26. Older devices take the deprecated stream-less
		// call, which is why the warning is suppressed. The status becomes Focused only when the
		// helper reports a grant, and a call made while already focused does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusStatus != FocusStatus.Focused && focusHelper != null && focusHelper.requestFocus(buildFocusRequest()))
				focusStatus = FocusStatus.Focused;
		} else {
			if (focusStatus != FocusStatus.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
				focusStatus = FocusStatus.Focused;
		}
	}
	
	/**
	 * Abandons audio focus.  Will set the focus status accordingly.
	 * The focus status is determined by if the call succeeds, so you don't need to additionally
	 * check for success.
	 */
	@SuppressWarnings("deprecation")
	@Override
	final void abandonFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Abandons only when currently Focused, and passes the cached request so it matches
			// the one used to gain focus.
			if (focusStatus == FocusStatus.Focused && focusHelper != null && focusHelper.abandonFocus(buildFocusRequest()))
				focusStatus = FocusStatus.NoFocus;
		} else {
			if (focusStatus == FocusStatus.Focused && focusHelper != null && focusHelper.abandonFocus())
				focusStatus = FocusStatus.NoFocus;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a binder that wraps this instance, so they can call the service
		// directly.
		return new ServiceBinder<SoundboardService>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Failures are swallowed so the service still starts. unregisterReceiver throws if the
		// receiver was never registered, so onDestroy guards its call the same way.
		try {
			IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			// The receiver is registered on the application context, so onDestroy must unregister
			// it through that same context.
			getApplicationContext().registerReceiver(noisyReceiver, filter);
		} catch (Exception e) { /* Intentionally Empty */ }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception e) { /* Intentionally Empty */ }
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state is set to Playing and the notification is updated (now-playing text, then the
		// playing label in brackets) before the player actually starts.
		setState(State.Playing);
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Comparisons are made against the constants, so a null action matches no branch and
			// is ignored, as is a null intent or an unknown action.
			if (getPlayAction().equals(action))
				play(intent);
			else if (getPauseAction().equals(action))
				pause(true);
			else if (getSkipAction().equals(action))
				skip();
			else if (getStopAction().equals(action))
				stop();
			else if (getRewindAction().equals(action))
				rewind();
			else if ("com.obvozo.obvozo.soundboard.action.URL".equals(action))
				playUrl(intent);
			else if ("com.obvozo.obvozo.soundboard.action.PAUSE_IF_PLAYING".equals(action))
				pauseIfPlaying();
			else if ("com.obvozo.obvozo.soundboard.action.PLAY_IF_PAUSED".equals(action))
				playIfPaused(intent);
		}
		
		// START_NOT_STICKY: if the system kills the service, it is not recreated unless new
		// intents are pending.
		return START_NOT_STICKY;
	}
}
