package com.obvozo.obvozo;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an {@link AudioService}, and pauses it when another app
 * takes the focus. A pause for a transient loss is resumed when the focus comes back, if the
 * service allows it (setAutoResume).
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioService service;
	private final AudioManager audioManager;
	/**
	 * Set when a transient loss paused the service.
	 */
	private boolean pausedByTransientLoss;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * @return true only if the focus was granted; a delayed grant gives false
	 */
	boolean requestFocus(AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	boolean requestFocus(int focusGain) {
		return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	boolean abandonFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				service.focusStatus = AudioService.FocusStatus.Focused;
				if (pausedByTransientLoss && service.autoResume) {
					service.playIfPaused(null);
				}
				pausedByTransientLoss = false;
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				service.focusStatus = AudioService.FocusStatus.NoFocus;
				pausedByTransientLoss = false;
				service.pause(true);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Only a pause made here is resumed later; one the user made stays.
				if (service.isPlaying()) {
					pausedByTransientLoss = true;
					service.pause(true);
				}
				break;
		}
	}
}
