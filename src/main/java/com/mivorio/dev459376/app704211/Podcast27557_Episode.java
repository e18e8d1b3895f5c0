/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar,
 * status text, and menus for streaming, downloading, cancelling and deleting the episode's audio.
 * Playback runs in AudioService, driven by start intents and a binding. AudioCacheService keeps
 * each URL's cache status and saved position. Both services are bound in onStart and unbound in
 * onStop, and either audioService or audioCache may be null at any moment, so nearly every path
 * checks them first. Three broadcast receivers, registered in onStart, feed service state,
 * download progress and cache events back into the views, acting only when a broadcast's URI
 * matches the viewed track. currentTrack indexes the viewed item in playlist, is saved under
 * "Track" across recreation, and loadTrack sets it and refreshes text, status, progress and menus
 * together.
 */
package com.mivorio.dev459376.app704211;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev459376.app704211.AudioService.PlaybackState;

import java.util.Date;

public class Podcast27557_Episode extends MivorioActivity {
	
	
	/**
	 * Index of this screen's entry in the activity_000_classes array, or -1 until onCreate finds a
	 * match; loadTrack passes it to ActivityIndex.getId.
	 */
	int parentIndex = -1;
	
	@Override
	public String[] getParentClassNamesArray() {
		// The same resource array that onCreate scans when it computes parentIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static ParentChecker shared by all instances, always with the fixed key
		// "material".
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27557_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	/**
	 * Static gate read by both menu builders: when false, the context menu offers no download
	 * entries and onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean canDownload = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Comes from Podcast27557_PlaylistManager, or is adopted from the service in
	 * onServiceConnected; null until one of them provides it, and most methods then do nothing.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is viewed; getCurrentFile then returns the empty string, which
	 * isCurrentFile and the receivers' URI checks never match.
	 */
	private int currentTrack = -1;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; otherwise it removes the
	 * item.
	 */
	private boolean showShareAction = true;

	/**
	 * Flipped on each blinker tick after being applied, so the current time text alternates
	 * between visible and invisible.
	 */
	private boolean blinkVisible;
	
	/**
	 * The four options menu items are captured in onCreateOptionsMenu and stay null until the menu
	 * is built, which is why every visibility updater checks them.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
		
	/**
	 * Set in the connections' onServiceConnected from the binder's serviceReference, and cleared
	 * on disconnect and in onStop.
	 */
	private AudioService audioService;
	private AudioCacheService audioCache;

	/**
	 * serviceBound becomes true once the audio service is connected. serviceBindRequested is set
	 * as soon as bindService is issued, so onStart does not bind twice while a bind is pending,
	 * and onStop knows it must unbind.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * audioCacheBound and audioCacheBinding are the same pair of flags for the cache service
	 * binding.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	/**
	 * Replaced in onStart by PodcastPreferences.getDefaultPlayMode. Only STREAM changes what
	 * startPlayback does for an uncached remote item.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	// Views initialized in onCreate
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The container around both buttons; updatePlayPauseButtons points its click listener at
	 * whichever action the visible button performs.
	 */
	private View buttonsView;
	
	// Views lazy initialized in various places
	private SeekBar seekBar;
	/**
	 * Found on first use by the receivers; a download progress broadcast hides it once progress
	 * reaches the total.
	 */
	private ProgressBar downloadProgress;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	
	/**
	 * Only set when the toolbar swatch supplies a color other than white.
	 */
	private int toolbarColor;
	
	/**
	 * Each receiver is non-null only between registration in onStart and unregistration in onStop,
	 * and the null check keeps it from being registered twice.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	
	// Handler and tasks			
	private final Handler handler = new Handler();
	/**
	 * Starts as white with its alpha byte lowered from 0xFF to 0xDF, and applyThemeColor
	 * overwrites it before any view is tinted.
	 */
	private int themeColor = Color.WHITE & 0xDFFFFFFF;

	// Toggles the current time text while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until currentTimeText has been looked up, for example by
			// setCurrentTimeText.
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	

	@Override
	protected void setContentView() {
		// The layout must provide the ids looked up below; each lookup is null-checked, so a
		// missing view only disables its part of the UI.
		setContentView(R.layout.audio_episode_main);
	}

	private SeekBar getSeekBar() {
		// Lazy lookup; onStop clears seekBar, so after a restart the bar is found again here.
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Treats an unbound cache the same as a NONE status. For example, with audioCache null and a
	 * default of PLAYING, the result is PLAYING.
	 */
	private CacheItem.CacheStatus getStatusOrDefault(String file, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status = (audioCache != null ? audioCache.getStatus(file) : CacheItem.CacheStatus.NONE);
		if (status == CacheItem.CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}
	
	/**
	 * White is taken to mean that no specific color was supplied. The color is then resolved from
	 * the toolbar_theme attribute chain, and if that attribute does not resolve (id 0), themeColor
	 * keeps its previous value. The result tints the play and pause icons and colors the time,
	 * status, track and date texts.
	 */
	private void applyThemeColor(int color) {
		if (color == Color.WHITE) {
			int toolbarThemeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeAttrId != 0) {
				int resId = ThemeUtils.resolveThemeStyle(this, toolbarThemeAttrId);
				themeColor = ThemeUtils.resolveColor(resId);
			}
		} else {
			themeColor = color;
		}
		
		ImageView image_view;
		image_view = (ImageView) findViewById(R.id.play);
		if (image_view != null) {
			// SRC_IN keeps the icon's shape and alpha and replaces its color with themeColor.
			image_view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);  
		}
		image_view = (ImageView) findViewById(R.id.pause);
		if (image_view != null) {
			image_view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);  
		}
		TextView text_view = (TextView) findViewById(R.id.time_current);
		if (text_view != null) {
            text_view.setTextColor(themeColor);
		}
		text_view = (TextView) findViewById(R.id.status_text);
		if (text_view != null) {
            text_view.setTextColor(themeColor);
		}
		text_view = (TextView) findViewById(R.id.time_total);
		if (text_view != null) {
            text_view.setTextColor(themeColor);
		}
		text_view = (TextView) findViewById(R.id.track_text);
		if (text_view != null) {
            text_view.setTextColor(themeColor);
		}
		text_view = (TextView) findViewById(R.id.date_text);
		if (text_view != null) {
            text_view.setTextColor(themeColor);
		}
	}
	
