/*
 * Shows a podcast episode list and drives playback, downloads and track info through two bound
 * services: an AudioService that plays the list and an AudioCacheService that downloads and tracks
 * episode files. onStart binds both services and registers four broadcast receivers, and onStop
 * unbinds and unregisters them, so every service field can be null outside that window. The
 * playlist is either built at once from four string-array resources in onCreate or loaded and
 * expanded by Podcast27557_PlaylistManager, whose broadcasts hand the result back; syncWithService
 * then gives the new list to the audio service. Context menu entries carry an action as their
 * group id and the list index as their item id, and onContextItemSelected dispatches on both.
 * Track info dialogs, a write-settings and storage permission flow for setting ringtones, and a
 * background CacheCheckTask that aligns cache status with playback complete the screen.
 */
package com.mivorio.dev459376.app704211;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.Adapter;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Passes itself to PodcastAdapter as the click listener, the episode click listener and the
 * context menu listener, so row taps arrive in onClick, onEpisodeClick and
 * onCreateItemContextMenu.
 */
public class Podcast27557 extends MivorioActivity implements
																							View.OnClickListener,
																							PodcastAdapter.EpisodeClickListener,
																							PodcastAdapter.ContextMenuListener
{
	// permission request codes: 1=ringtone 2=notification 3=alarm
	private static final int REQ_PERMISSION_RINGTONE = 1;
	/**
	 * Each value serves both as the pending type given to startSaveRequest and as the requestCode
	 * given to requestPermissions, which is how onRequestPermissionsResult maps a result back to a
	 * RingtoneManager type.
	 */
	private static final int REQ_PERMISSION_NOTIFICATION = 2;
	private static final int REQ_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * retries the stored pendingType and pendingIndex through startSaveRequest.
	 */
	private static final int REQ_WRITE_SETTINGS = 50;
	
	/**
	 * Context menu group ids: each entry is added with one of these as group and the row's list
	 * index as item id, and onContextItemSelected switches on the group to pick the action.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD = 11;
	private static final int GROUP_DOWNLOAD_ONLY = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE = 19;
	
	/**
	 * Ids for the managed showDialog calls: DIALOG_GET_TRACK_INFO is an indeterminate progress
	 * dialog whose onPrepareDialog starts the fetch, and DIALOG_TRACK_INFO shows the fetched
	 * fields.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Position of this screen in ActivityIndex, looked up once in onCreate; -1 means not looked up
	 * yet. It supplies the title used when share text comes out empty.
	 */
	int parentIndex = -1;
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast27557_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}
	
	/**
	 * Filled in onServiceConnected and cleared in onDestroy, so every use checks for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioCacheBinding is set before bindService and audioCacheBound on connect; onStart binds
	 * only when both are false, and onStop unbinds whenever the binding flag is set.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	private AudioCacheService audioCache;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Holds only the most recently started check; onStop cancels that one.
	 */
	private CacheCheckTask cacheCheckTask;
	
	/**
	 * The track* strings are the text DIALOG_TRACK_INFO shows; they go into the instance state so
	 * the dialog can be filled again after a configuration change.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	
	/**
	 * Item whose info is being fetched; non-null means a fetch is in progress, and it is saved as
	 * a parcelable so onCreate can tell a fetch was running.
	 */
	AudioItem pendingItem;
	/**
	 * The running track info load; the progress dialog's cancel listener and onDestroy cancel it
	 * and set it to null.
	 */
	BaseLoadTask loadTask;
	/**
	 * Url of the last stream whose status fetch returned null; while a stream's url equals it,
	 * onPrepareDialog shows empty status instead of fetching again.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the list comes through the playlist manager rather than from resources; onStop
	 * then saves it and onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or setupAdapter starts track 0 and clears it;
	 * onCreate always resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retained;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a request to show the refresh spinner made before the menu item existed;
	 * onCreateOptionsMenu shows it once refreshItem is found.
	 */
	private boolean refreshProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean refreshNeeded;
	private Playlist playlist;
	private CacheStore cacheProvider;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * A ringtone, notification or alarm request waiting on a permission; -1 in both means none,
	 * and deny, cancel or a finished request clears them.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	private Toast toast = null;
	private int windowColor = -536870913;
	private int windowTextColor = -536870913;
	/**
	 * serviceBindRequested is set on each bindService call and serviceBound on connection;
	 * startAudioService binds only when both are false.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean showShareAction = true;
	private boolean showShareOption = true;
	/**
	 * Static, so it gates the Download entries in the context menu for every instance.
	 */
	private static boolean canDownload = true;
	private boolean timeVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread; fetch callbacks use it to reach
	 * the UI.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; stays -1 when no display is returned.
	 */
	private int rotation = -1;
	
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is a LocalBinder whose serviceReference yields the running AudioService
			// itself, so calls below go straight to the service object.
			audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
			serviceBound = true;
			isDebugEnabled();
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already has a non-empty list that isSameAs ours, the service's
				// list replaces the local copy so the rows show its live index and player state; a
				// different non-empty list is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(isCacheEnabled());
						isCacheEnabled();
						PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// An empty or missing service list is replaced by this screen's list, making
					// this screen the player's source.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(isCacheEnabled());
				}
				isCacheEnabled();
				startCacheCheck();
				// A playTrack(0) asked for before the service was bound runs here, once the list
				// is in place.
				if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
			// item now that the service is known.
			supportInvalidateOptionsMenu();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCache = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
			audioCacheBound = true;
			// Asks the cache to load this screen's index file; its LOADED broadcast with the same
			// filename later triggers startCacheCheck and a redraw in AudioCacheServiceReceiver.
			audioCache.requestFile("Podcast27557_cache.dat");
			isCacheEnabled();
			// Caching is switched on in the player only while the player plays this screen's list.
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()))
				audioService.setCacheEnabled(true);
			// The adapter needs the cache to show each row's download status.
			PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(audioCache);
			startCacheCheck();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Clearing the adapter's cache reference keeps rows from reading a service that has
			// gone.
			audioCacheBound = false;
			cacheProvider = null;
			isCacheEnabled();
			PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(null);
		}
	};
	
	// toggles the visibility of the current time text
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentText != null)
			{
				if (timeVisible)
					timeCurrentText.setVisibility(View.VISIBLE);
				else
					timeCurrentText.setVisibility(View.INVISIBLE);
				// The flag flips after it is applied, so with timeVisible false the first tick
				// hides the text and the next shows it.
				timeVisible = !timeVisible;
			}
		}
	});
	
	/**
	 * Reads the player position once a second and reposts itself only while the player is playing,
	 * so pause or stop ends the loop and it must be posted again to restart.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the player has none; the text then reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(Podcast27557.this.progressUpdater, 1000L);
				}
				else
					isDebugEnabled();
			}
		}
	};
	
	/**
	 * Negative indexes, such as a row without an adapter position, are ignored.
	 */
	@Override
	public final void onEpisodeClick(int index)
	{
		if (index >= 0)
		{
			Intent intent = new Intent(this, Podcast27557_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			// The episode screen reads the list from the manager's static slot, so it is published
			// before launch; the launch itself is wrapped by Startup.showInterstitial.
			Podcast27557_PlaylistManager.setCurrentPlaylist(playlist);
			Startup.showInterstitial(this, new IntentLauncher(this, intent));
		}
	}
	
	/**
	 * Builds the per-row menu from the cache status and whether this row is the player's active
	 * track; every entry uses the row index as item id.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Starts true and is cleared below unless the service plays this list and the row is its
		// active item.
		boolean isCurrent = true;
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// Without a bound cache only the header and the share entry are added.
			if (audioCache != null)
			{
				// Remote, downloadable items that are not yet fully cached get download, stream
				// and transport entries.
				if (item != null && item.isDownloadable() && !item.isLocal() &&
						!audioCache.isComplete(item.url))
				{
					if (canDownload)
					{
						CacheItem.CacheStatus status;
						// Downloading is offered only when the status is none of QUEUED,
						// DOWNLOADING, DOWNLOADED or PLAYING; Download and Play is further left
						// out while STREAMING, so a streaming row shows only Download.
						boolean canStartDownload = audioCache != null &&
								(status = audioCache.getStatus(item.url)) != CacheItem.CacheStatus.QUEUED &&
								status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING;
						if (canStartDownload)
						{
							if (audioCache.getStatus(item.url) != CacheItem.CacheStatus.STREAMING)
								menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
							menu.add(GROUP_DOWNLOAD_ONLY, index, 0, R.string.audio_context_menu_download);
						}
					}
					
					// Cancel appears only while a download is running.
					if (audioCache != null && audioCache.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING)
						menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
					
					CacheItem.CacheStatus streamStatus;
					// Streaming is offered unless the item is already STREAMING, DOWNLOADING,
					// DOWNLOADED or PLAYING.
					boolean canStream = audioCache != null &&
							(streamStatus = audioCache.getStatus(item.url)) != CacheItem.CacheStatus.STREAMING &&
							streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
							streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
							streamStatus != CacheItem.CacheStatus.PLAYING;
					if (canStream)
						menu.add(GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
					
					if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) ||
							!playlist.isActive(index))
						isCurrent = false;
					
					// isCurrent true implies audioService is non-null, so these calls are reached
					// only with a bound service.
					if (isCurrent && audioService.isPlaying())
						menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCache.getProgress(item.url) > 0)
						menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
				}
				else
				{
					// Local, non-downloadable or fully cached items: state comes from the list's
					// playerState rather than from querying the service.
					if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) ||
							!playlist.isActive(index))
						isCurrent = false;
					
					AudioService.PlaybackState state = playlist.playerState;
					// Play is shown unless this row is the current one and already Playing.
					if (!isCurrent || state != AudioService.PlaybackState.Playing)
						menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
					if (isCurrent)
					{
						if (state == AudioService.PlaybackState.Playing ||
								state == AudioService.PlaybackState.Preparing)
							menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
						if (state != AudioService.PlaybackState.Stopped)
							menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCache.getProgress(item.url) > 0)
						menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
					
					// Only fully cached files can be deleted.
					if (item != null && audioCache.isComplete(item.url))
						menu.add(GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
				}
			}
			
			if (showShareAction)
				menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Returning from the system write-settings screen: with permission now granted, a pending
	 * request resumes in startSaveRequest, which may still ask for storage permission; otherwise
	 * the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQ_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
					startSaveRequest(pendingType, pendingIndex);
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Handles the transport and mode buttons by id; null views and unknown ids do nothing.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The list is handed to the service before the play intent so the TRACK_INDEX
				// extra refers to this list; with no list the index sent is 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(),
																	 null, this,
																	 audioService.getClass());
				intent.putExtra("com.mivorio.dev459376.app704211.extra.TRACK_INDEX",
												playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev459376.app704211.extra.PLAYER_TYPE", 2);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(),
																null, this,
																audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(),
																null, this,
																audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list the service moves tracks; otherwise only the local
			// cursor moves and the rows are redrawn.
			if (isPlayingFromPlaylist())
				startService(new Intent(audioService.getPreviousAction(),
																null, this,
																audioService.getClass()));
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this,
												 R.string.error_no_playlist,
												 Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingFromPlaylist())
				startService(new Intent(audioService.getNextAction(),
																null, this,
																audioService.getClass()));
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.Advance.MANUAL);
					Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this,
												 R.string.error_no_playlist,
												 Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.Shuffle mode = getPlaybackMode();
			if (mode == Playlist.Shuffle.SEQUENTIAL)
			{
				mode = Playlist.Shuffle.SHUFFLE;
				String toastText = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				mode = Playlist.Shuffle.SEQUENTIAL;
				String toastText = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode applies, stores
			// and toasts each step.
			Playlist.Repeat mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.Repeat.ONE_TRACK,
												getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.Repeat.ALL_TRACKS,
												getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.Repeat.OFF,
												getString(R.string.repeat_is_off));
					break;
					
				default:
					break;
			}
		}
	}
	
	/**
	 * The item id is the row index set in onCreateItemContextMenu; an id of -1 or an unknown group
	 * falls through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		int index = item.getItemId();
		if (index != -1)
		{
			handled = true;
			switch (item.getGroupId())
			{
				// Setting a sound first needs write-settings permission on API 23 and up; without
				// it the user is sent to grant it, and onActivityResult resumes the request.
				case GROUP_RINGTONE:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							startSaveRequest(REQ_PERMISSION_RINGTONE, index);
						else								// need write settings permission
							startWriteSettingsRequest(REQ_PERMISSION_RINGTONE, index);
					}
					break;
					
				case GROUP_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							startSaveRequest(REQ_PERMISSION_NOTIFICATION, index);
						else								// need write settings permission
							startWriteSettingsRequest(REQ_PERMISSION_NOTIFICATION, index);
					}
					break;
					
				case GROUP_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							startSaveRequest(REQ_PERMISSION_ALARM, index);
						else								// need write settings permission
							startWriteSettingsRequest(REQ_PERMISSION_ALARM, index);
					}
					break;
					
				case GROUP_SHARE:
					if (showShareAction)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item1 = playlist.getItem(index);
							if (item1 != null)
							{
								// Falls back to the parent screen's title when the item yields no
								// text.
								String text = getListeningToText(item1);
								if (text.length() == 0)
									text = getString(R.string.listening_to,
																	 ActivityIndex.getTitle(this, parentIndex));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this,
															 R.string.error_could_not_get_selected_item,
															 Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this,
														 R.string.error_no_playlist,
														 Toast.LENGTH_LONG).show();
						
						if (intent != null)
							startActivity(intent);
					}
					break;
					
				// Stores the item and opens the progress dialog; the fetch itself starts in
				// onPrepareDialog for that dialog.
				case GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							item1.kind.isStream();
							pendingItem = item1;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
					
				// Stream items are never downloaded. With the cache bound it is called directly;
				// otherwise a DOWNLOAD intent starts the cache service with AUTOPLAY true, and the
				// DOWNLOADED broadcast then starts playback.
				case GROUP_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isDownloadable() && !item1.kind.isStream())
						{
							if (audioCache != null)
								audioCache.download(item1.url, false, true);
							else
							{
								Intent intent = new Intent("com.mivorio.dev459376.app704211.AudioCache.action.DOWNLOAD",
																					 null, getApplicationContext(),
																					 AudioCacheService.class);
								intent.putExtra("com.mivorio.dev459376.app704211.extra.FROM_URI", item1.url);
								intent.putExtra("com.mivorio.dev459376.app704211.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
					
				case GROUP_DOWNLOAD_ONLY:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isDownloadable() && !item1.kind.isStream())
						{
							// The third argument is false here and true in GROUP_DOWNLOAD, as the
							// AUTOPLAY extra is in the intent path.
							if (audioCache != null)
								audioCache.download(item1.url, false, false);
							else
							{
								Intent intent = new Intent("com.mivorio.dev459376.app704211.AudioCache.action.DOWNLOAD",
																					 null, getApplicationContext(),
																					 AudioCacheService.class);
								intent.putExtra("com.mivorio.dev459376.app704211.extra.FROM_URI", item1.url);
								intent.putExtra("com.mivorio.dev459376.app704211.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
					
				case GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCache != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
							audioCache.cancelDownload(item1.url);
					}
					break;
					
				case GROUP_STREAM:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
					
				case GROUP_PLAY:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
					
				// Pause and stop act only on the service's active track of this list; for any
				// other row nothing happens.
				case GROUP_PAUSE:
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isActive(index))
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						startService(new Intent(audioService.getPauseAction(),
																		null, this,
																		audioService.getClass()));
					}
					break;
					
				case GROUP_STOP:
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isActive(index))
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						startService(new Intent(audioService.getStopAction(),
																		null, this,
																		audioService.getClass()));
					}
					break;
					
				// The active track is sought to 0 and its saved progress cleared; other rows only
				// lose saved progress. Rows are redrawn unless there was no cache to update.
				case GROUP_REWIND:
					if (audioService != null && playlist != null)
					{
						boolean needToSetProgress = true;
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isActive(index))
						{
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							audioService.seekTo(0);
							if (audioCache != null)
								audioCache.setProgress(playlist.getUrl(index), 0);
						}
						else if (audioCache != null)
							audioCache.setProgress(playlist.getUrl(index), 0);
						else
							needToSetProgress = false;
						
						if (needToSetProgress)
						{
							Adapter<?> adapter =recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
					
				// Removes the cached file, through the bound cache or a DELETE intent to the cache
				// service; the DELETED broadcast then shows a toast.
				case GROUP_DELETE:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							if (audioCache != null)
								audioCache.deleteCachedFile(item1.url);
							else
							{
								Intent intent = new Intent("com.mivorio.dev459376.app704211.AudioCache.action.DELETE",
																					 null, getApplicationContext(),
																					 AudioCacheService.class);
								intent.putExtra("com.mivorio.dev459376.app704211.extra.FROM_URI", item1.url);
								startService(intent);
							}
						}
					}
					break;
					
				default:
					handled = false;
					break;
			}
		}
		
		// Unhandled items go to the superclass so its own context entries still work.
		return handled || super.onContextItemSelected(item);
	}
	
	/**
	 * Sets up the list view, restores dialog and refresh state, then either asks the manager to
	 * load a saved list or builds the list at once from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast27557_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (parentIndex == -1) parentIndex = ActivityIndex.find(this);
		
		boolean creatingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys read here must match those written in onSaveInstanceState, including the
			// spelling of LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a track info fetch was running when the state was saved;
			// the playlist load below then skips its cache age.
			if (pendingItem != null)
				creatingTrackInfo = true;
			
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingRefresh = false;
		// While the manager is already expanding, its later broadcast supplies the list, so none
		// is built here.
		if (!Podcast27557_PlaylistManager.isExpanding(this))
		{		// no saved playlist so we probably need to refresh
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// One day, or 0 while track info is being restored or shown.
				long maxAge = creatingTrackInfo || showingTrackInfo ?
											0L : DateUtils.DAY_IN_MILLIS;
				startPlaylistLoad(maxAge);
			}
			else
			{		// non-expandable playlist hasn't been loaded so let's create it now
				// Non-expandable list: the items come from four parallel string arrays, one entry
				// each per track.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast27557/podcast_playlist_704211_459376_27557";
				expander.state = Playlist.PlaylistExpander.State.STARTED;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Podcast27557_track_files);
				String[] titles = resources.getStringArray(R.array.Podcast27557_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Podcast27557_track_descriptions);
				String[] types = resources.getStringArray(R.array.Podcast27557_track_types);
				expander.items = null;
				expander.state = Playlist.PlaylistExpander.State.STARTED;
				load:
				{
					// The arrays must all exist and have equal length; otherwise items stays null
					// and the list is built with no items, still marked FINISHED.
					if (files != null && titles != null && descriptions != null && types != null &&
							files.length == titles.length && files.length == descriptions.length &&
							files.length == types.length)
					{
						expander.items = new ArrayList<>(files.length);
						for (int i = 0; i < files.length; i++)
						{
							if (expander.state == Playlist.PlaylistExpander.State.CANCELLED)
								break load;
							
							// valueOf throws IllegalArgumentException when a types entry is not
							// the name of an AudioItem.Kind constant.
							AudioItem.Kind kind = AudioItem.Kind.valueOf(types[i]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.file = files[i];
							itemBuilder.title = titles[i];
							itemBuilder.description = descriptions[i];
							itemBuilder.kind = kind;
							expander.items.add(itemBuilder.build());
						}
					}
					expander.timestamp = System.currentTimeMillis();
					expander.state = Playlist.PlaylistExpander.State.FINISHED;
				}
				
				expander.updateMode = Playlist.UpdateMode.MANUAL;
				expander.shuffle = getPlaybackMode();
				expander.repeat = Playlist.Repeat.OFF;
				expander.itemClassName = "com.mivorio.dev459376.app704211.Podcast27557_Episode";
				playlist = expander.build();
				
				setupAdapter();
			}
		}
		else
		{
			// Recomputes the refresh flags only on a fresh start; after rotation the restored
			// values are kept.
			if (savedInstanceState == null)
			{		// don't do this on screen rotation
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
			}
			// A load already running in the manager shows the spinner, or defers it until the menu
			// exists.
			if (Podcast27557_PlaylistManager.isLoading(this))
				showRefreshProgress();
		}
		
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Startup.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
	}
	
	/**
	 * Lowercases the type name, giving podcast_event.
	 */
	private static String getEventName()
	{
		String type = "Podcast".toLowerCase();
		return type + "_event";
	}
	
	/**
	 * Builds the two managed dialogs; their content is filled in onPrepareDialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Kept in trackInfoView so onPrepareDialog can fill its fields and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.params.title = builder.params.context.getText(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Both closing paths clear showingTrackInfo, so a later save no longer
						// asks for the dialog to come back.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
				
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the running load and removes the dialog, so the next
						// showDialog builds and prepares a fresh one; with no load running the
						// cancel does nothing more.
						if (loadTask != null)
						{
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// Pins the share item to the toolbar with its own icon; otherwise the item is removed.
		if (showShareOption)
		{
			MenuItem micon = menu.findItem(R.id.share);
			if (micon != null)
			{
				micon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (micon != null)
				{
					micon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					micon.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// The refresh item is kept only when refreshNeeded; a spinner asked for earlier is shown
		// now that the item exists.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgress)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);		// sets toolbar text color
	}
	
	/**
	 * Cancels the running fetch so its listener cannot show dialogs on a finished screen.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		
		pendingItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
				
			case R.id.share:
			{
				// Share text prefers the service's current track: its title unless it is the
				// no_track placeholder, then a space and its url, so title Ep1 gives the
				// listening_to text for Ep1 followed by the url.
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null)
					{
						if (text.length() > 0)
							text += " ";
						text += item1.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = getListeningToText(playlist.getCurrentItem());
				}
				
				if (text.length() == 0)
					text = getString(R.string.listening_to, ActivityIndex.getTitle(this, parentIndex));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(),
																	null, this,
																	audioService.getClass()));
				break;
				
			case R.id.refresh:
			{
				// The scroll position is saved first so the rebuilt list can return to it in
				// setupAdapter.
				saveListState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Both shuffle items report themselves unhandled, so the superclass receives them.
			case R.id.shuffle_mode_on:
			{
				Playlist.Shuffle mode = Playlist.Shuffle.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.Shuffle mode = Playlist.Shuffle.SEQUENTIAL;
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.Repeat.OFF, null);
				else
					handled = false;
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
				else
					handled = false;
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
				else
					handled = false;
				break;
				
			// Opens the episode screen on the service's current track only when the service plays
			// this list; this is the same test onPrepareOptionsMenu uses for the item's
			// visibility.
			case R.id.goto_current_track:
			{
				boolean ok = false;
				if (playlist != null)
				{
					if (audioService != null)
					{
						boolean isSame = playlist.isSameAs(audioService.getPlaylist());
						int index = playlist.getCurrentIndex();
						if (isSame && index != -1)
						{
							Intent intent = new Intent(this, Podcast27557_Episode.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("TRACK_INDEX", index);
							Podcast27557_PlaylistManager.setCurrentPlaylist(playlist);
							startActivity(intent);
							ok = true;
						}
					}
				}
				
				if (!ok)
					Toast.makeText(this,
												 R.string.no_current_track,
												 Toast.LENGTH_LONG).show();
				break;
			}
			default:
				handled = false;
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Stores the scroll position, player state and current track each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListState();
		retained = false;
	}
	
	/**
	 * Fills the track info dialog from the stored fields, or starts the fetch when the progress
	 * dialog is about to appear.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Each optional section shows heading, divider and text only when its string is
			// non-empty; otherwise all three are GONE so no empty heading remains.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text;
				View heading;
				View line;
				
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					if (trackTitle != null && trackTitle.length() > 0)
						text.setText(trackTitle);
					else
						text.setText(getString(R.string.track_has_no_title));
				}
				
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out, restoring the
						// position saved in onSaveInstanceState.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO)
		{
			// Streams fetch listener status through TrackInfoFetcher; other items read tags from
			// an asset or a remote file. Every path ends by removing the progress dialog.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.kind.isStream())
				{
					// A stream whose last fetch failed is shown with empty status at once instead
					// of being fetched again.
					if (isNewBadHtml(item.url))
					{
						pendingItem = item;
						TrackInfoFetcher.Listener listener = new TrackInfoFetcher.Listener()
						{
							@Override
							public void onStatusLoaded(StreamStatus status)
							{
								// A null status marks this url as lastBadHtml and is shown as
								// empty status.
								if (status == null)
								{
									lastBadHtml = item.url;
									status = StreamStatus.empty();
								}
								showTrackInfo(item, status);
							}
						};
						TrackInfoFetcher fetcher = new TrackInfoFetcher(listener);
						loadTask = fetcher;
						fetcher.execute(new String[] { item.url });
					}
					else
					{		// configuration and html didn't change
						showTrackInfo(item, StreamStatus.empty());
					}
				}
				else
				{
					pendingItem = item;
					
					BaseLoadTask.Listener listener = new BaseLoadTask.Listener()
					{
						@Override
						public void onTrackInfoLoaded(TrackInfo info)
						{
							loadTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
							
							// The fetched title wins when non-empty, else the playlist title;
							// artist, album and year become empty strings when nothing was loaded.
							trackTitle = info != null && info.title != null && info.title.length() > 0 ?
													 info.title : item.title;
							trackArtist = info != null ? info.artist : "";
							trackAlbum = info != null ? info.album : "";
							trackYear = info != null ? info.year : "";
							trackShoutcast = "";
							trackDescription = item.description;
							
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset())
					{
						AssetTrackInfoLoader loader = new AssetTrackInfoLoader(listener);
						loadTask = loader;
						try
						{
							String path = item.url;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
							{
								// Assets live under the list's folder, so folder audio and url
								// ep1.mp3 open audio/ep1.mp3.
								path = folder + '/' + path;
							}
							loader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
							loadTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GET_TRACK_INFO);
									}
								});
						}
					}
					else
					{
						RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(listener);
						loadTask = loader;
						loader.execute(new String[] { item.url });
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				});
			}
		}
	}
	
	/**
	 * The go-to-current-track item is visible only when the service plays this list and it has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			if (playlist != null)
			{
				if (audioService != null)
				{
					boolean sameListData = playlist.isSameAs(audioService.getPlaylist());
					boolean playerActive = playlist.getCurrentIndex() != -1;
					visible = sameListData && playerActive;
				}
			}
			item.setVisible(visible);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code equals the pending type, so a grant sets that kind of sound for
	 * pendingIndex; the pending request is cleared in every case, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQ_PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case REQ_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case REQ_PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}
	
	/**
	 * Only manager-driven lists reload on return: EXPANDED status rebuilds the list, SAVED reloads
	 * the saved file when under a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			Startup.refreshAds();
			
			PlaylistStatus status = Podcast27557_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = DateUtils.DAY_IN_MILLIS;
				startPlaylistLoad(maxAge);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Marks that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys onCreate reads back; the dialog's scroll position is taken from the live
	 * view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the player and the cache service and registers the four receivers; each step is
	 * guarded so a repeated onStart does not bind or register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		startAudioService();
		// The binding flag is set before bindService so another onStart before the connection
		// arrives does not bind again.
		if (!audioCacheBound && !audioCacheBinding)
		{
			audioCacheBinding = true;
			bindService(new Intent("com.mivorio.dev459376.app704211.AudioCache.action.START",
														 null, this, AudioCacheService.class),
									audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheReceiver == null)
		{
			// Cache broadcasts: download results, status changes, cache file loads, cancels and
			// errors, handled in AudioCacheServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app704211.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, filter);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app704211.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev459376.app704211.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev459376.app704211.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev459376.app704211.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev459376.app704211.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app704211.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev459376.app704211.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		// Playlist manager broadcasts announce a loaded, missing, saved or expanded list, or an
		// error.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
	}
	
	/**
	 * Saves a manager-driven list unless a save is already running, stops the cache check, then
	 * releases both services and all receivers so nothing reaches a stopped screen.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Podcast27557_PlaylistManager.isSaving(this))
			savePlaylist();
		
		if (cacheCheckTask != null)
		{
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}		
		// Every bindService sets the request flag, so a binding still pending is unbound too.
		if (serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The adapter's cache reference is cleared because the cache service is unbound just
		// below.
		PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCache(null);
		if (audioCacheBinding)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Views are dropped so the next use finds them again in the current layout.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	
	/**
	 * A darkVibrantColor of -1 is ignored and the previous toolbarColor is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(final int darkVibrantColor,
																		 final int lightVibrantColor)
	{
		if (darkVibrantColor != -1)
		{
			toolbarColor = darkVibrantColor;
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	private static boolean isDebugEnabled()
	{
		return false;
	}
	
	private static boolean isNowPlayingShown()
	{
		return false;
	}
	
	/**
	 * Returns true in all cases, so each setCacheEnabled(isCacheEnabled()) call passes true.
	 */
	private static boolean isCacheEnabled()
	{
		return true;
	}
	
	private static boolean isAutoPlayEnabled()
	{
		return false;
	}
	
	/** The mode that setRepeatMode stored, OFF until one is chosen. */
	private Playlist.Repeat getRepeatMode()
	{
		// Reads the same preferences file and key that setRepeatMode writes; valueOf throws if the
		// stored text is not the name of a Repeat constant.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev459376.app704211.SoundBoardActivity",
																									 Context.MODE_PRIVATE);
		return Playlist.Repeat.valueOf(prefs.getString("REPEAT_MODE", "OFF"));
	}
	
	private static String formatTime(int position)
	{
		return TimeFormatter.formatPosition(position);
	}
	
	/**
	 * True only with a bound cache, a non-empty url and an existing file at the path the cache
	 * gives for that url.
	 */
	private boolean isCachedFileAvailable(String url)
	{
		return audioCache != null && url != null && url.length() > 0 &&
					 new File(audioCache.getPath(url)).exists();
	}
	
	/**
	 * Finds the view on first use and silently skips when the layout has none.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentText == null)
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(text);
	}
	
	/**
	 * Each call starts a new task and replaces the field, so only the latest one can be cancelled
	 * in onStop.
	 */
	private void startCacheCheck()
	{
		cacheCheckTask = new CacheCheckTask();
		if (cacheCheckTask != null)
			cacheCheckTask.execute();
	}
	
	/**
	 * Binds at most once per bind cycle; BIND_AUTO_CREATE creates the service if it is not
	 * running, and the connection callback fills audioService.
	 */
	private void startAudioService()
	{
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev459376.app704211.audio.action.START",
																 null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev459376.app704211.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Expands the refresh item's action view as a spinner, or records the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshProgress = false;
		}
		else
			refreshProgress = true;		// show it once the menu item exists
	}
	
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		refreshProgress = false;
	}
	
	/**
	 * Asks the manager to load the saved list file if it is younger than maxAge milliseconds; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.action.LOAD",
															 null, this,
															 Podcast27557_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.FILENAME", "Podcast27557_playlist.json");
		intent.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * True when the player holds a list that isSameAs this screen's list; transport buttons and
	 * service broadcasts depend on it.
	 */
	private boolean isPlayingFromPlaylist()
	{
		return audioService != null && playlist != null &&
					 playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * True for a non-null url that differs from lastBadHtml, so with lastBadHtml null any url is
	 * new; a null url is never new.
	 */
	private boolean isNewBadHtml(String url)
	{
		boolean isNewBadHtml = false;
		if (url == null)
			isNewBadHtml = false;
		else
			isNewBadHtml = !url.equals(this.lastBadHtml);
		return isNewBadHtml;
	}
	
	/**
	 * From API 23 changing a system sound needs the user's write-settings grant; older versions
	 * always allow it.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	
	/**
	 * Applies the mode to the player and the list, stores it for getRepeatMode, and shows the
	 * toast text if any; the single toast is reused, so quick taps replace its text instead of
	 * queuing toasts.
	 */
	private void setRepeatMode(Playlist.Repeat mode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev459376.app704211.SoundBoardActivity",
																									 Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
		{
			if (toastText != null && toastText.length() > 0)
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(String message,
																 DialogInterface.OnClickListener listener,
																 DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * With a status, the title gets the stream title after two line breaks, so Show and Song give
	 * Show, a blank line, then Song, and the shoutcast text lists online state, listeners, peak,
	 * maximum and bitrate on five lines; artist, album and year are always emptied.
	 */
	private void setTrackInfo(AudioItem item, StreamStatus status)
	{
		if (status != null && status != StreamStatus.empty())
		{
			String NL = System.getProperty("line.separator");
			
			if (status.getTitle().length() > 0)
				trackTitle = item.title + NL + NL + status.getTitle();
			else
				trackTitle = item.title;
			
			String statusOnline = status.online != 0 ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline);
			trackShoutcast = statusOnline + NL +
											 getString(R.string.metadata_current_listeners,
																 status.currentListeners, status.uniqueListeners) + NL +
											 getString(R.string.metadata_peak_listeners, status.peakListeners) + NL +
											 getString(R.string.metadata_max_listeners, status.maxListeners) + NL +
											 getString(R.string.metadata_bitrate, status.bitrate);
		}
		else
		{
			trackTitle = item.title;
			trackShoutcast = "";
		}
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}
	
	/**
	 * Pending state is cleared at once, but the dialog work is posted to the handler so it runs on
	 * the main thread whatever thread the listener calls from.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStatus status)
	{
		loadTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.url);
				}
			});
	}
	
	// These serve Podcast27557_TrackLoadListener, Podcast27557_TrackResultCallback,
	// Podcast27557_EmptyTrackInfoRunnable and Podcast27557_TrackInfoErrorRunnable, which nothing
	// creates; each static helper below does one step of onTrackInfoLoaded.
	String loadError;
	String trackUrl;
	int trackDuration;
	
	/**
	 * Shows the tags loaded for the item, as onTrackInfoLoaded does.
	 */
	static void showLoadedTrackInfo(Podcast27557 p, AudioItem item, TrackInfo info)
	{
		clearPendingLoad(p);
		p.removeDialog(DIALOG_GET_TRACK_INFO);
		p.trackTitle = info != null && info.title != null && info.title.length() > 0 ?
									 info.title : item.title;
		p.trackArtist = info != null ? info.artist : "";
		p.trackAlbum = info != null ? info.album : "";
		p.trackYear = info != null ? info.year : "";
		p.trackShoutcast = "";
		p.trackDescription = item.description;
		resetTrackInfoScroll(p);
		p.showingTrackInfo = true;
		p.showDialog(DIALOG_TRACK_INFO);
	}
	
	/**
	 * Empties the fields the callers do not fill: year and description.
	 */
	static void clearYearAndDescription(Podcast27557 p)
	{
		p.trackYear = "";
		p.trackDescription = "";
	}
	
	/**
	 * The same two resets that start showTrackInfo.
	 */
	static void clearPendingLoad(Podcast27557 p)
	{
		p.loadTask = null;
		p.pendingItem = null;
	}
	
	static void resetTrackInfoScroll(Podcast27557 p)
	{
		p.trackInfoScrollY = 0;
	}
	
	/**
	 * Builds share text as title, optional details in brackets and url; title Ep, artist A and a
	 * date give Ep (A, formatted date) followed by the url. Without a title only the url is used,
	 * and a null item gives an empty location.
	 */
	private String getListeningToText(AudioItem item)
	{
		String location = "";
		
		if (item == null)
			location = "";
		else
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + DateUtils.formatDateTime(this,
																											 DateParser.parse(year).getTime(),
																											 DateUtils.FORMAT_SHOW_DATE |
																											 DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + DateUtils.formatDateTime(this,
																											 DateParser.parse(year).getTime(),
																											 DateUtils.FORMAT_SHOW_DATE |
																											 DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasYear)
					{
						title += DateUtils.formatDateTime(this,
																							DateParser.parse(year).getTime(),
																							DateUtils.FORMAT_SHOW_DATE |
																							DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				
				if (title.length() > 0)
					title += " ";
				location = title + item.url;
			}
			else
			{
				String path = item.url;
				if (path != null && path.length() > 0)
					location = item.url;
				else
					location = "";
			}
		}
		
		return getString(R.string.listening_to, location);
	}
	
	/**
	 * Publishes an empty list with this screen's id and modes, then asks the manager to expand it
	 * from the four resource arrays and save the result; PLAYLIST_EXPANDED later delivers it.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.action.EXPAND",
															 null, getApplicationContext(),
															 Podcast27557_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast27557/podcast_playlist_704211_459376_27557";
		expander.updateMode = Playlist.UpdateMode.MANUAL;
		expander.shuffle = getPlaybackMode();
		expander.repeat = Playlist.Repeat.OFF;
		expander.itemClassName = "com.mivorio.dev459376.app704211.Podcast27557_Episode";
		Podcast27557_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.FILES_RES_ID",
										R.array.Podcast27557_track_files);
		intent.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.TITLES_RES_ID",
										R.array.Podcast27557_track_titles);
		intent.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
										R.array.Podcast27557_track_descriptions);
		intent.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.TRACK_TYPES_RES_ID",
										R.array.Podcast27557_track_types);
		intent.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.FILENAME", "Podcast27557_playlist.json");
		intent.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		showRefreshProgress();
	}
	
	// hands the new playlist to the audio service, keeping the track that is currently playing
	private void syncWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				// The equality below compares every descriptive field and the item list, unless
				// both references are the same object.
				Playlist.clearCache();
				Playlist current = playlist;
				boolean equal;
				if (current == oldPlaylist)
					equal = true;
				else if (current instanceof Playlist)
				{
					equal = ObjectUtils.equal(oldPlaylist.title, current.title) &&
									ObjectUtils.equal(oldPlaylist.itemClassName, current.itemClassName) &&
									ObjectUtils.equal(oldPlaylist.sourceUrl, current.sourceUrl) &&
									ObjectUtils.equal(oldPlaylist.folder, current.folder) &&
									ObjectUtils.equal(oldPlaylist.shuffle, current.shuffle) &&
									ObjectUtils.equal(oldPlaylist.updateMode, current.updateMode) &&
									ObjectUtils.equal(oldPlaylist.repeatMode, current.repeatMode) &&
									ObjectUtils.equal(oldPlaylist.updateTime, current.updateTime) &&
									ObjectUtils.equal(oldPlaylist.items, current.items) &&
									ObjectUtils.equal(oldPlaylist.id, current.id);
				}
				else
					equal = false;
				
				// When the player's list differs from this screen's list and is not the same list
				// as the new one, the player keeps its own list and nothing is handed over.
				if (!equal)
				{
					if (!oldPlaylist.isSameAs(newPlaylist))
						return;
					
					// Finds the player's current item in the new list, first by equals and then by
					// url, so the new list keeps the track that is playing; an index not found is
					// not applied.
					int oldIndex = oldPlaylist.getCurrentIndex();
					if (oldIndex == -1 ||
							!AudioItem.isSame(oldPlaylist.getItem(oldIndex),
																audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							oldIndex = -1;
							if (newPlaylist.items != null && currentItem != null)
							{
								for (int i = 0, amax = newPlaylist.items.size(); i < amax; i++)
								{
									if (currentItem.equals(newPlaylist.items.get(i)))
									{
										oldIndex = i;
										break;
									}
								}
							}
							if (oldIndex == -1)
								oldIndex = newPlaylist.indexOf(currentItem.url);
						}
						else
							oldIndex = -1;
					}
					
					if (newPlaylist.isValidIndex(oldIndex))
					{
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				
				// The new list inherits the player's state so rows show playing or paused
				// correctly.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Receives the playlist manager's results and installs the new list in the screen and, where
	 * it applies, in the player.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean sameAsService = true;
				// Read as service missing, or service holding a list that is not this one; a
				// service with no list counts as the same.
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(Podcast27557.this.playlist))
				{
					sameAsService = false;
				}
				// The stored repeat mode and shuffle mode override whatever the loaded list
				// carried.
				Playlist.Repeat repeat = getRepeatMode();
				Playlist.Shuffle shuffle = getPlaybackMode();
				Playlist playlist = Podcast27557_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Podcast27557.this.playlist = playlist;
					Podcast27557.this.playlist.repeatMode = repeat;
					Podcast27557.this.playlist.shuffle = shuffle;
					syncWithService(Podcast27557.this.playlist);
					
					setupAdapter();
					// A freshly loaded list is saved again through the manager.
					savePlaylist();
					
					if (sameAsService)
					{
						audioService.setPlaylist(Podcast27557.this.playlist);
						audioService.playerType = 2;
					}
					
					isAutoPlayEnabled();
					isDebugEnabled();
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{		// refresh the playlist
				// No saved list could be loaded, so a full expansion is started.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean sameAsService = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(Podcast27557.this.playlist))
				{
					sameAsService = false;
				}
				Playlist.Repeat repeat = getRepeatMode();
				Playlist.Shuffle shuffle = getPlaybackMode();
				Playlist playlist = Podcast27557_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Podcast27557.this.playlist = playlist;
					Podcast27557.this.playlist.repeatMode = repeat;
					Podcast27557.this.playlist.shuffle = shuffle;
					syncWithService(Podcast27557.this.playlist);
					
					setupAdapter();
					
					if (sameAsService)
					{
						audioService.setPlaylist(Podcast27557.this.playlist);
						audioService.playerType = 2;
					}
					
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
				
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				;
			else if ("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for an unknown status name; only ERROR_EXPANDING ends the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev459376.app704211.SetRingtoneService.RINGTONE_SET".equals(action))
				;
			else if ("com.mivorio.dev459376.app704211.SetRingtoneService.ERROR".equals(action))
				;
		}
	}
	
	/**
	 * Reacts to cache events by redrawing rows, starting autoplay downloads, or showing toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
			String action = intent.getAction();
			if ("com.mivorio.dev459376.app704211.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev459376.app704211.AudioCache.broadcast.DOWNLOADED".equals(action) ||
							 "com.mivorio.dev459376.app704211.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					// Download results for urls outside this list are ignored.
					int index = playlist != null ? playlist.indexOf(uri) : -1;
					if (index != -1)
					{
						// AUTOPLAY comes from the download request: the player gets this list and
						// plays the finished item by index, and startAudioService binds if the
						// screen is not bound yet.
						if (intent.getBooleanExtra("com.mivorio.dev459376.app704211.extra.AUTOPLAY", false))
						{
							if (audioService != null)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setCacheEnabled(isCacheEnabled());
							}
							Intent i = new Intent("com.mivorio.dev459376.app704211.audio.action.PLAY",
																		null, Podcast27557.this,
																		AudioService.class);
							i.putExtra("com.mivorio.dev459376.app704211.extra.TRACK_INDEX", index);
							i.putExtra("com.mivorio.dev459376.app704211.extra.PLAYER_TYPE", 2);
							startService(i);
							startAudioService();
						}
					}
				}
			}
			else if ("com.mivorio.dev459376.app704211.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (playlist != null && playlist.indexOf(uri) != -1)
					{
						Toast.makeText(Podcast27557.this,
													 R.string.downloaded_file_deleted,
													 Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev459376.app704211.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FILENAME");
				// Only this screen's cache file triggers a status check and redraw.
				if (filename != null && filename.equals("Podcast27557_cache.dat"))
				{
					startCacheCheck();
					
					Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev459376.app704211.AudioCache.broadcast.CANCELLED".equals(action))
				;
			else if ("com.mivorio.dev459376.app704211.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
				{
					Toast.makeText(Podcast27557.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Service events are ignored unless the player plays this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingFromPlaylist())
			{
				if ("com.mivorio.dev459376.app704211.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev459376.app704211.extra.PLAYER_TYPE", 0);
					
					Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev459376.app704211.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// Position broadcasts keep the seek bar and time text current without the
						// polling loop.
						int position = intent.getIntExtra("com.mivorio.dev459376.app704211.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(formatTime(position));
					}
					else
						isDebugEnabled();
				}
				else if ("com.mivorio.dev459376.app704211.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					isNowPlayingShown();
				}
				else if ("com.mivorio.dev459376.app704211.broadcast.TRACK_CHANGED".equals(action))
					;
				else if ("com.mivorio.dev459376.app704211.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.ERROR_MESSAGE");
					if (message != null)
						setStatusText(message);
				}
			}
		}
	}
	
	/**
	 * The last status message; it is saved in the instance state and restored into the track_title
	 * view.
	 */
	String statusText;
	
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	/**
	 * Makes index current, hands the list to the player and asks it to play; the item comes from
	 * the adapter's list, which setupAdapter keeps equal to this list.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			Intent intent = new Intent(audioService.getPlayAction(),
																 null, this,
																 audioService.getClass());
			intent.putExtra("com.mivorio.dev459376.app704211.extra.TRACK_INDEX", index);
			
			// Saved progress of zero or more is sent as SEEK_TO so playback resumes where it
			// stopped.
			if (audioCache != null)
			{
				int progress = audioCache.getProgress(item.url);
				if (progress >= 0)
					intent.putExtra("com.mivorio.dev459376.app704211.extra.SEEK_TO", progress);
			}
			
			startService(intent);
			trackTitleView = null;
			
			// The play intent doubles as the bind intent when the service is not bound yet.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Needs mounted external storage; live streams are refused, and TYPE_RINGTONE is refused on a
	 * device whose phone type is NONE. Success or failure returns as a SetRingtoneService
	 * broadcast.
	 */
	private void setRingtone(int index, int type)
	{
		String storage = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storage))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					if (item.kind.isStream())
					{
						String status =
								getString(R.string.unable_to_set_live_stream,
													getRingtoneTypeName(type));
						Toast.makeText(this, status,
													 Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean onPhone = true;
						TelephonyManager systemService =
								(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (systemService != null)
							onPhone = systemService.getPhoneType() !=
												TelephonyManager.PHONE_TYPE_NONE;
						
						if (onPhone || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev459376.app704211.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev459376.app704211.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev459376.app704211.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{		// wifi-only device can't have a ringtone
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
														 Toast.LENGTH_LONG).show();
						}
					}
				}
				else
					Toast.makeText(this,
												 R.string.error_could_not_get_selected_item,
												 Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,
											 Toast.LENGTH_LONG).show();
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
																 getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName = "";
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}
	
	/**
	 * Stores the request, then either asks for storage permission, showing a rationale first when
	 * Android wants one, or sets the sound at once when permission is already granted; the type
	 * doubles as the permission request code.
	 */
	private void startSaveRequest(final int type, final int index)
	{
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(Podcast27557.this,
																					Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast27557.this,
																															Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								// Uses pendingType, which holds the type stored on entry unless
								// another request replaced it meanwhile.
								ActivityCompat.requestPermissions(Podcast27557.this,
																								  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
																								  pendingType);
								break;
								
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
				
				showConfirmDialog(getString(R.string.file_save_permission_request),
													listener,
													new DialogInterface.OnCancelListener()
													{
														@Override
														public final void onCancel(DialogInterface dialog)
														{
															pendingType = -1;
															pendingIndex = -1;
														}
													});
			}
			else
			{				// no rationale to show, go directly to permission request
				ActivityCompat.requestPermissions(Podcast27557.this,
																	  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
																	  type);
			}
		}
		else
		{		// we have WRITE_EXTERNAL_STORAGE so we can save file
			switch (type)
			{
				case REQ_PERMISSION_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case REQ_PERMISSION_NOTIFICATION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case REQ_PERMISSION_ALARM:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
					
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	
	/**
	 * Sends the user to the system write-settings screen for this package; the result returns
	 * through onActivityResult under REQ_WRITE_SETTINGS.
	 */
	private void startWriteSettingsRequest(final int type, final int index)
	{
		pendingType = type;
		pendingIndex = index;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.mivorio.dev459376.app704211");
						intent.setData(uri);
						startActivityForResult(intent, REQ_WRITE_SETTINGS);
						break;
						
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
											listener,
											new DialogInterface.OnCancelListener()
											{
												@Override
												public final void onCancel(DialogInterface dialog)
												{
													pendingType = -1;
													pendingIndex = -1;
												}
											});
	}
	
	/**
	 * Runs off the main thread to align cache records with the files on storage and with what the
	 * player is doing, then redraws the rows if anything changed.
	 */
	final class CacheCheckTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheCheckTask() { }
		
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// The main thread may replace the list meanwhile: one list is read throughout.
			final Playlist playlist = Podcast27557.this.playlist;
			boolean listDataChanged = false;
			
			// Needs both a list and a bound cache; without the cache nothing is checked.
			if (playlist != null && audioCache != null)
			{
				String storage = Environment.getExternalStorageState();
				// Storage counts as available when mounted, even read-only, since only file
				// presence is checked.
				boolean isCacheAvailable = Environment.MEDIA_MOUNTED.equals(storage) ||
																	 Environment.MEDIA_MOUNTED_READ_ONLY.equals(storage);
				
				boolean canDownload = Connectivity.isDownloadAllowed();
				if (audioService != null)
				{
					boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the player plays another list, AudioItem.empty() is compared against
					// each item instead of its current item.
					AudioItem nowPlayingItem = isPlaylist
							? audioService.getCurrentItem() : AudioItem.empty();
					
					for (int i = 0, amax = playlist.size();
							 i < amax && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						
						if (item != null)
						{
							String uri = item.url;
							boolean matchesNowPlaying = item.isSameItem(nowPlayingItem);

							if (audioCache.contains(uri))
							{
								CacheItem cacheItem = audioCache.getItem(uri);
								// A record marked complete whose file is gone, or whose storage is
								// unmounted, is set incomplete so the row offers downloading
								// again.
								if (cacheItem.complete && !(isCacheAvailable && isCachedFileAvailable(uri)))
								{		// file is marked as downloaded but is missing
									audioCache.setComplete(uri, false);
									listDataChanged = true;
								}
								
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads resume when downloading is allowed, but only
								// for downloadable non-stream items.
								if (canDownload && status == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isDownloadable() && !item.kind.isStream())
										audioCache.download(item.url, false, false);
								}
								else
								{
									if (status == CacheItem.CacheStatus.PLAYING ||
											status == CacheItem.CacheStatus.STREAMING)
									{
										// change status if media is no longer playing
										if (!isPlaylist || !matchesNowPlaying)
										{
											audioCache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
											listDataChanged = true;
										}
									}
								}
							}
							
							// The now-playing item is marked STREAMING, PLAYING or PAUSED to match
							// the player.
							if (isPlaylist && matchesNowPlaying)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreamSource())
									{
										audioCache.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										listDataChanged = true;
									}
									else
									{
										audioCache.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										listDataChanged = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCache.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									listDataChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the missing-file check runs.
					for (int i = 0, amax = playlist.size();
							 i < amax && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							if (audioCache.contains(uri) && audioCache.getItem(uri).complete &&
									!(isCacheAvailable && isCachedFileAvailable(uri)))
							{		// file is marked as downloaded but is missing
								audioCache.setComplete(uri, false);
								listDataChanged = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCache;
			}
			
			return listDataChanged;
		}
		
		@Override
		protected final void onCancelled() { }
		
		@Override
		protected final void onPostExecute(Boolean listDataChanged)
		{
			// A cancelled task or an unchanged list leaves the rows alone.
			if (!isCancelled() && listDataChanged && recyclerView != null)
			{
				Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Publishes the current list to the manager, then asks it to write the list file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.action.SAVE",
															 null, this,
															 Podcast27557_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.FILENAME", "Podcast27557_playlist.json");
		Podcast27557_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * Returns SEQUENTIAL; the expander built in onCreate and refreshPlaylist and the manager's
	 * loaded list take their shuffle setting from it.
	 */
	private Playlist.Shuffle getPlaybackMode()
	{
		Playlist.Shuffle mode = Playlist.Shuffle.SEQUENTIAL;
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffle;
			else if (audioService != null)
				mode = audioService.getPlayMode();
			else
				mode = Playlist.Shuffle.SEQUENTIAL;
		}
		
		return mode;
	}
	
	/**
	 * Creates the adapter on first use and later only swaps its list and cache, then scrolls to
	 * the position saveListState stored.
	 */
	private void setupAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PodcastAdapter(this, this, this,
																					 playlist, audioCache));
			}
			else
			{
				PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					if (audioCache != null)
						adapter.setCache(audioCache);
				}
			}
			
			SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
			if (savedState != null)
			{
				int listIndex = savedState.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			
			// A pending autoplay starts track 0 when the player is loading, or paused on another
			// list, and is consumed either way.
			if (pendingRefresh && playlist != null && audioService != null)
			{
				boolean sameAsPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isLoading() || (audioService.isPaused() && !sameAsPlaylist))
				{		// start play from beginning of list
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the list's player
	 * state and current track, in this activity's preferences.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			
			SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
			if (savedState != null)
			{
				SharedPreferences.Editor editor = savedState.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
}
