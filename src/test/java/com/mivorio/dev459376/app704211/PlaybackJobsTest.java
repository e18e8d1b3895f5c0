/*
 * Drives playback end to end: a local PodcastHost serves sample episodes, the episode and list
 * screens are started with Robolectric, and assertions read AudioService and SoundboardService
 * state, their broadcasts, the shadowed MediaPlayer's data source and the posted notification.
 * Helpers either build a three-item REMOTE playlist on a free port or rely on the shipped arrays
 * on port 8080, and send service actions as intents whose names and extras all carry PREFIX. Time
 * moves only through the harness's pump, advance and runUntil calls, so each step must be pumped
 * before its result is asserted. setUp clears the current playlist and the playlist cache so that
 * no test sees another's list.
 */
package com.mivorio.dev459376.app704211;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev459376.app704211.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

/** Playback from the episode and list screens, AudioService and SoundboardService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
	/**
	 * Action, broadcast and extra names are this prefix plus a suffix such as "audio.action.PLAY"
	 * or "extra.TRACK_INDEX".
	 */
	static final String PREFIX = "com.mivorio.dev459376.app704211.";
	final Application app = RuntimeEnvironment.getApplication();
	AppHarness harness;
	PodcastHost host;
	Playlist list;
	ActivityController<Podcast27557_Episode> screen;

	@Before
	public void setUp() {
		// Resets static state, the manager's current playlist and Playlist's cache, which would
		// otherwise carry from one test into the next.
		Podcast27557_PlaylistManager.setCurrentPlaylist(null);
		Playlist.clearCache();
		harness = new AppHarness();
	}

	@After
	public void tearDown() {
		// Only tests that called serve own a host; closing it frees the port for the next test.
		if (host != null) host.close();
	}

	void serve(int port) throws Exception {
		// Port 0 lets the system pick a free port, but a fixed port such as 8080 can still be held
		// by an earlier host. Binding is therefore retried every 300 ms, and the BindException is
		// rethrown on the 102nd failure, about 30 seconds in.
		for (int i = 0; ; i++) {
			try {
				host = new PodcastHost(PodcastHost.sampleRoot(), port);
				return;
			} catch (BindException e) {
				if (i > 100) throw e;
				Thread.sleep(300);
			}
		}
	}

	/** Three REMOTE episodes on a free port, built as Podcast27557.onCreate builds a fixed list. */
	Playlist playlist() throws Exception {
		serve(0);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// Every item gets a 60 s duration, and the list plays SEQUENTIAL with repeat OFF and the
		// episode screen as item class. The built list is also kept in the list field, which the
		// tests use for URL lookups.
		expander.id = "test";
		expander.items = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			AudioItem.Builder b = new AudioItem.Builder();
			b.file = "http://127.0.0.1:" + host.port() + "/episodes/episode-" + i + ".wav";
			b.title = "Episode " + i;
			b.duration = 60;
			b.kind = AudioItem.Kind.REMOTE;
			expander.items.add(b.build());
		}
		expander.shuffle = Playlist.Shuffle.SEQUENTIAL;
		expander.repeat = Playlist.Repeat.OFF;
		expander.itemClassName = Podcast27557_Episode.class.getName();
		return list = expander.build();
	}

	AudioService service() {
		return harness.service(AudioService.class);
	}

	/** The cache service with the screens' cache file loaded. */
	AudioCacheService cache() {
		// The test waits up to 20 s for the cache's LOADED broadcast, so progress and completion
		// calls act on a loaded cache file.
		AudioCacheService c = harness.service(AudioCacheService.class);
		c.requestFile("Podcast27557_cache.dat");
		harness.runUntil("the cache file", () -> last("AudioCache.broadcast.LOADED") != null, 20000);
		return c;
	}

	/** Opens the episode screen as Podcast27557.onEpisodeClick does, the track saved at ms. */
	Podcast27557_Episode episode(int track, int saved) throws Exception {
		playlist();
		// The saved position is stored under the track's URL before the screen opens; the first
		// test expects 20000 ms to show as "0:20".
		cache().setProgress(list.getUrl(track), saved);
		Podcast27557_PlaylistManager.setCurrentPlaylist(list);
		// setup() takes the activity through create, start and resume with the TRACK_INDEX extra,
		// and settle lets pending work finish before the screen is returned.
		screen = Robolectric.buildActivity(Podcast27557_Episode.class, track(track)).setup();
		harness.settle();
		return screen.get();
	}

	Podcast27557_Episode playing(int track) throws Exception {
		Podcast27557_Episode a = episode(track, 0);
		// One click and one pump must already reach playing; the assertion fails at once if they
		// do not.
		a.findViewById(R.id.play).performClick();
		harness.pump();
		assertTrue(service().isPlaying());
		return a;
	}

	Intent track(int i) {
		return new Intent(app, Podcast27557_Episode.class).putExtra("TRACK_INDEX", i);
	}

	Intent last(String name) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searches from the newest broadcast back, so the latest intent with that action is
		// returned; null means none was sent.
		for (int i = sent.size() - 1; i >= 0; i--)
			if ((PREFIX + name).equals(sent.get(i).getAction())) return sent.get(i);
		return null;
	}

	/** Starts the service with the action and int extras (name, value, ...) and delivers it. */
	void send(Class<?> cls, String action, Object... extras) {
		Intent i = new Intent(PREFIX + action, null, app, cls);
		// Extras alternate name and value, and each value is cast to Integer, so an odd count or a
		// non-int value throws. The pump delivers the started intent to the service before the
		// caller asserts.
		for (int k = 0; k < extras.length; k += 2) i.putExtra(PREFIX + "extra." + extras[k], (Integer) extras[k + 1]);
		app.startService(i);
		harness.pump();
	}

	MediaPlayer player(AudioService s) {
		// The service's player keeps its MediaPlayer in a private mediaPlayer field, read by
		// reflection so its shadow can be inspected.
		return ReflectionHelpers.getField(s.player, "mediaPlayer");
	}

	DataSource source(AudioService s) {
		return shadowOf(player(s)).getDataSource();
	}

	String notified() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
		// Only the first notification's title is read; null means none is posted, which the stop
		// checks rely on.
		return all.isEmpty() ? null : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/** Positions may run on by a UI frame or two. */
	static void near(int expected, int actual) {
		// Allows a difference of 100 ms either way.
		assertEquals(expected, actual, 100);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// The episode screen

	@Test
	public void episodePlayStreamsFromTheSavedPositionAndTheTimesFollow() throws Exception {
		// Track index 1 is the second episode, saved at 20000 ms.
		Podcast27557_Episode a = episode(1, 20000);
		// Every source gets a 60000 ms duration and a 1000 ms preparation delay, which is why the
		// service stays Preparing until the first advance(1000).
		ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(60000, 1000));
		assertEquals("0:20", text(a, R.id.time_current));
		a.findViewById(R.id.play).performClick();
		harness.pump();
		assertEquals(PlaybackState.Preparing, service().getPlaybackState());
		assertEquals(a.getString(R.string.buffering), text(a, R.id.status_text));
		harness.advance(1000);
		assertTrue(service().isPlaying() && service().isStreamSource());
		assertEquals(DataSource.toDataSource(list.getUrl(1)), source(service()));
		// Three more seconds from 20000 give about 23000 on the seek bar and "0:23" in the label.
		harness.advance(3000);
		near(23000, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:23", text(a, R.id.time_current));
		assertEquals("Episode 2", notified());
	}

	/**
	 * The download menu item fetches track 0 into the cache; play then uses the cached file's path
	 * rather than the URL.
	 */
	@Test
	public void episodePlayPlaysTheCompleteCachedFile() throws Exception {
		service().setCacheEnabled(true); // as the list screen does when it binds
		Podcast27557_Episode a = episode(0, 0);
		AudioCacheService c = harness.service(AudioCacheService.class);
		shadowOf(a).clickMenuItem(R.id.download);
		harness.runUntil("the download", () -> c.isComplete(list.getUrl(0)), 20000);
		a.findViewById(R.id.play).performClick();
		harness.pump();
		assertTrue(service().isPlaying() && service().isCacheSource());
		assertEquals(DataSource.toDataSource(c.getPath(list.getUrl(0))), source(service()));
	}

	@Test
	public void episodePausePausesAndTheTimeBlinks() throws Exception {
		Podcast27557_Episode a = playing(0);
		assertEquals("Streaming", text(a, R.id.status_text));
		harness.advance(5000);
		a.findViewById(R.id.pause).performClick();
		harness.pump();
		assertEquals(PlaybackState.Paused, service().getPlaybackState());
		assertEquals(a.getString(R.string.cache_status_paused), text(a, R.id.status_text));
		View time = a.findViewById(R.id.time_current);
		// While paused, the current time blinks: hidden 500 ms after the pause, shown again after
		// another 500 ms.
		harness.advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		harness.advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		a.findViewById(R.id.play).performClick();
		harness.pump();
		assertTrue(service().isPlaying());
		// Resuming keeps the roughly 5000 ms reached before the pause; stop later clears the
		// status text.
		near(5000, service().getPosition());
		assertEquals("Streaming", text(a, R.id.status_text));
		shadowOf(a).clickMenuItem(R.id.stop);
		harness.pump();
		assertEquals(PlaybackState.Stopped, service().getPlaybackState());
		assertEquals("", text(a, R.id.status_text));
	}

	@Test
	public void episodeDraggingTheSeekBarSeeks() throws Exception {
		Podcast27557_Episode a = playing(0);
		SeekBar bar = a.findViewById(R.id.seekbar);
		// The listener is called as for a user drag (fromUser true) to 30000 ms; the service seeks
		// and the time label follows.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		harness.pump();
		near(30000, service().getPosition());
		assertEquals("0:30", text(a, R.id.time_current));
	}

	@Test
	public void episodeRewindAndStop() throws Exception {
		Podcast27557_Episode a = playing(0);
		// Rewind after 10 s returns to 0, and stop also removes the notification.
		harness.advance(10000);
		shadowOf(a).clickMenuItem(R.id.rewind);
		harness.pump();
		near(0, service().getPosition());
		assertEquals("0:00", text(a, R.id.time_current));
		shadowOf(a).clickMenuItem(R.id.stop);
		harness.pump();
		assertEquals(PlaybackState.Stopped, service().getPlaybackState());
		assertNull(notified());
	}

	@Test
	public void episodeFollowsTrackChangesAndGoesBackToTheCurrentTrack() throws Exception {
		Podcast27557_Episode a = playing(0);
		harness.advance(60000); // the end of the track plays on with the next one
		assertEquals(1, service().currentTrackIndex);
		assertEquals("Episode 2", text(a, R.id.title_text));
		// A new intent for track 2 changes only what the screen shows, not playback;
		// goto_current_track brings it back to the playing track, index 1.
		screen.newIntent(track(2));
		assertEquals("Episode 3", text(a, R.id.title_text));
		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		assertEquals("Episode 2", text(a, R.id.title_text));
	}

	// The list screen (the shipped arrays: the sample feed on port 8080)

	Podcast27557 listScreen() throws Exception {
		serve(8080);
		Podcast27557 a = Robolectric.buildActivity(Podcast27557.class).setup().get();
		RecyclerView r = a.findViewById(R.id.recycler);
		// The list screen loads its episodes itself; the wait ends once the RecyclerView's adapter
		// holds three items, or fails after 30 s.
		harness.runUntil("the episode list", () -> r.getAdapter() != null && r.getAdapter().getItemCount() == 3, 30000);
		harness.settle();
		return a;
	}

	/** Builds the row's context menu through the app's own code and picks the item titled res. */
	void rowMenu(Podcast27557 a, int row, int res) {
		List<TextView> titles = new ArrayList<>();
		// Title views under the recycler are collected, and a title's parent is taken as the row
		// view that builds the context menu.
		PodcastStart.collect(a.findViewById(R.id.recycler), R.id.item_title, titles);
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		((View) titles.get(row).getParent()).createContextMenu(menu);
		MenuItem pick = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(a.getString(res))) pick = menu.getItem(i);
		assertNotNull(a.getString(res), pick);
		// The pick is handed to the activity as a context-menu selection and pumped so the service
		// sees the command.
		a.onContextItemSelected(pick);
		harness.pump();
	}

	@Test
	public void listRowMenuDrivesTheService() throws Exception {
		Podcast27557 a = listScreen();
		AudioService s = service();
		// Row 1 streams because nothing is cached yet; row 0 is downloaded further on, so playing
		// it afterwards uses the cache source.
		rowMenu(a, 1, R.string.audio_context_menu_stream);
		assertTrue(s.isPlaying() && s.isStreamSource());
		assertEquals(1, s.currentTrackIndex);
		harness.advance(4000);
		rowMenu(a, 1, R.string.audio_context_menu_pause);
		assertEquals(PlaybackState.Paused, s.getPlaybackState());
		rowMenu(a, 1, R.string.audio_context_menu_rewind);
		near(0, s.getPosition());
		rowMenu(a, 1, R.string.audio_context_menu_stop);
		assertEquals(PlaybackState.Stopped, s.getPlaybackState());
		rowMenu(a, 0, R.string.audio_context_menu_download);
		AudioCacheService c = harness.service(AudioCacheService.class);
		harness.runUntil("the download", () -> c.isComplete(s.getPlaylist().getUrl(0)), 20000);
		rowMenu(a, 0, R.string.audio_context_menu_play);
		assertTrue(s.isPlaying() && s.isCacheSource());
		assertEquals(0, s.currentTrackIndex);
	}

	@Test
	public void listTransportButtonsAndStopMenuDriveTheService() throws Exception {
		Podcast27557 a = listScreen();
		AudioService s = service();
		// Each click is followed by a pump and a check of state name plus track index: next and
		// prev move between tracks 0 and 1, pause keeps the track, and stop leaves the index at 0.
		int[] steps = { R.id.play, R.id.next, R.id.prev, R.id.pause, R.id.play, R.id.stop };
		String[] states = { "Playing0", "Playing1", "Playing0", "Paused0", "Playing0", "Stopped0" };
		for (int i = 0; i < steps.length; i++) {
			a.findViewById(steps[i]).performClick();
			harness.pump();
			assertEquals(states[i], s.getPlaybackState().name() + s.currentTrackIndex);
		}
		a.findViewById(R.id.play).performClick();
		harness.pump();
		// After playing again, the stop item in the options menu must stop the service too.
		shadowOf(a).clickMenuItem(R.id.stop);
		harness.pump();
		assertEquals(PlaybackState.Stopped, s.getPlaybackState());
	}

	// The services by intent

	@Test
	public void audioServiceCommandsWorkByIntentAndAreBroadcast() throws Exception {
		AudioService s = service();
		s.setPlaylist(playlist());
		// START alone leaves the service Stopped.
		send(AudioService.class, "audio.action.START");
		assertEquals(PlaybackState.Stopped, s.getPlaybackState());
		// PLAYER_TYPE 2 must come back in the STATE_CHANGED broadcast, and SEEK_TO 5000 sets the
		// starting position.
		send(AudioService.class, "audio.action.PLAY", "TRACK_INDEX", 1, "PLAYER_TYPE", 2, "SEEK_TO", 5000);
		assertEquals(DataSource.toDataSource(list.getUrl(1)), source(s));
		assertEquals(5000, s.getPosition());
		assertEquals("Episode 2", notified());
		Intent state = last("broadcast.STATE_CHANGED");
		assertEquals("Playing", state.getStringExtra(PREFIX + "extra.STATE"));
		assertEquals(2, state.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));
		assertEquals(list.getItem(1), state.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM"));
		assertEquals(1, last("broadcast.TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		assertNotNull(last("broadcast.NOW_PLAYING_TEXT_CHANGED"));
		// One second later the position broadcast reports 5000 + 1000 = 6000 for the same file.
		harness.advance(1000);
		Intent position = last("broadcast.POSITION_CHANGED");
		assertEquals(list.getUrl(1), position.getStringExtra(PREFIX + "extra.FILE"));
		assertEquals(6000, position.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
		send(AudioService.class, "audio.action.PAUSE");
		assertEquals("Paused", last("broadcast.STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE"));
		send(AudioService.class, "audio.action.NEXT");
		assertEquals(2, s.currentTrackIndex);
		assertEquals("Episode 3", notified());
		send(AudioService.class, "audio.action.PREVIOUS");
		// PREVIOUS from track 2 must return the player to track 1's URL.
		assertEquals(DataSource.toDataSource(list.getUrl(1)), source(s));
		send(AudioService.class, "audio.action.STOP");
		assertEquals("Stopped", last("broadcast.STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE"));
		assertNull(notified());
	}

	@Test
	public void soundboardServiceHandlesItsEightActions() throws Exception {
		// SoundboardService takes intents under "soundboard.action.", reports PLAYER_TYPE 1, and
		// titles its notification with the item title followed by the playing text in brackets.
		SoundboardService s = harness.service(SoundboardService.class);
		s.setPlaylist(playlist());
		Class<?> c = SoundboardService.class;
		send(c, "soundboard.action.PLAY", "TRACK_INDEX", 0);
		assertEquals("Episode 1 (" + app.getString(R.string.audio_notification_playing) + ")", notified());
		assertEquals(1, last("broadcast.STATE_CHANGED").getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));
		harness.advance(3000);
		send(c, "soundboard.action.PAUSE");
		assertTrue(s.isPaused());
		send(c, "soundboard.action.PLAY_IF_PAUSED");
		assertTrue(s.isPlaying());
		// A pause after 3000 ms followed by PLAY_IF_PAUSED resumes at exactly 3000.
		assertEquals(3000, s.getPosition());
		send(c, "soundboard.action.PAUSE_IF_PLAYING");
		assertTrue(s.isPaused());
		// SKIP moves to track 1 and REWIND here goes back to track 0; URL plays the given
		// TRACK_INDEX's URL and starts playing.
		send(c, "soundboard.action.SKIP");
		assertEquals(1, s.currentTrackIndex);
		send(c, "soundboard.action.REWIND");
		assertEquals(0, s.currentTrackIndex);
		send(c, "soundboard.action.URL", "TRACK_INDEX", 2);
		assertEquals(DataSource.toDataSource(list.getUrl(2)), source(s));
		assertTrue(s.isPlaying());
		send(c, "soundboard.action.STOP");
		assertEquals(PlaybackState.Stopped, s.getPlaybackState());
	}

	// The rules playback follows

	@Test
	public void theEndOfATrackFollowsAutoplayAndRepeat() throws Exception {
		AudioService s = service();
		s.setPlaylist(playlist());
		// SEEK_TO 59000 leaves one second before the end the test expects, so advance(1000)
		// finishes the track.
		send(AudioService.class, "audio.action.PLAY", "TRACK_INDEX", 0, "SEEK_TO", 59000);
		harness.advance(1000); // no autoplay: the track ends and playback stops
		assertEquals(PlaybackState.Stopped, s.getPlaybackState());
		// Once playback stops at the end, the position broadcast is reset to 0.
		assertEquals(0, last("broadcast.POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
		s.setAutoPlay(true);
		send(AudioService.class, "audio.action.PLAY", "TRACK_INDEX", 1, "SEEK_TO", 59000);
		harness.advance(1000); // the next track follows
		assertEquals("Playing2", s.getPlaybackState().name() + s.currentTrackIndex);
		harness.advance(60000); // past the last track with repeat off
		assertEquals(PlaybackState.Stopped, s.getPlaybackState());
		// With ONE_TRACK, the ended track starts again: still track 0, at position 0.
		s.setRepeatMode(Playlist.Repeat.ONE_TRACK);
		send(AudioService.class, "audio.action.PLAY", "TRACK_INDEX", 0, "SEEK_TO", 59000);
		harness.advance(1000);
		assertEquals("Playing0", s.getPlaybackState().name() + s.currentTrackIndex);
		assertEquals(0, s.getPosition());
	}

	@Test
	public void theSourceIsTheCachedFileOnlyWhenEnabledAndComplete() throws Exception {
		AudioService s = service();
		s.setPlaylist(playlist());
		AudioCacheService c = cache();
		String url = list.getUrl(0);
		// An empty file is registered as track 0's cache path; only the complete flag, the cache
		// switch and the file's presence decide the source.
		File file = new File(app.getFilesDir(), "episode-1.wav");
		assertTrue(file.createNewFile());
		c.setPath(url, file.getPath());
		send(AudioService.class, "audio.action.PLAY", "TRACK_INDEX", 0);
		assertTrue(s.isStreamSource()); // not complete in the cache
		c.setComplete(url, true);
		send(AudioService.class, "audio.action.PLAY", "TRACK_INDEX", 0);
		assertTrue(s.isCacheSource() && !s.isStreamSource());
		assertEquals(DataSource.toDataSource(file.getPath()), source(s));
		s.setCacheEnabled(false);
		send(AudioService.class, "audio.action.PLAY", "TRACK_INDEX", 0);
		assertTrue(s.isStreamSource()); // the cache is switched off
		s.setCacheEnabled(true);
		harness.pump();
		// Deleting the file while it is still marked complete makes the service fall back to the
		// URL.
		assertTrue(file.delete());
		send(AudioService.class, "audio.action.PLAY", "TRACK_INDEX", 0);
		assertEquals(DataSource.toDataSource(url), source(s)); // a lost file streams again
		// The items are changed in place: a LOCAL item plays from neither the cache nor a stream.
		list.items.get(1).kind = AudioItem.Kind.LOCAL;
		send(AudioService.class, "audio.action.PLAY", "TRACK_INDEX", 1);
		assertTrue(s.isPlaying() && !s.isCacheSource() && !s.isStreamSource());
		list.items.get(2).kind = AudioItem.Kind.ASSET; // no such asset: ERROR, then Stopped
		send(AudioService.class, "audio.action.PLAY", "TRACK_INDEX", 2);
		assertNotNull(last("broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertEquals(PlaybackState.Stopped, s.getPlaybackState());
	}

	@Test
	public void stateChangesFollowCommandsFocusAndErrors() throws Exception {
		AudioService s = service();
		s.setPlaylist(playlist());
		send(AudioService.class, "audio.action.PAUSE");
		// PAUSE before anything plays must send no STATE_CHANGED at all.
		assertNull(last("broadcast.STATE_CHANGED")); // nothing to pause
		send(AudioService.class, "audio.action.PLAY", "TRACK_INDEX", 0);
		harness.advance(3000);
		send(AudioService.class, "audio.action.PAUSE");
		MediaPlayer mp = player(s);
		// PLAY for the paused track resumes on the same MediaPlayer at 3000 ms rather than
		// preparing a new one.
		send(AudioService.class, "audio.action.PLAY", "TRACK_INDEX", 0); // resumes where it is
		assertSame(mp, player(s));
		assertEquals(3000, s.getPosition());
		// The listener is taken from the service's last audio focus request, and focus changes are
		// fed to it directly.
		AudioManager.OnAudioFocusChangeListener focus =
				shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(s.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(s.isPlaying());
		// A loss that allows ducking keeps playback going but lowers the left volume to 0.2.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertTrue(s.isPlaying());
		assertEquals(0.2f, shadowOf(mp).getLeftVolume(), 0.001f);
		// An error with what=1 and extra=2 must produce an ERROR message containing 1, stop
		// playback and remove the notification.
		shadowOf(mp).invokeErrorListener(1, 2);
		harness.pump();
		assertTrue(last("broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("1"));
		assertEquals(PlaybackState.Stopped, s.getPlaybackState());
		assertNull(notified());
	}
}
