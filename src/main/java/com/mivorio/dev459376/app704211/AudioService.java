/*
 * Owns one AudioPlayer at a time and drives it through Stopped, Preparing, Playing and Paused. A
 * PLAY intent picks a playlist index; playTrack releases the old player, builds a new one, chooses
 * a source and calls prepareAsync. onPrepared then switches to Playing and posts the notification,
 * and startPlayer applies the pending seek and the volume. Pauses, stops, completions, errors and
 * focus changes all go through setPlaybackState, which mirrors the state into the playlist and
 * broadcasts it. A bound AudioCacheService supplies complete downloaded files in place of network
 * sources.
 */
package com.mivorio.dev459376.app704211;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a Playlist. Activities bind it (LocalBinder) to hand it their playlist and
 * read its state, and start it with the action intents below to play, pause, stop and move
 * through the list. Every change is broadcast ("...broadcast.*", category DEFAULT, this package
 * only) so the screens can follow.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from playTrack's prepareAsync until onPrepared or an error; only Stopped
	 * counts as inactive for skip and rewind.
	 */
	public enum PlaybackState {
		Playing, Paused, Stopped, Preparing
	}

	/**
	 * NoFocusCanDuck keeps playing at DUCK_VOLUME; NoFocus comes with a pause, or follows a stop.
	 */
	public enum FocusState {
		Focused, NoFocusCanDuck, NoFocus
	}

	private static final String PREFIX = "com.mivorio.dev459376.app704211.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
	static final String EXTRA_FILE = PREFIX + "extra.FILE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * positionUpdater reposts itself at this interval while Playing.
	 */
	private static final long POSITION_INTERVAL_MS = 1000L;
	/**
	 * A volume factor of 0.2 is applied to both channels while ducking, against 1.0 otherwise.
	 */
	private static final float DUCK_VOLUME = 0.2f;

	/** Who asked for the playback (2 = the podcast screens); sent as PLAYER_TYPE. */
	public int playerType;
	/** Index in the playlist of the item loaded or last played; -1 none. */
	public int currentTrackIndex = -1;
	PlaybackState playbackState = PlaybackState.Stopped;
	FocusState focusState = FocusState.NoFocus;
	AudioFocusHelper focusHelper;
	AudioPlayer player;

	private Playlist playlist;
	/** The item loaded or last played (kept after a stop, so the screens can still match it). */
	private AudioItem currentItem;
	private boolean autoPlay;
	/**
	 * Both are cleared by releasePlayer and set by playTrack only for the source it picked, so at
	 * most one is true; asset and local sources leave both false.
	 */
	private boolean streamSource;
	private boolean cacheSource;
	/** Where to start once the player is prepared (ms). */
	private int pendingSeek;
	/** Set when a loss of audio focus paused the playback, so regaining focus resumes it. */
	private boolean pausedForFocusLoss;
	private String notificationText;

	private boolean cacheEnabled;
	private boolean cacheBound;
	/**
	 * Set when the binding to AudioCacheService connects, and cleared on disconnect or unbinding;
	 * while null, tracks play from their own sources.
	 */
	private CacheStore cache;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Broadcasts the position every second while playing. */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// This check ends the loop: once the state leaves Playing the runnable does not
			// repost, and pause, stop and completion also remove it.
			if (playbackState == PlaybackState.Playing) {
				broadcastPosition(getPosition());
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast requires the cache service to return a LocalBinder referring to an
			// AudioCacheService; any other binder throws ClassCastException.
			cache = (AudioCacheService) ((LocalBinder<?>) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	// Service lifecycle

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new AudioFocusHelper(this, this);
		playerType = getFallbackType();
		// The screens keep the cache on (Podcast27557.isCacheEnabled), so it is bound from the start
		// and a downloaded track plays from its file.
		setCacheEnabled(true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder pointing at this service, so bound activities call
		// the public methods below on this instance.
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// START only brings the service up (it is also the bind intent).
			if (ACTION_PLAY.equals(action)) {
				playFromIntent(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause(true);
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREVIOUS.equals(action)) {
				rewind();
			} else if (ACTION_NEXT.equals(action)) {
				skip();
			}
		}
		// If the process is killed, the service is not recreated until something starts or binds
		// it again.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The updater goes first so no position broadcast runs against a released player; the
		// cache binding is dropped last through setCacheEnabled(false).
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		if (focusHelper != null)
			focusHelper.abandonFocus();
		focusState = FocusState.NoFocus;
		cancelNotification();
		setCacheEnabled(false);
		super.onDestroy();
	}

	// Public API used by the activities

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	/**
	 * Replaces the list. currentTrackIndex follows the loaded item into the new list (-1 when the
	 * list does not hold it).
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist == null || currentItem == null) {
			currentTrackIndex = -1;
		} else if (!currentItem.isSameItem(playlist.getItem(currentTrackIndex))) {
			// For example, if track "b" was at index 1 and the new list is [a, c, b], item 1 is
			// now "c", so the index is looked up again and becomes 2.
			currentTrackIndex = playlist.indexOf(currentItem.url);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** When true the end of a track moves on in the playlist (Advance.AUTOMATIC) and plays on. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** The item loaded or last played; AudioItem.empty() when there is none. */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	/** The current source is the item's network address. */
	public boolean isStreamSource() {
		return streamSource;
	}

	/** The current source is the complete file in the download cache. */
	public boolean isCacheSource() {
		return cacheSource;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	/** A track is prepared, so duration and position are valid. */
	public boolean isLoaded() {
		return player != null && player.isPrepared();
	}

	public boolean isLoading() {
		return playbackState == PlaybackState.Preparing;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	/** Milliseconds; 0 when nothing is loaded. */
	public int getDuration() {
		// Even a loaded live stream can make MediaPlayer report -1 here.
		return isLoaded() ? player.getDuration() : 0;
	}

	/** Milliseconds; -1 when nothing is loaded. */
	public int getPosition() {
		return isLoaded() ? player.getCurrentPosition() : -1;
	}

	/** Seeks the loaded track; while it is being prepared, sets where it will start. */
	public void seekTo(int ms) {
		// SEEK_TO is available only after onPrepared. During Preparing the value waits in
		// pendingSeek for startPlayer, and when stopped the call is dropped.
		if (player != null && player.isCommandAvailable(AudioPlayer.PlayerCommand.SEEK_TO)) {
			player.seekTo(ms);
			broadcastPosition(ms);
			// The broadcast and the hook report the requested ms, not a position read back from
			// the player.
			onSeekTimed(getCurrentItem().url, ms);
		} else if (playbackState == PlaybackState.Preparing) {
			pendingSeek = ms;
		}
	}

	/** With the cache enabled, a track complete in AudioCacheService plays from its file. */
	public void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
		if (enabled && !cacheBound) {
			// The result of bindService is stored, so a failed bind is tried again on the next
			// enable and is never unbound; BIND_AUTO_CREATE starts the cache service when needed.
			cacheBound = bindService(new Intent(PREFIX + "AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		} else if (!enabled && cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			// Cleared here because unbindService does not call onServiceDisconnected.
			cache = null;
		}
	}

	public void setRepeatMode(Playlist.Repeat mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.Shuffle getPlayMode() {
		return playlist != null ? playlist.shuffle : Playlist.Shuffle.SEQUENTIAL;
	}

	public String getCurrentTitle() {
		// Gives null when the loaded item has no title; the no_track string is used only when no
		// item was ever loaded.
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/** The action that runs skip(). */
	public String getSkipAction() {
		return getNextAction();
	}

	/** The action that runs rewind(). */
	public String getRewindAction() {
		return getPreviousAction();
	}

	// Hooks for subclasses (SoundboardService)

	/** Gets ready to play: takes audio focus when it is not held. */
	void resetPlaybackState() {
		// Focus is requested only when not already Focused; a refused request leaves focusState as
		// it was, and the caller goes on playing anyway.
		if (focusState != FocusState.Focused
				&& focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC))
			focusState = FocusState.Focused;
	}

	/**
	 * Plays the playlist item TRACK_INDEX (default: the playlist's current index; -1, no current
	 * item, starts the list at its first item) from SEEK_TO (ms, default 0). A PLAY for the paused
	 * track without SEEK_TO resumes it where it is.
	 */
	void playFromIntent(Intent intent) {
		if (playlist == null)
			return;
		// Overwritten on every PLAY, so a PLAY without PLAYER_TYPE resets any earlier type to
		// getSourceType.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, getSourceType());
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		if (index == -1)
			index = 0;
		// Resuming needs all four checks: paused, the same index, no explicit seek and a prepared
		// player. Otherwise the track reloads from SEEK_TO; for example, PLAY with SEEK_TO 30000
		// on the paused track restarts it at 30 s.
		if (playbackState == PlaybackState.Paused && index == currentTrackIndex
				&& !intent.hasExtra(EXTRA_SEEK_TO) && isLoaded()) {
			resume();
			return;
		}
		// playTrack ignores an index the playlist rejects, so an out-of-range TRACK_INDEX does
		// nothing.
		playTrack(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
	}

	/** The player type of a PLAY intent that names none. */
	int getSourceType() {
		return 2;
	}

	/** The player type the service has before a PLAY names one. */
	int getFallbackType() {
		return 2;
	}

	protected void onPlaybackStarted() {
	}

	protected void onPlaybackComplete() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackStopped() {
	}

	/** The data source was set: a file path, a url or an asset path. */
	protected void onSourceChanged(String source) {
	}

	/** The loaded track (its url) was sought to the position (ms). */
	protected void onSeekTimed(String url, long position) {
	}

	/**
	 * Pauses when playing and keeps the position. byUser false marks a pause for lost audio focus,
	 * which regaining the focus undoes.
	 */
	void pause(boolean byUser) {
		// Only a Playing service pauses; a pause during Preparing is ignored, so the track still
		// starts once prepared.
		if (playbackState != PlaybackState.Playing || player == null)
			return;
		player.pause();
		handler.removeCallbacks(positionUpdater);
		// A user pause clears the focus-loss mark, so a track the user paused is not resumed when
		// focus returns.
		pausedForFocusLoss = !byUser;
		setPlaybackState(PlaybackState.Paused);
		broadcastPosition(getPosition());
		onPlaybackPaused();
	}

	/** Moves to the next item; plays it when something was playing or paused. */
	void skip() {
		if (playlist == null)
			return;
		// Read before advance. When stopped, the playlist's current index still moves, but nothing
		// plays.
		boolean active = playbackState != PlaybackState.Stopped;
		playlist.advance(Playlist.Advance.MANUAL);
		if (active)
			playTrack(playlist.getCurrentIndex(), 0);
	}

	/** Moves to the previous item; plays it when something was playing or paused. */
	void rewind() {
		if (playlist == null)
			return;
		boolean active = playbackState != PlaybackState.Stopped;
		playlist.previous();
		if (active)
			playTrack(playlist.getCurrentIndex(), 0);
	}

	/** Stops and releases the source (position -1) and gives up audio focus. */
	void stop() {
		handler.removeCallbacks(positionUpdater);
		// Dropping the player makes a later PLAY always reload, while currentItem and
		// currentTrackIndex are kept.
		releasePlayer();
		pendingSeek = 0;
		pausedForFocusLoss = false;
		if (focusHelper != null)
			focusHelper.abandonFocus();
		focusState = FocusState.NoFocus;
		cancelNotification();
		setPlaybackState(PlaybackState.Stopped);
		onPlaybackStopped();
	}

	/** Plays the intent's track as PLAY does. */
	void playUrl(Intent intent) {
		playFromIntent(intent);
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing)
			pause(true);
	}

	/** Resumes a paused track, from SEEK_TO when the intent gives it. */
	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused && isLoaded()) {
			// pendingSeek is set before resume because startPlayer applies it; SEEK_TO 0 does not
			// seek, since only positive values are applied.
			if (intent != null && intent.hasExtra(EXTRA_SEEK_TO))
				pendingSeek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
			resume();
		}
	}

	/** Sets the state, copies it into the playlist and broadcasts STATE_CHANGED. */
	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		// The playlist keeps its own copy, so whoever holds the playlist sees the state too.
		if (playlist != null)
			playlist.playerState = state;
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// getCurrentItem never returns null, so this extra always holds an AudioItem, the empty
		// one when nothing was loaded.
		intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		sendBroadcast(intent);
	}

	/** Posts the playback notification with the text as its title. */
	@SuppressWarnings("deprecation")
	void updateNotification(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From API 26 a notification needs a channel; creating the same channel id again on
			// each update does no harm.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(text);
		manager.notify(NOTIFICATION_ID, builder.build());
		// The comparison handles null: NOW_PLAYING_TEXT_CHANGED goes out only when the title
		// differs from the last one, although the notification is reposted every time.
		if (text == null ? notificationText != null : !text.equals(notificationText)) {
			notificationText = text;
			sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
		}
	}

	/** Starts the prepared player (from the pending seek position) and the position broadcasts. */
	void startPlayer() {
		if (player == null)
			return;
		// Only a positive value seeks, and it is cleared so a later resume does not jump back; for
		// example, PLAY with SEEK_TO 45000 starts at 45 s once prepared.
		if (pendingSeek > 0)
			player.seekTo(pendingSeek);
		pendingSeek = 0;
		// The volume follows the current focus, so a track that starts while ducked begins at 0.2.
		player.setVolume(focusState == FocusState.NoFocusCanDuck ? DUCK_VOLUME : 1.0f);
		player.start();
		onPlaybackStarted();
		// Removing before posting keeps a single updater loop when startPlayer runs again on
		// resume.
		handler.removeCallbacks(positionUpdater);
		handler.postDelayed(positionUpdater, POSITION_INTERVAL_MS);
	}

	// MediaPlayer callbacks

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The state is set to Playing before startPlayer, because the updater it posts reposts
		// only while Playing.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getCurrentTitle());
		startPlayer();
	}

	/**
	 * The end of a track resets its resume position to 0, then plays on when autoplay is set and
	 * the playlist has a next item, else stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		handler.removeCallbacks(positionUpdater);
		// A position of 0 tells the screens that the finished track would start over.
		broadcastPosition(0);
		onPlaybackComplete();
		if (autoPlay && playlist != null) {
			playlist.advance(Playlist.Advance.AUTOMATIC);
			// When advance leaves no valid index, the service stops instead of playing on.
			if (playlist.isValidIndex(playlist.getCurrentIndex())) {
				playTrack(playlist.getCurrentIndex(), 0);
				return;
			}
		}
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		playbackFailed("MediaPlayer error " + what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion, which would advance the playlist.
		return true;
	}

	// Audio focus (called by AudioFocusHelper)

	void onGainedFocus() {
		focusState = FocusState.Focused;
		if (player != null)
			player.setVolume(1.0f);
		// Resumes only a pause caused by focus loss; a user pause stays paused when focus returns.
		if (pausedForFocusLoss && playbackState == PlaybackState.Paused && isLoaded())
			resume();
		pausedForFocusLoss = false;
	}

	/** canDuck: playback may go on at a low volume; otherwise it pauses. */
	void onLostFocus(boolean canDuck) {
		if (canDuck) {
			focusState = FocusState.NoFocusCanDuck;
			if (player != null)
				player.setVolume(DUCK_VOLUME);
		} else {
			focusState = FocusState.NoFocus;
			// pause does nothing unless playing, so a loss during Preparing still lets the track
			// start when prepared, and at full volume.
			pause(false);
		}
	}

	// Internals

	/**
	 * Loads playlist item index and prepares it; onPrepared starts it at seekTo (ms). The source is
	 * the complete cached file when the cache is enabled and holds it, else the network address
	 * for a remote item, the asset under the playlist folder, or the local path.
	 */
	private void playTrack(int index, int seekTo) {
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		// Compared before currentTrackIndex is overwritten; reloading the same index, as a seek
		// restart does, sends no TRACK_CHANGED.
		boolean changed = index != currentTrackIndex;
		currentTrackIndex = index;
		currentItem = item;
		if (changed) {
			Intent intent = newBroadcast("TRACK_CHANGED");
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			sendBroadcast(intent);
		}

		// Focus is taken, the updater cancelled and the old player released before a new one is
		// created, so only one MediaPlayer ever holds a source.
		resetPlaybackState();
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		pausedForFocusLoss = false;
		pendingSeek = seekTo;
		player = new AudioPlayer();
		// The listeners are set before prepareAsync, so onPrepared passes through AudioPlayer's
		// wrapper and marks it prepared.
		player.setListeners(this, this, this);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);

		String source;
		try {
			// The cache is checked before isRemote, so a completed download of a remote item plays
			// from disk.
			String cachedPath = getCachedPath(item.url);
			if (cachedPath != null) {
				source = cachedPath;
				player.setDataSource(source);
				cacheSource = true;
			} else if (item.isRemote()) {
				source = item.url;
				player.setDataSource(source);
				streamSource = true;
			} else if (item.isAsset()) {
				String folder = playlist.folder;
				// For folder "audio" and url "a.mp3" the asset path is "audio/a.mp3"; a null or
				// empty folder uses the url as it is.
				source = (folder == null || folder.length() == 0) ? item.url : folder + "/" + item.url;
				AssetFileDescriptor afd = getAssets().openFd(source);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// Closed right after setDataSource, which keeps its own duplicate of the
					// descriptor.
					afd.close();
				}
			} else {
				source = item.url;
				player.setDataSource(source);
			}
		} catch (IOException | RuntimeException e) {
			// RuntimeException also catches what setDataSource throws for bad arguments or state;
			// on failure the service goes to Stopped through playbackFailed without reaching
			// Preparing.
			playbackFailed(e.getMessage() != null ? e.getMessage() : e.toString());
			return;
		}
		onSourceChanged(source);
		// Preparing is broadcast before prepareAsync, so the screens show loading even if
		// preparation fails quickly.
		setPlaybackState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	/** The path of the url's complete cached file, or null when the cache cannot give one. */
	private String getCachedPath(String url) {
		if (!cacheEnabled || cache == null || url == null || !cache.isComplete(url))
			return null;
		String path = cache.getPath(url);
		// A complete entry whose file is missing or empty-pathed falls back to the item's normal
		// source.
		return (path != null && path.length() > 0 && new File(path).exists()) ? path : null;
	}

	private void resume() {
		resetPlaybackState();
		setPlaybackState(PlaybackState.Playing);
		startPlayer();
	}

	/** Broadcasts ERROR with the message, then releases the player (Stopped). */
	private void playbackFailed(String message) {
		Intent intent = newBroadcast("ERROR");
		// The raw message is wrapped in the error_message format string before it is sent.
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_message, message));
		sendBroadcast(intent);
		// Stopping after the broadcast means receivers see ERROR before the Stopped STATE_CHANGED.
		stop();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		streamSource = false;
		cacheSource = false;
	}

	private void cancelNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFICATION_ID);
		notificationText = null;
	}

	private void broadcastPosition(int position) {
		Intent intent = newBroadcast("POSITION_CHANGED");
		intent.putExtra(EXTRA_FILE, getCurrentItem().url);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String name) {
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits delivery to receivers in this app.
		intent.setPackage(getPackageName());
		return intent;
	}
}