	private void startAndBindAudio(Intent intent) {
		// Start the service so that it will still be running after this activity unbinds
		startService(intent);
		
		// If the service is already bound, onServiceConnected will not fire again, so the UI is
		// brought in sync directly.
		if (!serviceBound) {
			// Set before bindService so that a later onStart does not issue a second bind while
			// this one is pending, and so that onStop unbinds it.
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}

	// Avoid adding a menu item with the same code twice
	private static void addMenuItem(ContextMenu menu, int id, int resIdTitle) {
		// Several code paths can ask for the same entry, and menu.add would add a second item with
		// the same id.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, resIdTitle);
		}
	}
	
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// STOPPED and READY show an empty status line; every other status shows its own label.
			if (status == CacheItem.CacheStatus.STOPPED ||  status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Picks how to play the viewed track. Local and asset items play directly. Remote items need
	 * the bound cache: a fully cached file plays from the cache, STREAM mode streams it, and
	 * otherwise the file is downloaded with autoplay if its status allows it. Items that are
	 * unavailable, or neither local, asset nor remote, do nothing. Each play path saves the seek
	 * bar position in the cache before starting the service.
	 */
	private void startPlayback(PlayMode playMode) {
		if (this.playlist != null && this.playlist.isValidIndex(currentTrack)) {
			if (audioService != null) {
				// The playlist is handed to the bound service before the PLAY intent, so that
				// TRACK_INDEX refers to this playlist. playerType 2 matches the PLAYER_TYPE extra,
				// which the state receiver checks.
				audioService.setPlaylist(this.playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem audioItem = this.playlist.getItem(currentTrack);
			if (audioItem != null) {
				if (!audioItem.isLocal() && !audioItem.isAsset()) {
					if (!audioItem.isUnavailable() && audioItem.isRemote()) {
						if (audioCache != null) {
							if (audioCache.isComplete(audioItem.url)) {
								Intent intent = new Intent("com.mivorio.dev459376.app704211.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

								intent.putExtra("com.mivorio.dev459376.app704211.extra.TRACK_INDEX", currentTrack);
								intent.putExtra("com.mivorio.dev459376.app704211.extra.PLAYER_TYPE", 2);
								// The seek bar's max is duration × 1000 (see loadTrack), so the
								// position is in milliseconds. Storing it in the cache lets the
								// track resume there later.
								int seekTo = getSeekPosition();
								intent.putExtra("com.mivorio.dev459376.app704211.extra.SEEK_TO", seekTo);
								audioCache.setProgress(audioItem.url, seekTo);
								
								// If the service is already playing this file from a stream, the
								// label stays STREAMING even though the file is now cached.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreamSource()) {
									setStatusText(CacheItem.CacheStatus.STREAMING);
								} else {
									setStatusText(CacheItem.CacheStatus.PLAYING);
								}
								startAndBindAudio(intent);
							} else if (playMode == PlayMode.STREAM) {
								Intent intent = new Intent("com.mivorio.dev459376.app704211.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

								intent.putExtra("com.mivorio.dev459376.app704211.extra.TRACK_INDEX", currentTrack);
								intent.putExtra("com.mivorio.dev459376.app704211.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("com.mivorio.dev459376.app704211.extra.SEEK_TO", seekTo);
								audioCache.setProgress(audioItem.url, seekTo);

								if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isCacheSource()) {
									setStatusText(CacheItem.CacheStatus.PLAYING);
								} else {
									setStatusText(CacheItem.CacheStatus.STREAMING);
								}
								startAndBindAudio(intent);
							} else if (isDownloadable(audioItem.url)) {
								String fromUri = audioItem.url;
								if (fromUri != null && fromUri.length() > 0) {
									// When Connectivity reports no connection, a toast is shown
									// and nothing is queued.
									if (Connectivity.isAvailable()) {
										int seekTo = getSeekPosition();
										audioCache.setProgress(audioItem.url, seekTo);
										// A false return from download means the request was not
										// started, and the user gets a toast.
										if (!audioCache.download(fromUri, false, true)) {
											Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
											toast.show();
										}
									} else {
										Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
										toast.show();
									}
								}
							}
						} else {
							// Remote items cannot be played or downloaded while the cache service
							// is unbound.
							Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				} else {
					// Local and asset items bypass the cache checks. The cache is used only to
					// remember the position, if it is bound.
					Intent intent = new Intent("com.mivorio.dev459376.app704211.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

					intent.putExtra("com.mivorio.dev459376.app704211.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.mivorio.dev459376.app704211.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev459376.app704211.extra.SEEK_TO", seekTo);
					if (audioCache != null) {
						audioCache.setProgress(audioItem.url, seekTo);
					}
					setStatusText(CacheItem.CacheStatus.PLAYING);
					startAndBindAudio(intent);
				}
			}
		}
	}
	
	/**
	 * Besides swapping the visible button, this retargets the container's click listener, so
	 * tapping the area pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) buttonsView.setOnClickListener(showPause ? pauseListener : playListener);
		if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * False while the cache is unbound, and false for a file that is queued, downloading,
	 * downloaded or playing. Any other status, NONE included, allows a download.
	 */
	private boolean isDownloadable(String file) {
		boolean result = false;
		if (audioCache != null) {
			CacheItem.CacheStatus status = audioCache.getStatus(file);
			if (status == CacheItem.CacheStatus.QUEUED
					|| status == CacheItem.CacheStatus.DOWNLOADING
					|| status == CacheItem.CacheStatus.DOWNLOADED
					|| status == CacheItem.CacheStatus.PLAYING) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * When getItem yields null, nothing changes, currentTrack included. Otherwise the item's
	 * fields fill the header, its cached status and progress fill the controls, and, if the
	 * service is bound, the buttons, blinking and status follow the service's playback state.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				currentTrack = trackIndex;
				String title = item.title;
				String description = item.description;
				String date = "";
				String artist = "";

				if (item.date != null && item.date.length() > 0) {
					// Parsed dates are shown relative to now with minute resolution and
					// abbreviated units and month. A date that DateParser cannot parse is shown as
					// its raw text.
					Date parsed_date = DateParser.parse(item.date);
					Date now = new Date();
					if (parsed_date != null) {
						date = DateUtils.getRelativeTimeSpanString(parsed_date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}

				TextView text_view;
				text_view = (TextView) findViewById(R.id.title_text);
				if (text_view != null) text_view.setText(title);

				text_view = (TextView) findViewById(R.id.track_text);
				if (currentTrack != -1 && playlist != null) {
					// The track number is 1-based: viewing index 2 of a 10-item playlist gives
					// x_of_y with 3 and 10.
					String text = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					if (text_view != null) {
						text_view.setText(text);
						text_view.setVisibility(View.VISIBLE);
					}
				} else if (text_view != null) {
					text_view.setVisibility(View.GONE);
				}
				
				text_view = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (text_view != null) {
						text_view.setText(date);
						text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (text_view != null) {
						text_view.setVisibility(View.GONE);
					}
				}
				
				text_view = (TextView) findViewById(R.id.description_text);
				if (text_view != null) {
					if (description != null) {
						text_view.setText(description);
					} else {
						// An item without a description shows the no_description string, so the
						// text from the previous track is not left behind.
						text_view.setText(getString(R.string.no_description));
					}
				}

				TextView heading_text_view = (TextView) findViewById(R.id.artist_heading);
				View line_view = findViewById(R.id.artist_line);
				text_view = (TextView) findViewById(R.id.artist_text);
				// The heading, divider line and text of the artist section are shown or hidden
				// together.
				if (artist != null && artist.length() > 0) {
					if (heading_text_view != null) heading_text_view.setVisibility(View.VISIBLE);
					if (line_view != null) line_view.setVisibility(View.VISIBLE);
					if (text_view != null) {
						text_view.setText(artist);
						text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading_text_view != null) heading_text_view.setVisibility(View.GONE);
					if (line_view != null) line_view.setVisibility(View.GONE);
					if (text_view != null) {
						text_view.setVisibility(View.GONE);
					}
				}

				// Both come from the cache, and both are skipped while the cache is unbound.
				updateStatusForFile(item.url);
				updateProgressForFile(item.url);

				// duration is multiplied by 1000 for the seek bar's max, so 1800 gives a max of
				// 1,800,000. A duration of 0 or less leaves the total text and max as they were.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
				}
				
				updateGotoTrackItem();
				updateMenuItems();
				
				// Only while bound: the buttons and status mirror the service's current state,
				// even when the service is working on another track.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == PlaybackState.Playing) {
						syncPlaybackUi();
						stopBlinking();
						CacheItem.CacheStatus status = getStatusOrDefault(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
						setStatusText(status);
					} else if (playbackState == PlaybackState.Paused) {
						startBlinking();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						CacheItem.CacheStatus status = getStatusOrDefault(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
						setStatusText(status);
					} else if (playbackState == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(currentTrack);
							if (audioItem != null) {
								// Buffering is shown only for a remote item that is not fully
								// cached; an unbound cache counts as not cached.
								if (audioItem.isRemote() && (audioCache == null || !audioCache.isComplete(audioItem.url))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				
				getActivityTitleForAnalytics();
				StringBuilder sb = new StringBuilder();
				sb.append("Podcast (");
				sb.append(ActivityIndex.getId(this, parentIndex));
				sb.append(")");
			}
		}
	}
	
	/**
	 * True when the bound service holds this same playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * False while the cache is unbound.
	 */
	private boolean isQueuedOrDownloading(String file) {
		boolean result = false;
		if (audioCache != null) {
			CacheItem.CacheStatus status = audioCache.getStatus(file);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Like isPlaylistActive, but also requires the service's track index to be the viewed track.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentTrackIndex == currentTrack);
	}

	/**
	 * Null and empty strings never match, so the empty string that getCurrentFile returns with no
	 * viewed track never counts as current.
	 */
	private boolean isCurrentFile(String file) {
		return (file != null
				&& file.length() > 0
				&& file.equals(getCurrentFile()));
				
	}

	/**
	 * Acts only when the service is on the viewed track. The cache is marked PAUSED first, and the
	 * UI then follows the service's STATE_CHANGED broadcast.
	 */
	private void pausePlayback() {
		if (audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist())
			&& audioService.currentTrackIndex == currentTrack) {
				if (audioCache != null) {
					audioCache.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev459376.app704211.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

				// Sent as a start command rather than a direct call, so it does not depend on the
				// binding.
				startService(intent);
		}
	}

	/**
	 * Reads playMode when clicked, so a preference loaded in onStart takes effect on the next tap.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private PlayClickListener playListener = new PlayClickListener();

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}
	
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Shows free text, bypassing the status labels, for example buffering, download progress and
	 * error messages.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) statusText.setText(message);
	}

	private int getSeekPosition() {
		// Falls back to 0, the start of the track, when the seek bar is not in the layout.
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}

	/**
	 * Leaves the status line as it was while the cache is unbound.
	 */
	private void updateStatusForFile(String file) {
		if (audioCache != null) {
			CacheItem.CacheStatus status = audioCache.getStatus(file);
			setStatusText(status);
		}
	}

	private String getCurrentFile() {
		// Returns "" when there is no playlist or no viewed track, which no broadcast URI equals.
		AudioItem audioItem = (playlist != null ? playlist.getItem(currentTrack) : null);
		// The returned URL is the key that all cache calls and broadcast comparisons use.
		return (audioItem != null ? audioItem.url : "");
	}

	/**
	 * A saved progress of 0 or less leaves the bar and the time text as they were.
	 */
	private void updateProgressForFile(String file) {
		if (audioCache != null) {
			int progress = audioCache.getProgress(file);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatPosition(progress));
			}
		}
	}

	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean current = gotoTrackItem.isVisible();
			// The item is required when the service is bound, a track is viewed, the service holds
			// this playlist, and the playlist's current index is another track. For example, with
			// the service on index 4 and index 2 viewed, the item is shown.
			boolean required = (audioService != null
							&& currentTrack != -1
							&& (isPlaylistActive())
								&& (playlist == null || playlist.getCurrentIndex() != currentTrack));
			// The menu is invalidated only on a real change, which avoids rebuilding it on every
			// call.
			if (current != required) {
				gotoTrackItem.setVisible(required);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setText(text);
	}

	/**
	 * Recomputes the download, cancel and delete items and invalidates the menu once if any of
	 * them changed. is_remote means a remote item that is not fully cached.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (audioCache != null && playlist != null) {
			String file = getCurrentFile();
			boolean is_remote = false;
			AudioItem audioItem = playlist.getItem(currentTrack);
			is_remote = (audioItem != null && audioItem.isRemote() && !audioCache.isComplete(file));

			if (downloadItem != null) {
				boolean old_visible = downloadItem.isVisible();
				boolean new_visible = (is_remote && isDownloadable(file));
				if (old_visible != new_visible) {
					downloadItem.setVisible(new_visible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean old_visible = cancelDownloadItem.isVisible();
				// Here only a DOWNLOADING status shows Cancel download; onPrepareOptionsMenu uses
				// isQueuedOrDownloading instead.
				boolean new_visible = (is_remote && (audioCache != null && audioCache.getStatus(file) == CacheItem.CacheStatus.DOWNLOADING));
				if (old_visible != new_visible) {
					cancelDownloadItem.setVisible(new_visible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean old_visible = deleteItem.isVisible();
				// Delete is offered only for a remote item whose file is complete in the cache.
				boolean new_visible = (audioItem != null && audioItem.isRemote() && audioCache.isComplete(getCurrentFile()));	
				if (old_visible != new_visible) {
					deleteItem.setVisible(new_visible);
					invalidate = true;
				}
			}
		} else {
			// Without both the cache and the playlist, all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(text);
	}

	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		// Shown as "0:00" to match the other reset paths.
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up again every time instead of lazily. If the service is loaded on the
	 * viewed track, the bar takes the service's duration and position, and the one-second updater
	 * starts if it is playing. Otherwise the bar shows the cache's saved progress. Without a seek
	 * bar or a bound service, nothing happens.
	 */
	private void syncPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean is_active = (playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& audioService.currentTrackIndex == currentTrack);
			if (audioService.isLoaded() && is_active) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatPosition(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int total = audioService.getDuration();
				if (total > 0) {
					setTotalTimeText(TimeFormatter.formatPosition(total));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Starts the seekUpdater chain, which reposts itself every second while the
					// service is playing.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				AudioItem audioItem = (playlist != null ? playlist.getItem(currentTrack) : null);
				if (audioCache != null && audioItem != null) {
					int progress = audioCache.getProgress(audioItem.url);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatPosition(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// Set up seek bar tracking
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags count, so the updater's own setProgress calls do not seek.
					// The service seeks only when it is on the viewed track; otherwise only the
					// saved progress changes, and getSeekPosition hands it to the next play.
					if (fromUser && audioService != null) {
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
							&& audioService.currentTrackIndex == currentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatPosition(progress));
						if (audioCache != null) {
							audioCache.setProgress(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Make sure the correct play and pause buttons are shown
			updatePlayPauseButtons(audioService.isPlaying() && is_active);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			// The active flag keeps repeated calls from posting the task more than once.
			if (!blinker.active) {
				blinker.handler.postDelayed(blinker.task, blinker.interval);
				blinker.active = true;
			}
		}
	}

	/**
	 * Does nothing while currentTimeText has not been looked up. Otherwise it leaves the text
	 * visible, so a blink never ends with the time hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.handler.removeCallbacks(blinker.task);
			blinker.active = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been established, giving us the service object we can use to interact with the service.
			LocalBinder binder = (LocalBinder) service;
			// If the reference yields null, the connection is ignored and serviceBound stays
			// false.
			audioService = ((AudioService) binder.serviceReference.get());
			if (audioService != null) {
				serviceBound = true;

				syncPlaybackUi();

				if (playlist != null) {
					Playlist service_playlist = audioService.getPlaylist();
					if (service_playlist == null || service_playlist.size() == 0) {
						// Service has no playlist, so offer currently viewed activity's playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSameAs(service_playlist)) {
						// Sync the activity's playlist with that of the service
						playlist = service_playlist;
					} else if (service_playlist.playerState == AudioService.PlaybackState.Preparing
							|| service_playlist.playerState == AudioService.PlaybackState.Playing
							|| service_playlist.playerState == AudioService.PlaybackState.Paused) {
						// Leave the service's active playlist alone; startPlayback() replaces it
					} else {
						// An idle service holding another playlist takes this one, so that this
						// screen's track indexes apply to it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
					// If the service is paused on the viewed item, blinking resumes after a
					// recreation.
					if (audioService != null && playlist.getCurrentIndex() == currentTrack && audioService.playbackState == PlaybackState.Paused) {
						AudioItem audio_item = playlist.getCurrentItem();
						if (audio_item != null && audio_item.isSameItem(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				} else {
					Playlist service_playlist = audioService.getPlaylist();
					// With no playlist of its own, the activity adopts the service's playlist only
					// if that playlist is non-empty, was set by player type 2, and names this
					// class, exactly or as a substring, as its item class. It then shows the
					// service's current track.
					if (service_playlist != null
							&& service_playlist.size() > 0
							&& audioService.playerType == 2) {
						// Check the service playlist's owner against this class
						String class_name = getClass().getName();
						if (class_name.equals(service_playlist.itemClassName) || class_name.contains(service_playlist.itemClassName)) {
							playlist = service_playlist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
        }

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// serviceBindRequested stays true, so onStart does not bind again; the existing
			// binding stays in place until onStop unbinds it.
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been established, giving us the service object we can use to interact with the service.
			LocalBinder binder = (LocalBinder) service;
			audioCache = ((AudioCacheService) binder.serviceReference.get());
			// Marked bound even if the reference yields null, so onStart does not bind again
			// before onStop.
			audioCacheBound = true;
			if (audioCache != null) {
				// Request the cache file
				audioCache.requestFile("Podcast27557_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null) {
						updateStatusForFile(item.url);

						// When the service is on the viewed track, its own position updates drive
						// the seek bar, so the cache's saved progress is not written over them.
						boolean viewedTrackIsServiceTrack = (audioService != null ? 
								playlist.isSameAs(audioService.getPlaylist())
									&& audioService.currentTrackIndex == currentTrack
								: false);

						if (!viewedTrackIsServiceTrack) {
							updateProgressForFile(item.url);
						}
					}

					// Cache-dependent items were hidden while the cache was unbound, so they are
					// recomputed now.
					updateMenuItems();
				}
			}
        }

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			audioCache = null;
		}
	};

	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			// The chain stops once the service is neither playing nor paused, and it reposts only
			// while playing. syncPlaybackUi starts it again.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// Positions from another playlist or track leave the bar alone, but the chain
				// keeps running while playing.
				boolean sameTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack); 
				if (sameTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatPosition(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Handles broadcasts from the audio service. State changes update the controls only when the
	 * broadcast concerns the viewed track of player type 2; any other state change resets the
	 * controls to idle.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev459376.app704211.broadcast.STATE_CHANGED".equals(action)) {
				PlaybackState new_state = null;
				String stateString = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev459376.app704211.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev459376.app704211.extra.CURRENT_ITEM");
				// The playlist's current index must be the viewed track, and the broadcast item
				// must be the playlist's current item.
				if (playerType == 2 && playlist != null && currentItem != null) {
					if (playlist.getCurrentIndex() == currentTrack
							&& (currentItem.isSameItem(playlist.getCurrentItem()))) {
						// Enum.valueOf throws if the STATE extra is missing or is not one of the
						// PlaybackState names, so the sender must always include a valid name.
						new_state = PlaybackState.valueOf(stateString);
						updatePlayPauseButtons(new_state == PlaybackState.Playing);
						// The cached status follows the service, as in the list's cache check.
						if (new_state == PlaybackState.Playing) {
							syncPlaybackUi();
							stopBlinking();
							// The cache status records whether the service is streaming or playing
							// from the cache, so later screens read the same source.
							if (audioCache != null && audioService != null)
								audioCache.setStatus(getCurrentFile(), audioService.isStreamSource() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
							CacheItem.CacheStatus status = getStatusOrDefault(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
							setStatusText(status);
						} else if (new_state == PlaybackState.Paused) {
							startBlinking();
							setStatusText(CacheItem.CacheStatus.PAUSED);
						} else if (new_state == PlaybackState.Stopped) {
							resetSeekBar();
							stopBlinking();
							CacheItem.CacheStatus status = getStatusOrDefault(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
							// Playing, streaming and paused statuses fall back to STOPPED in the
							// cache. Others, such as DOWNLOADED, are kept and shown as they are.
							if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.PAUSED)
								audioCache.setStatus(getCurrentFile(), status = CacheItem.CacheStatus.STOPPED);
							setStatusText(status);
						} else if (new_state == PlaybackState.Preparing) {
							stopBlinking();
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(currentTrack);
								if (audioItem != null) {
									if (audioItem.isRemote() && (audioCache == null || !audioCache.isComplete(audioItem.url))) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
						// The go-to-track item is refreshed only when playback starts.
						if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) updateGotoTrackItem();
					} else {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev459376.app704211.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FILE");
				// A position for another file is ignored. A matching one moves the bar and is
				// saved as the resume point.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.mivorio.dev459376.app704211.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatPosition(position));
					}
					if (audioCache != null) {
						audioCache.setProgress(file, position);			
					}
				}
			} else if ("com.mivorio.dev459376.app704211.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev459376.app704211.broadcast.TRACK_CHANGED".equals(action)) {
				// -1 is the default when the extra is missing; an index already on screen is not
				// reloaded.
				int track_index = intent.getIntExtra("com.mivorio.dev459376.app704211.extra.TRACK_INDEX", -1);
				if (track_index != currentTrack) {
					loadTrack(track_index);
				}
			} else if ("com.mivorio.dev459376.app704211.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reflects download progress, cancellation and errors for the viewed track's URL. Every branch
	 * ends by recomputing the download menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev459376.app704211.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0) {
					if (from_uri.equals(getCurrentFile())) {
						long progress = intent.getLongExtra("com.mivorio.dev459376.app704211.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev459376.app704211.extra.TOTAL_BYTES", 0);
						// With a known total, the message shows both sizes and the progress bar
						// tracks the download. TimeFormatter.formatBytes turns both byte counts
						// into ints for the bar, which is hidden once progress reaches the total.
						if (total > 0) {
							String status_message = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(status_message);
							int progressInt = TimeFormatter.formatBytes(progress);
							int totalInt = TimeFormatter.formatBytes(total);
							if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgress != null) {
								downloadProgress.setMax(totalInt);
								downloadProgress.setProgress(progressInt);
								downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
							}
						} else {
							// Without a total, only the bytes received so far are shown, and the
							// progress bar is not touched.
							String status_message = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(status_message);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev459376.app704211.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0) {
					if (from_uri.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev459376.app704211.FileDownloader.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0) {
					if (from_uri.equals(getCurrentFile())) {
						String message = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service events for the viewed track's URL, plus the LOADED event for this
	 * screen's cache file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev459376.app704211.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FILENAME");
				// Other screens' cache files are ignored.
				if (fileName != null && fileName.equals("Podcast27557_cache.dat")) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev459376.app704211.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0) {
					if (from_uri.equals(getCurrentFile())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev459376.app704211.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev459376.app704211.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0) {
					if (from_uri.equals(getCurrentFile())) {
						if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
						updateMenuItems();
						// AUTOPLAY carries the flag that was given when the download was
						// requested; when set, the file starts playing as soon as it is in the
						// cache.
						boolean playFile = intent.getBooleanExtra("com.mivorio.dev459376.app704211.extra.AUTOPLAY", false);
						if (playFile) {
							Intent playIntent = new Intent("com.mivorio.dev459376.app704211.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							setStatusText(CacheItem.CacheStatus.PLAYING);
							if (from_uri != null && audioCache != null && playlist != null) {
								// -1 marks an unbound service. In that case only the status
								// changes, and the saved progress is kept.
								int progress = -1;
								if (audioService != null) {
									progress = audioService.getPosition();
								}
								if (progress != -1) {
									audioCache.setProgressStatus(from_uri, progress, CacheItem.CacheStatus.PLAYING);
								} else {
									audioCache.setStatus(from_uri, CacheItem.CacheStatus.PLAYING);
								}
							}
							// Unlike startPlayback, no SEEK_TO extra is sent here.
							playIntent.putExtra("com.mivorio.dev459376.app704211.extra.TRACK_INDEX", currentTrack);
							playIntent.putExtra("com.mivorio.dev459376.app704211.extra.PLAYER_TYPE", 2);
							
							startAndBindAudio(playIntent);
						} else {
							setStatusText(CacheItem.CacheStatus.DOWNLOADED);
							if (from_uri != null && audioCache != null && playlist != null) {
								int progress = -1;
								if (audioService != null) {
									progress = audioService.getPosition();
								}
								if (progress != -1) {
									audioCache.setProgressStatus(from_uri, progress, CacheItem.CacheStatus.DOWNLOADED);
								} else {
									audioCache.setStatus(from_uri, CacheItem.CacheStatus.DOWNLOADED);
								}		
							}
						}
					}
				}
			} else if ("com.mivorio.dev459376.app704211.AudioCache.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0) {
					if (from_uri.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev459376.app704211.AudioCache.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0) {
					if (from_uri.equals(getCurrentFile())) {
						String message = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev459376.app704211.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentFile())) {
						String statusName = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.STATUS");
						if (statusName != null) {
							// valueOf throws for a name that is not a CacheStatus, so the STATUS
							// extra must always hold a valid name.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			} else if ("com.mivorio.dev459376.app704211.AudioCache.broadcast.DELETED".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0) {
					if (from_uri.equals(getCurrentFile())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						// "Deleted" is shown for 4500 ms, then the status is restored from the
						// service state if it is playing or paused, otherwise from the cache.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											// Restore CacheStatus to PLAYING
											setStatusText(CacheItem.CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheStatus.PAUSED);
										} else if (audioCache != null) {
											// Restore CacheStatus to the cache item's status
											CacheItem.CacheStatus status = audioCache.getStatus(getCurrentFile());
											setStatusText(status);
										}
									} else if (audioCache != null) {
										// Restore CacheStatus to the cache item's status
										CacheItem.CacheStatus status = audioCache.getStatus(getCurrentFile());
										setStatusText(status);
									}
									updateMenuItems();
								}
							}, 4500);
						}
						// Uses the activity as the toast's context rather than the receiver's
						// context.
						Toast toast = Toast.makeText(Podcast27557_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int panelColor, int bodyTextColor) {
		// A white panel color leaves the control and header backgrounds unchanged. The body text
		// color always goes to applyThemeColor, where white triggers the theme lookup.
		if (panelColor != Color.WHITE) {
			toolbarColor = panelColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(bodyTextColor);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// These ids must match the ones onCreateContextMenu adds, since both methods declare their
		// own copies.
		final int MENU_DOWNLOAD_AND_PLAY   = 11;
		final int MENU_DOWNLOAD            = 12;
		final int MENU_CANCEL_DOWNLOAD     = 13;
		final int MENU_STREAM              = 14;
		final int MENU_PLAY                = 15;
		final int MENU_PAUSE               = 16;
		final int MENU_STOP                = 17;
		final int MENU_REWIND              = 18;
		final int MENU_DELETE              = 19;
	    
		Intent intent;
		switch (item.getItemId()) { 
			case MENU_DOWNLOAD_AND_PLAY: // Download and play
				// With the cache unbound, the same request goes as a start intent to
				// AudioCacheService, carrying the URI and the AUTOPLAY flag.
				if (audioCache != null) {
					audioCache.download(getCurrentFile(), false, true);
				} else {
					intent = new Intent("com.mivorio.dev459376.app704211.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev459376.app704211.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev459376.app704211.extra.AUTOPLAY", true);
					startService(intent);
				}
				getActivityTitleForAnalytics();
				return true;
			case MENU_DOWNLOAD:
				if (audioCache != null) {
					audioCache.download(getCurrentFile(), false, false);
				} else {
					intent = new Intent("com.mivorio.dev459376.app704211.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev459376.app704211.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev459376.app704211.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case MENU_CANCEL_DOWNLOAD:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
				return true;
			case MENU_STREAM:
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case MENU_PLAY:
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				return true;
			case MENU_PAUSE:
				// Pause applies only when the service is on the viewed track.
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			case MENU_STOP:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev459376.app704211.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case MENU_REWIND:
				if (isPlaylistActive()) {
					// The service seeks to 0 on whatever track it holds. The saved progress is
					// cleared for the playlist's current item, and the seek bar is reset only when
					// that item is the viewed track.
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCache.setProgress(audioItem.url, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case MENU_DELETE:
				if (audioCache != null) {
					audioCache.deleteCachedFile(getCurrentFile());					
				} else {
					intent = new Intent("com.mivorio.dev459376.app704211.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev459376.app704211.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				break;
		}
		
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views and listeners are set up after super.onCreate, which installs the layout through
		// setContentView.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast27557_activity_title);
		
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// Registering the play button, the pause button and their container gives all three
			// the same long-press menu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (parentIndex == -1) {
			// Compares the package name, a dot and each array entry with this fixed name. For
			// example, with package com.mivorio.dev459376.app704211, the entry "Podcast27557"
			// matches, and its index becomes parentIndex.
			String activity_name = "com.mivorio.dev459376.app704211.Podcast27557";
			int[] array = new int[] { R.array.activity_000_classes };
			for (int n = 0; n < array.length && parentIndex == -1; ++n) {
				String[] parent_activities = getResources().getStringArray(array[n]);
				for (int i = 0, il = parent_activities.length; i < il; ++i) {
					String parent_activity = getPackageName() + "." + parent_activities[i]; 
					if (activity_name.equals(parent_activity)) {
						parentIndex = i;
						break;
					}
				}
			}			
		}
			
		if (savedInstanceState != null) {
			// The restored index stays in currentTrack, and onStart loads it once the playlist is
			// available.
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}
		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track_index = intent.getIntExtra("TRACK_INDEX", -1);
				// The Intent contains just the track index, so get the playlist from static storage
				playlist = Podcast27557_PlaylistManager.getCurrentPlaylist();
				loadTrack(track_index);
			}
		}

		Startup.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Let the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// White makes applyThemeColor take the color from the toolbar theme.
		applyThemeColor(Color.WHITE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		final int MENU_DOWNLOAD_AND_PLAY   = 11;
		final int MENU_DOWNLOAD            = 12;
		final int MENU_CANCEL_DOWNLOAD     = 13;
		final int MENU_STREAM              = 14;
		final int MENU_PLAY                = 15;
		final int MENU_PAUSE               = 16;
		final int MENU_STOP                = 17;
		final int MENU_REWIND              = 18;
		final int MENU_DELETE              = 19;
		
		super.onCreateContextMenu(menu, view, menuInfo);

		// The header and entries depend on a menu object.
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Entries are added only while both the cache and the playlist are available.
		if (audioCache != null && playlist != null) {
			boolean is_downloadable = true;
			boolean is_remote = false;
			AudioItem audioItem = playlist.getItem(currentTrack);
			// True for a remote item that is not yet complete in the cache.
			is_remote = (audioItem != null && audioItem.isRemote() && !audioCache.isComplete(getCurrentFile()));

			if (is_remote) {
				if (canDownload) {
					is_downloadable = isDownloadable(getCurrentFile());
					if (is_downloadable) {
						addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				boolean show_stream_option = false;
				String file = getCurrentFile();
				CacheItem.CacheStatus status;
				if (audioCache != null) {
					status = audioCache.getStatus(file);
					// Stream is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused.
					show_stream_option = (status != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING
							&& status != CacheItem.CacheStatus.PAUSED);
				}
				if (show_stream_option) {
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// Here audioService is null, so isCurrentTrackActive returns false and the
				// negation is true. Play is always added, and isPlaying is never called on the
				// null service.
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			}
			// Reads the seek bar field directly, so Rewind is missing until something has looked
			// the bar up.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			// Delete appears for any fully cached file, whichever branch ran above.
			if (audioCache.isComplete(getCurrentFile())) {
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The items are kept so that updateMenuItems and updateGotoTrackItem can change their
		// visibility without waiting for the menu to be rebuilt.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
			// Set the Share option as an action item
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// Save the new intent so it can be used as the default intent
			setIntent(intent);
			// Update the playlist if necessary
			Playlist playlist = Podcast27557_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			// If a track index is specified, load it
			int track_index = intent.getIntExtra("TRACK_INDEX", -1);
			// Without a TRACK_INDEX extra, the viewed track stays as it was.
			if (track_index != -1) {
				loadTrack(track_index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) { 
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.share:
				String message = "";
				// Falls back to the window title when no track is viewed.
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrack);
					if (audioItem != null) {
						String audio_title = audioItem.title;
						String artist	= audioItem.artist;
						String album	= audioItem.album;
						String date		= audioItem.date;
						boolean has_artist	= (artist != null && artist.length() > 0 ? true : false);
						boolean has_album	= (album != null && album.length() > 0 ? true : false);
						boolean has_date	= (date != null && date.length() > 0 ? true : false);
						// Builds "title (artist, album, date)" from whatever fields exist. For
						// example, title T, artist A, no album and an unparseable date give "T
						// (A)": the date counts as present, but nothing is appended for it.
						if (has_artist || has_album || has_date) {
							audio_title += " (";
							if (has_artist) {
								audio_title += artist;
								if (has_album) audio_title += ", " + album;
								if (has_date) {
									Date parsed_date = DateParser.parse(date);
									if (parsed_date != null) {
										audio_title += ", " + DateUtils.formatDateTime(this, parsed_date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (has_album) {
								audio_title += album;
								if (has_date) {
									Date parsed_date = DateParser.parse(date);
									if (parsed_date != null) {
										audio_title += ", " + DateUtils.formatDateTime(this, parsed_date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (has_date) {
								Date parsed_date = DateParser.parse(date);
								if (parsed_date != null) {
									audio_title += DateUtils.formatDateTime(this, parsed_date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							audio_title += ")";
						}
						// The trailing space separates the title from the URL appended next.
						title = audio_title + " ";
						message = title + audioItem.url;
					}
				} else {
					message = title;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The message is wrapped in the listening_to string and sent as plain text to
				// whatever app the user picks.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
				startActivity(intent);
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev459376.app704211.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				// Seek to start of current track
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCache.setProgress(audioItem.url, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case R.id.download:
				if (audioCache != null) {
					audioCache.download(getCurrentFile(), false, false);
				} else {
					intent = new Intent("com.mivorio.dev459376.app704211.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev459376.app704211.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev459376.app704211.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteCachedFile(getCurrentFile());					
				} else {
					intent = new Intent("com.mivorio.dev459376.app704211.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev459376.app704211.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the track the playlist marks as current; -1 means there is none,
					// and the user gets a toast instead.
					int track = playlist.getCurrentIndex();
					if (track != -1) {
						loadTrack(track);
					} else {
						Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
						toast.show();					
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();					
				}
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				// Shown only when the service holds this playlist and the playlist's current index
				// is set and differs from the viewed track.
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int service_track = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isServicePlaylist && service_track != -1 && service_track != currentTrack);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// The same rules as updateMenuItems, except that Cancel download also covers QUEUED files
		// here.
		if (canDownload && audioCache != null && playlist != null) {
			String file = getCurrentFile();
			boolean is_remote = false;
			AudioItem audioItem = playlist.getItem(currentTrack);
			is_remote = (audioItem != null && audioItem.isRemote() && !audioCache.isComplete(file));

			if (downloadItem != null) downloadItem.setVisible(is_remote && isDownloadable(file));
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(is_remote && isQueuedOrDownloading(file));
			if (deleteItem != null) deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCache.isComplete(getCurrentFile()));
		} else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate and loaded again in onStart.
		outState.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		// The order matters: first the playlist and track are loaded, then the play mode is read,
		// then the services are bound and the receivers registered, and finally the controls are
		// synced.
		super.onStart();

		// Get current playlist
		if (playlist == null) {
			playlist = Podcast27557_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast27557_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A track restored or viewed earlier wins over the intent's TRACK_INDEX.
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track_index = intent.getIntExtra("TRACK_INDEX", -1);
					if (track_index != -1) {
						loadTrack(track_index);
					}
				}
			}
		}
				
		// Get play mode preference
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Reconnect to service
		if (!serviceBound && !serviceBindRequested) {
			// Set before bindService, like in startAndBindAudio, so that repeated onStart calls do
			// not stack bindings.
			serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev459376.app704211.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev459376.app704211.extra.PLAYER_TYPE", 2);
			// The service is only bound here, not started, so it is kept alive by the binding.
			// startAndBindAudio also starts it so playback outlives this activity.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Reconnect to cache service
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			// BIND_AUTO_CREATE creates the cache service if needed, so its status and progress
			// data are reachable as soon as it connects.
			bindService(new Intent("com.mivorio.dev459376.app704211.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if onStop has cleared the previous one.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app704211.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev459376.app704211.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev459376.app704211.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev459376.app704211.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev459376.app704211.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app704211.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev459376.app704211.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev459376.app704211.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev459376.app704211.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app704211.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// On a first start the service is not yet connected, so this does nothing, and
		// onServiceConnected runs it again. After a restart it brings the controls back in sync.
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the cache under the same file name that onServiceConnected requested, falling back
		// to a start intent when the cache is unbound.
		if (audioCache != null) {
			audioCache.startSave("Podcast27557_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev459376.app704211.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev459376.app704211.extra.FILENAME", "Podcast27557_cache.dat");
			startService(intent);
		}
		
		// Flags are cleared with the unbind so the next onStart binds again. Every bindService
		// sets the request flag, so a binding still pending is unbound too.
		if (serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCache = null;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// The cached view references are dropped so that the lazy lookups run again after the next
		// start.
		statusText = null;
		seekBar = null;
	}
	
}
