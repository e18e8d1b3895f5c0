/*
 * Wraps one MediaPlayer and tracks a prepared flag that MediaPlayer itself does not expose. The
 * flag is set by the wrapped prepared callback and cleared by an error, stop, reset or release.
 * isPrepared and isCommandAvailable read it so that AudioService only seeks or reads times from a
 * prepared player. setListeners must be called before prepareAsync, or the flag never becomes
 * true.
 */
package com.mivorio.dev459376.app704211;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A MediaPlayer that knows whether it has been prepared, so callers only send the commands the
 * player's state allows. One instance plays one source; AudioService makes a new one per track.
 */
public class AudioPlayer {

	/** Commands that are valid only in some player states. */
	public enum PlayerCommand {
		SEEK_TO
	}

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private boolean prepared;

	/**
	 * The prepared listener is called after the player has marked itself prepared. The error
	 * listener's return value decides, as in MediaPlayer, whether the completion listener runs.
	 */
	public void setListeners(final MediaPlayer.OnPreparedListener preparedListener,
							 MediaPlayer.OnCompletionListener completionListener,
							 final MediaPlayer.OnErrorListener errorListener) {
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Marked before the caller's listener runs, so code inside it, such as
				// AudioService starting playback, sees isPrepared true.
				prepared = true;
				preparedListener.onPrepared(mp);
			}
		});
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Cleared before the caller's handler runs, since a MediaPlayer in its error state
				// cannot play until it is reset.
				prepared = false;
				return errorListener.onError(mp, what, extra);
			}
		});
	}

	@SuppressWarnings("deprecation")
	public void setAudioStreamType(int streamType) {
		mediaPlayer.setAudioStreamType(streamType);
	}

	/** A file path or a network url. */
	public void setDataSource(String path) throws IOException {
		mediaPlayer.setDataSource(path);
	}

	/** A part of an open file, as an asset's AssetFileDescriptor gives it. */
	public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
		mediaPlayer.setDataSource(fd, offset, length);
	}

	public void prepareAsync() {
		mediaPlayer.prepareAsync();
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isCommandAvailable(PlayerCommand command) {
		switch (command) {
		case SEEK_TO:
			// Seeking needs a prepared player; any other command falls to default and reports
			// unavailable.
			return prepared;
		default:
			return false;
		}
	}

	public void start() {
		mediaPlayer.start();
	}

	public void pause() {
		mediaPlayer.pause();
	}

	public void seekTo(int ms) {
		mediaPlayer.seekTo(ms);
	}

	public void setVolume(float volume) {
		mediaPlayer.setVolume(volume, volume);
	}

	/** Milliseconds; meaningful once prepared. */
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	/** Milliseconds (-1 when the source has none, like a live stream); meaningful once prepared. */
	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	/** Stops playback; the player must be prepared again before it can play. */
	public void stop() {
		// A stopped MediaPlayer must be prepared again before start or seekTo, so the flag is
		// cleared.
		prepared = false;
		mediaPlayer.stop();
	}

	/** Back to the idle state: the source is forgotten. */
	public void reset() {
		prepared = false;
		mediaPlayer.reset();
	}

	/** Frees the player; this instance cannot be used afterwards. */
	public void release() {
		prepared = false;
		mediaPlayer.release();
	}
}
