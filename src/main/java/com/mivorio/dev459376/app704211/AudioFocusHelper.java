/*
 * Passes audio focus between the system AudioManager and AudioService. requestFocus and
 * abandonFocus use the stream-based calls with this object as the listener, and onAudioFocusChange
 * maps each change onto onGainedFocus or onLostFocus. The same instance must be used for both
 * calls so that abandonFocus releases the request it made.
 */
package com.mivorio.dev459376.app704211;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for AudioService, and tells the service when focus comes
 * back or is lost (and whether it may keep playing at a lower volume).
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private final AudioManager audioManager;
	private final AudioService service;

	public AudioFocusHelper(Context context, AudioService service) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.service = service;
	}

	/** True when focus for the given AudioManager.STREAM_* was granted. */
	@SuppressWarnings("deprecation")
	public boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	public boolean abandonFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			service.onGainedFocus();
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			service.onLostFocus(true);
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			// Permanent and transient losses are treated alike, so both pause playback; any other
			// change code is ignored.
			service.onLostFocus(false);
		}
	}
}
