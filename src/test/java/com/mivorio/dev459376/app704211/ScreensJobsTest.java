/*
 * Each test resets the static playlist state, serves the sample podcast on 8080 and launches the
 * app through its launch intent. openList then waits for three rows with a status label. Helpers
 * read rows by index, drive the long-press row menu through the latest AlertDialog, and open the
 * episode screen from the activity Robolectric records as started. They pause and stop the list as
 * leaving it would. Tests then check titles, downloads, share texts, preferences, play sources,
 * repeat modes, refresh progress and restored scrolling, using AppHarness to wait on background
 * services.
 */
package com.mivorio.dev459376.app704211;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The screens, run on the sample podcast served on localhost:8080. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {
	/**
	 * Episode URLs are this plus a number and ".wav": EP + "1.wav" is the first episode's audio on
	 * the stub host.
	 */
	private static final String EP = "http://localhost:8080/episodes/episode-";
	private final Application app = RuntimeEnvironment.getApplication();
	private PodcastHost host;
	private AppHarness harness;
	private ActivityController<? extends Activity> listController;
	private Podcast27557 list;
	private RecyclerView recycler;

	@Before
	public void setUp() throws Exception {
		// Playlist state is static, so clearing it keeps one test's playlist from leaking into the
		// next.
		Podcast27557_PlaylistManager.setCurrentPlaylist(null);
		Playlist.clearCache();
		// The port is fixed because EP names 8080; tearDown closes the host even when a test
		// fails.
		host = new PodcastHost(PodcastHost.sampleRoot(), 8080);
		harness = new AppHarness();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Starts the app as the launcher does and waits for the rows and their status labels. */
	private void openList() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		listController = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		list = (Podcast27557) listController.get();
		recycler = (RecyclerView) list.findViewById(R.id.recycler);
		// Ready means exactly three items and a non-empty status on the third row, not merely an
		// adapter.
		harness.runUntil("the rows", () -> recycler.getAdapter() != null
				&& recycler.getAdapter().getItemCount() == 3 && !text(row(2), R.id.item_status).isEmpty(), 30000);
		harness.settle();
	}

	private View row(int i) {
		// Rows sit one level down, as children of the recycler's first child, so i is a position
		// in that group.
		return ((ViewGroup) recycler.getChildAt(0)).getChildAt(i);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String title(Activity a) {
		return ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString();
	}

	private static boolean hasUp(Activity a) {
		return (a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	/** Long-presses a row and picks the row menu's item with this title. */
	private void rowMenu(int i, int titleRes) {
		// performLongClick must be handled, returning true, or no row menu opened.
		assertTrue(row(i).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int k = 0; k < items.getCount(); k++) {
			// Titles are compared with the string resource, and the first match is clicked; if
			// none matches the test fails.
			if (((MenuItem) items.getItem(k)).getTitle().toString().equals(list.getString(titleRes))) {
				shadowOf(menu).clickOnItem(k);
				return;
			}
		}
		fail("row menu lacks " + list.getString(titleRes));
	}

	/** Taps a row and opens the episode screen it starts, the list going to the background. */
	private Podcast27557_Episode openEpisode(int i) {
		row(i).performClick();
		// getNextStartedActivity removes the intent from Robolectric's queue, so each start is
		// read once.
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast27557_Episode.class.getName(), intent.getComponent().getClassName());
		// The list is paused and stopped before the episode is built, matching the order when a
		// screen goes to the background.
		listController.pause().stop();
		Podcast27557_Episode episode = Robolectric.buildActivity(Podcast27557_Episode.class, intent).setup().get();
		harness.settle();
		return episode;
	}

	private static String shared(Activity a) {
		// Takes the next started activity, which must be a send intent, and returns its text.
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void launcherShowsTheEpisodesWithTheirStatus() throws Exception {
		openList();
		assertTrue(app instanceof MivorioApplication);
		assertEquals("Podcast", title(list));
		assertFalse(hasUp(list));
		String[] titles = {"Episode 1: A low tone", "Episode 2: A middle tone", "Episode 3: A high tone"};
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], text(row(i), R.id.item_title));
			assertEquals("Not downloaded", text(row(i), R.id.item_status));
		}
	}

	@Test
	public void rowMenuDownloadsAndTheRowShowsIt() throws Exception {
		openList();
		rowMenu(0, R.string.audio_context_menu_download);
		harness.runUntil("the download", () -> text(row(0), R.id.item_status).equals("Downloaded"), 30000);
		// The cached file is found through the service's path for the URL; its length must equal
		// the fixed byte count here, and row 1 stays untouched since only row 0 was asked for.
		assertEquals(8044, new File(harness.service(AudioCacheService.class).getPath(EP + "1.wav")).length());
		assertEquals("Not downloaded", text(row(1), R.id.item_status));
	}

	@Test
	public void tapOpensTheEpisodeAtItsTrackAndUpReturns() throws Exception {
		openList();
		Podcast27557_Episode episode = openEpisode(1);
		// TRACK_INDEX counts from 0: row 1 gives index 1, shown as "2 of 3".
		assertEquals(1, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
		assertEquals("Episode 2: A middle tone", text(episode.getWindow().getDecorView(), R.id.title_text));
		assertEquals("2 of 3", text(episode.getWindow().getDecorView(), R.id.track_text));
		assertEquals("Podcast", title(episode));
		assertTrue(hasUp(episode));
		// Up must finish the episode screen.
		shadowOf(episode).clickMenuItem(android.R.id.home);
		assertTrue(episode.isFinishing());
	}

	@Test
	public void shareSendsTheListeningToText() throws Exception {
		openList();
		shadowOf(list).clickMenuItem(R.id.share);
		assertEquals("Listening to Podcast", shared(list));
		rowMenu(2, R.string.audio_context_menu_share);
		String row = shared(list);
		// The text in the parentheses is not fixed, so only the prefix and the ") URL" suffix are
		// checked.
		assertTrue(row, row.startsWith("Listening to Episode 3: A high tone (") && row.endsWith(") " + EP + "3.wav"));
		Podcast27557_Episode episode = openEpisode(2);
		shadowOf(episode).clickMenuItem(R.id.share);
		// The episode's share must equal the row menu's text exactly.
		assertEquals(row, shared(episode));
	}

	@Test
	public void preferencesSetDownloadModeAndPlayDownloadsFirst() throws Exception {
		openList();
		shadowOf(list).clickMenuItem(R.id.preferences);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), open.getComponent().getClassName());
		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class, open).setup();
		Activity prefs = controller.get();
		assertEquals("Preferences", title(prefs));
		TextView summary = find(prefs.getWindow().getDecorView(), "Default play mode");
		// The summary is the android.R.id.text2 beside the title found above, in the same parent.
		summary = (TextView) ((View) summary.getParent()).findViewById(android.R.id.text2);
		assertEquals("Stream", summary.getText().toString());
		((View) summary.getParent()).performClick();
		// Item 1, the second choice, must be Download, as the next assertions show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		harness.settle();
		assertEquals("Download", summary.getText().toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
		controller.pause().stop().destroy();

		Podcast27557_Episode episode = openEpisode(0);
		AudioCacheService cache = harness.service(AudioCacheService.class);
		AudioService audio = harness.service(AudioService.class);
		episode.findViewById(R.id.play).performClick();
		// In download mode, play queues the download instead of playing: the item is QUEUED,
		// nothing plays, and FileDownloader is the next started service.
		assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(EP + "1.wav"));
		assertFalse(audio.isPlaying());
		// peekNextStartedService leaves the intent in the queue.
		assertEquals(FileDownloader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		// Playback starts only after the download, and then from the cache.
		harness.runUntil("playing the download", () -> audio.isPlaying(), 30000);
		assertTrue(audio.isCacheSource());
		assertTrue(cache.isComplete(EP + "1.wav"));
		assertEquals(EP + "1.wav", audio.getCurrentItem().url);
	}

	/** The TextView under root showing exactly this text. */
	private static TextView find(View root, String s) {
		if (root instanceof TextView && s.equals(((TextView) root).getText().toString()))
			return (TextView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), s);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void playStreamsInTheDefaultMode() throws Exception {
		openList();
		Podcast27557_Episode episode = openEpisode(1);
		episode.findViewById(R.id.play).performClick();
		// The default mode sends this play action to the service at once and shows "Streaming".
		assertEquals("com.mivorio.dev459376.app704211.audio.action.PLAY", shadowOf(app).peekNextStartedService().getAction());
		assertEquals("Streaming", text(episode.getWindow().getDecorView(), R.id.status_text));
		AudioService audio = harness.service(AudioService.class);
		harness.runUntil("streaming", () -> audio.isPlaying() && audio.isStreamSource(), 30000);
		assertEquals(EP + "2.wav", audio.getCurrentItem().url);
		// Streaming must not fill the cache.
		assertFalse(harness.service(AudioCacheService.class).isComplete(EP + "2.wav"));
	}

	@Test
	public void repeatItemsSetTheModeOnListAndService() throws Exception {
		openList();
		// The adapter's own playlist, so changes show up in the list without reading the service.
		Playlist shown = ((PodcastAdapter) recycler.getAdapter()).playlist;
		int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
		Playlist.Repeat[] modes = {Playlist.Repeat.ONE_TRACK, Playlist.Repeat.ALL_TRACKS, Playlist.Repeat.OFF};
		// Each menu item must set the same mode on the list's playlist and on the service's.
		for (int i = 0; i < 3; i++) {
			shadowOf(list).clickMenuItem(items[i]);
			assertEquals(modes[i], shown.repeatMode);
			assertEquals(modes[i], harness.service(AudioService.class).getPlaylist().repeatMode);
		}
		// The repeat indicator steps on from the mode last set: one track, all tracks, off.
		for (int i = 0; i < 3; i++) {
			list.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(modes[i], shown.repeatMode);
		}
	}

	@Test
	public void refreshShowsProgressUntilTheFeedIsRead() throws Exception {
		openList();
		Toolbar toolbar = (Toolbar) list.findViewById(R.id.toolbar);
		MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		// Called directly with the toolbar's item, so the action view state can be read before and
		// after.
		list.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		// The refresh item is found again on each poll; progress ends when its action view
		// collapses.
		harness.runUntil("the refreshed list",
				() -> !toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded(), 30000);
		assertEquals(3, recycler.getAdapter().getItemCount());
	}

	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void listComesBackScrolledWhereItWasLeft() throws Exception {
		openList();
		harness.advance(100);
		// The target is beyond the list's range; whatever position results is recorded, and only
		// movement is required.
		recycler.scrollTo(0, 10000);
		int scrolled = recycler.getScrollY();
		assertTrue(scrolled > 0);
		// Destroyed, then rebuilt from a fresh launch intent with no saved state bundle, so the
		// scroll must be restored from somewhere else.
		listController.pause().stop().destroy();
		openList();
		harness.advance(100);
		assertEquals(scrolled, recycler.getScrollY());
	}
}
