/*
 * Exercises Podcast27557_PlaylistManager's EXPAND, SAVE, LOAD and CANCEL jobs by starting it with
 * intents and collecting its broadcasts in a receiver, then checks the stored status, the current
 * playlist and the saved JSON file. Other tests start the list screen against a local PodcastHost
 * on port 8080. Jobs are started through startJob, which empties got, and await runs the harness
 * until the named broadcast arrives, so a test sees only its latest job's broadcasts. The rules
 * tests check feed parsing, the file round trip, staleness, navigation, dates and time formatting
 * directly.
 */
package com.mivorio.dev459376.app704211;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The playlist manager's jobs, driven by the intents Podcast27557 sends, and the list screen's use of them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
	/**
	 * Actions and broadcasts use this prefix; extras use EXTRA, which has no Podcast27557 segment.
	 */
	static final String MANAGER = "com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.";
	static final String EXTRA = "com.mivorio.dev459376.app704211.PlaylistManager.extra.";
	static final String FILE = "Podcast27557_playlist.json";
	/**
	 * One day in milliseconds, used as a maximum age.
	 */
	static final long DAY = 86400000L;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds every manager broadcast received; startJob empties it.
	 */
	private final List<Intent> got = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};
	private AppHarness harness;

	@Before
	public void setUp() {
		harness = new AppHarness();
		Podcast27557_PlaylistManager.setCurrentPlaylist(null);
		Playlist.clearCache();
		IntentFilter filter = new IntentFilter();
		// The filter covers the five manager broadcasts plus the default category, and tearDown
		// unregisters the receiver after each test.
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(MANAGER + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		app.unregisterReceiver(receiver);
	}

	@Test
	public void expandBuildsTheFeedEpisodesAndSavesThem() throws Exception {
		// With no shell staged, EXPAND has no playlist to fill and reports ERROR_EXPANDING.
		startJob(expandIntent());		// nothing staged
		assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		try (PodcastHost host = new PodcastHost(PodcastHost.sampleRoot(), 8080)) {
			stageShell();
			// With SAVE_AFTER_EXPANDING false, the job stops at EXPANDED and writes no file.
			startJob(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));
			await("PLAYLIST_EXPANDED");
			assertEquals(PlaylistStatus.EXPANDED, status());
			assertFalse(app.getFileStreamPath(FILE).exists());
			stageShell();
			// The default expand intent also saves: EXPANDED is broadcast first, carrying the
			// shell's "podcast" id, then SAVED.
			startJob(expandIntent());
			Intent saved = await("PLAYLIST_SAVED");
			assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
			assertEquals("podcast", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(FILE, saved.getStringExtra(EXTRA + "FILENAME"));
		}
		Playlist playlist = Podcast27557_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, playlist.size());
		assertEquals("Episode 2: A middle tone", playlist.getItem(1).title);
		assertEquals("Sample podcast", playlist.title);
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(app.getFileStreamPath(FILE).isFile());
	}

	@Test
	public void saveWritesTheStagedPlaylistOrFailsWithoutOne() throws Exception {
		// SAVE writes whichever playlist is current; with none, it reports ERROR_SAVING.
		Podcast27557_PlaylistManager.setCurrentPlaylist(list("A", "B"));
		startJob(intent("SAVE"));
		assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(app.getFileStreamPath(FILE).isFile());

		Podcast27557_PlaylistManager.setCurrentPlaylist(null);
		startJob(intent("SAVE"));
		assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}

	@Test
	public void loadReadsAFreshSavedList() throws Exception {
		save(list("A", "B"));
		// A list saved just now is within one day, so LOAD reports FRESH and makes it current with
		// its id and titles.
		startJob(load(DAY));
		assertEquals(FILE, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist playlist = Podcast27557_PlaylistManager.getCurrentPlaylist();
		assertEquals("local", playlist.id);
		assertEquals("B", playlist.getItem(1).title);
	}

	@Test
	public void loadAnswersNotLoadedForAMissingOrStaleFile() throws Exception {
		// No file gives NOT_FOUND; a file stamped 25 hours back exceeds the one-day default and
		// gives STALE.
		startJob(load(DAY));
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		save(list("A"));
		stamp(System.currentTimeMillis() - 25 * 3600000L);
		startJob(intent("LOAD"));		// the default maximum age, one day
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, status());
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		// asked opens when the feed request arrives, and answer holds the response until released,
		// so the expansion is known to be in flight when CANCEL is sent.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/", exchange -> {
			asked.countDown();
			try {
				answer.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Once released, the held request answers with the sample feed.
			byte[] body = Files.readAllBytes(new File(PodcastHost.sampleRoot(), "feed.xml").toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			stageShell();
			startJob(expandIntent());
			harness.runUntil("the feed request", () -> asked.getCount() == 0, 30000);
			startJob(intent("CANCEL"));
			harness.deliverStarted();		// the CANCEL reaches the service before the feed answers
			answer.countDown();
			// The job reports CANCELLED_EXPANDING with the playlist id; got holding only that one
			// intent shows that neither EXPANDED nor SAVED followed.
			Intent error = await("ERROR");
			assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
			assertEquals("podcast", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		} finally {
			// Released again in finally so that, if an assertion fails, the handler thread is not
			// left waiting its 30 s; a second countDown has no effect.
			answer.countDown();
			server.stop(0);
		}
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals(1, got.size());
	}

	@Test
	public void firstStartExpandsTheSampleFeed() throws Exception {
		try (PodcastHost host = new PodcastHost(PodcastHost.sampleRoot(), 8080)) {
			// With no saved file, the first start expands the sample feed and saves it; the wait
			// needs both the SAVED status and three rows.
			Podcast27557 activity = Robolectric.buildActivity(Podcast27557.class).setup().get();
			harness.runUntil("the saved episodes", () -> status() == PlaylistStatus.SAVED && rows(activity).size() == 3, 30000);
			assertEquals("Episode 1: A low tone", rows(activity).get(0));
		}
		assertTrue(app.getFileStreamPath(FILE).isFile());
	}

	@Test
	public void laterStartLoadsTheSavedList() throws Exception {
		// The saved list is loaded from the file, and PLAYLIST_LOADED is the first broadcast after
		// the start.
		Podcast27557 activity = startWithSavedList();
		assertEquals("[Saved 1, Saved 2]", rows(activity).toString());
		assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", got.get(0).getAction());
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerUntilItEnds() throws Exception {
		Podcast27557 activity = startWithSavedList();
		try (PodcastHost host = new PodcastHost(PodcastHost.sampleRoot(), 8080)) {
			got.clear();
			// Refresh expands the menu item's action view as a spinner, and the EXPANDED broadcast
			// collapses it again.
			shadowOf(activity).clickMenuItem(R.id.refresh);
			MenuItem refresh = refreshItem(activity);
			assertTrue(refresh.isActionViewExpanded());
			await("PLAYLIST_EXPANDED");
			assertFalse(refresh.isActionViewExpanded());
		}
		assertEquals(3, rows(activity).size());
	}

	// Rules

	@Test
	public void feedParsingReadsChannelAndItems() throws Exception {
		File root = Files.createTempDirectory("feed").toFile();
		// The channel's CDATA description keeps its markup verbatim; the four items' durations
		// cover plain seconds, m:ss, h:mm:ss and an unreadable value.
		write(new File(root, "feed.xml"), "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<title>Chan</title><image><title>Logo</title></image><description><![CDATA[About <b>it</b>]]></description>"
				+ "<language>de</language><itunes:subtitle>Sub</itunes:subtitle>"
				+ item("One", "Tue, 02 Jan 2024 10:30:00 +0100", "45")
				+ item("Two", "", "2:05") + item("Three", "", "1:02:03") + item("Four", "", "n/a")
				+ "</channel></rss>");
		// An item that is never closed makes this feed malformed.
		write(new File(root, "bad.xml"), "<rss><channel><item></channel></rss>");
		try (PodcastHost host = new PodcastHost(root, 0)) {
			String base = "http://127.0.0.1:" + host.port() + "/";
			// The local "a.mp3" entry comes first, then the feed's four items: five in all.
			Playlist p = build(new String[] {"a.mp3", base + "feed.xml"}, "REMOTE", "FEED");
			assertEquals("Chan", p.title);
			assertEquals("About <b>it</b>", p.description);
			assertEquals("de", p.language);
			assertEquals("Sub", p.subtitle);
			assertEquals(5, p.size());
			assertEquals("a.mp3", p.getUrl(0));
			AudioItem one = p.getItem(1);
			assertEquals("http://h/One.mp3", one.url);
			assertEquals(AudioItem.Kind.REMOTE, one.kind);
			// The pubDate carries +0100, so the expected instant is one hour earlier than the
			// 10:30 written in the string.
			assertEquals(1704187800000L, DateParser.parse(one.date).getTime());
			assertEquals(45, one.duration);
			// "2:05" is 2*60+5 = 125 s, "1:02:03" is 3600+120+3 = 3723 s, and "n/a" gives 0.
			assertEquals(125, p.getItem(2).duration);
			assertEquals(3723, p.getItem(3).duration);
			assertEquals(0, p.getItem(4).duration);

			// A missing or a malformed feed makes the whole build return null.
			assertNull(build(new String[] {base + "missing.xml"}, "FEED"));
			assertNull(build(new String[] {base + "bad.xml"}, "FEED"));
		}
	}

	@Test
	public void playlistFileRoundTripKeepsEveryField() throws Exception {
		Playlist p = list("A", "B");
		// Each field is set away from its initial value so the round trip can show that it
		// survives.
		p.itemClassName = "Episode";
		p.folder = "f";
		p.repeatMode = Playlist.Repeat.ALL_TRACKS;
		p.shuffle = Playlist.Shuffle.SHUFFLE;
		p.setCurrentIndex(1);
		p.items.get(1).date = "Mon, 01 Jan 2024 09:00:00 +0000";
		p.items.get(1).duration = 61;
		// Written with PlaylistFile.write and read back with load; the Playlist rebuilt from the
		// file must match every listed field and equal the items.
		try (java.io.DataOutputStream out = new java.io.DataOutputStream(app.openFileOutput("f.json", 0))) {
			new Playlist.PlaylistFile(p).write(out);
		}
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, "f.json");
		Playlist q = new Playlist(file, app);
		assertEquals(Playlist.PlaylistFile.PlaylistFileState.COMPLETE, file.state);
		assertEquals("local|src|Episode|f|ALL_TRACKS|SHUFFLE|1|" + p.updateTime,
				q.id + "|" + q.sourceUrl + "|" + q.itemClassName + "|" + q.folder + "|" + q.repeatMode + "|" + q.shuffle
						+ "|" + q.getCurrentIndex() + "|" + q.updateTime);
		assertEquals(p.items, q.items);
		AudioItem b = q.getItem(1);
		// The unset artist is null, which the concatenation prints as "null".
		assertEquals("Mon, 01 Jan 2024 09:00:00 +0000|61|null", b.date + "|" + b.duration + "|" + b.artist);

		// Overwriting the file with text that is not JSON leaves the loaded file in the ERROR
		// state.
		write(app.getFileStreamPath("f.json"), "not a playlist");
		file = new Playlist.PlaylistFile();
		file.load(app, "f.json");
		assertEquals(Playlist.PlaylistFile.PlaylistFileState.ERROR, file.state);
	}

	@Test
	public void stalenessFollowsTheMaximumAge() throws Exception {
		save(list("A"));
		stamp(System.currentTimeMillis() - 25 * 3600000L);
		// A maximum age of 0 disables the check, and two days accept a 25-hour-old file; a stamp
		// in the future is STALE under a one-day limit.
		startJob(load(0));		// no age check
		await("PLAYLIST_LOADED");
		startJob(load(2 * DAY));
		await("PLAYLIST_LOADED");
		stamp(System.currentTimeMillis() + 3600000L);		// saved "in the future"
		startJob(load(DAY));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void navigationFollowsTheRepeatModes() {
		Playlist p = list("A", "B", "C");
		// A new list has no current index, so previous goes to the last item, index 2.
		p.previous();
		assertEquals(2, p.getCurrentIndex());		// from none to the last
		p.previous();
		assertEquals(1, p.getCurrentIndex());
		p.setCurrentIndex(0);
		p.previous();
		assertEquals(2, p.getCurrentIndex());		// wraps
		// A MANUAL advance from the last item wraps to 0.
		p.advance(Playlist.Advance.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		p.repeatMode = Playlist.Repeat.ONE_TRACK;
		// AUTOMATIC advances follow the repeat mode: ONE_TRACK stays, ALL_TRACKS wraps, and OFF
		// moves on until the last item, after which the index becomes -1 and there is no current
		// item.
		p.advance(Playlist.Advance.AUTOMATIC);
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.Repeat.ALL_TRACKS;
		p.advance(Playlist.Advance.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.Repeat.OFF;
		p.advance(Playlist.Advance.AUTOMATIC);
		assertEquals(1, p.getCurrentIndex());
		p.setCurrentIndex(2);
		p.advance(Playlist.Advance.AUTOMATIC);
		assertEquals(-1, p.getCurrentIndex());		// playback stops
		assertNull(p.getCurrentItem());
		assertNull(p.getItem(3));
		assertNull(p.getItem(-1));
		// An empty list stays at -1 under both moves.
		Playlist empty = list();
		empty.previous();
		empty.advance(Playlist.Advance.MANUAL);
		assertEquals(-1, empty.getCurrentIndex());
	}

	@Test
	public void dateParserReadsRfc822AndIsoForms() {
		long t = 1704103200000L;		// 2024-01-01 10:00:00 UTC
		// Each form names the same instant t, whether through a numeric offset, GMT, UT or EST
		// (five hours behind, hence 05:00), a two-digit year, missing seconds or ISO text with
		// fractions and offsets.
		String[] same = {"Mon, 01 Jan 2024 10:00:00 +0000", "Mon, 1 Jan 24 10:00:00 GMT", "Mon, 01 Jan 2024 11:00 +0100",
				"01 Jan 2024 05:00:00 EST", "Mon, 01 Jan 2024 10:00:00 UT", "2024-01-01T10:00:00Z",
				"2024-01-01T12:00:00.000+02:00", "2024-01-01T10:00Z"};
		for (String s : same) {
			assertEquals(s, t, DateParser.parse(s).getTime());
		}
		// A date-only ISO string parses, while free text, trailing characters and null all give
		// null.
		assertNotNull(DateParser.parse("2024-01-01"));
		assertNull(DateParser.parse("yesterday"));
		assertNull(DateParser.parse("2024-01-01T10:00:00Z trailing"));
		assertNull(DateParser.parse(null));
	}

	@Test
	public void timeFormatterFormatsPositionsAndProgress() {
		// 999 ms truncates to "0:00"; hours appear only when present, as with 3723000 ms giving
		// "1:02:03"; formatDuration takes seconds, so 600 is "10:00".
		assertEquals("0:00", TimeFormatter.formatPosition(999));
		assertEquals("1:05", TimeFormatter.formatPosition(65000));
		assertEquals("1:02:03", TimeFormatter.formatPosition(3723000));
		assertEquals("10:00", TimeFormatter.formatDuration(600));
		// Sizes use 1000-based units: 1500 becomes "1.5 kB" and 2000000 becomes "2.0 MB", filled
		// into the format in that order.
		assertEquals("1.5 kB of 2.0 MB", TimeFormatter.formatProgress(app, 1500, 2000000, "%s of %s"));
		assertEquals("got 1.5 kB", TimeFormatter.formatProgress(app, 1500, "got %s"));
		assertEquals(2, TimeFormatter.formatBytes(2048));
	}

	// Helpers

	private Intent intent(String job) {
		// Every job intent targets the manager service directly and carries FILE as the file name.
		return new Intent(MANAGER + "action." + job, null, app, Podcast27557_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
	}

	private Intent load(long maxAge) {
		return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** As Podcast27557.refreshPlaylist sends it. */
	private Intent expandIntent() {
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast27557_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast27557_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast27557_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast27557_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** The empty shell refreshPlaylist stages. */
	private static void stageShell() {
		// Built with a null context; the "podcast" id returns in the manager's broadcasts.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null);
		expander.id = "podcast";
		Podcast27557_PlaylistManager.setCurrentPlaylist(expander.build());
	}

	private void startJob(Intent intent) {
		// Clearing first means await and got.size() see only this job's broadcasts.
		got.clear();
		app.startService(intent);
	}

	private Intent await(String broadcast) {
		String action = MANAGER + "broadcast." + broadcast;
		// Waits up to 30 s for the action, settles, then returns its first occurrence; got can
		// also hold other broadcasts, such as EXPANDED before SAVED.
		harness.runUntil(broadcast, () -> got.stream().anyMatch(i -> action.equals(i.getAction())), 30000);
		harness.settle();
		return got.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
	}

	private PlaylistStatus status() {
		return Podcast27557_PlaylistManager.readStatus(app);
	}

	private void save(Playlist playlist) {
		Podcast27557_PlaylistManager.setCurrentPlaylist(playlist);
		startJob(intent("SAVE"));
		await("PLAYLIST_SAVED");
		// The playlist is cleared after saving, so only the file holds it when a LOAD or a screen
		// start follows.
		Podcast27557_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Rewrites the saved file's time stamp. */
	private void stamp(long millis) throws Exception {
		File file = app.getFileStreamPath(FILE);
		// The saved file is JSON with a "timestamp" field in milliseconds; only that field is
		// replaced before the file is rewritten.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		write(file, json.put("timestamp", millis).toString());
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static Playlist build(String[] files, String... types) {
		// The same array serves as files, titles and descriptions, so each entry's title equals
		// its path.
		return new Playlist.PlaylistBuilder("id", "src").setArrays(files, files, files, types).build();
	}

	/** A playlist of REMOTE items titled as given, with no feed. */
	private static Playlist list(String... titles) {
		String[] urls = new String[titles.length];
		String[] types = new String[titles.length];
		for (int i = 0; i < titles.length; i++) {
			// Each title becomes part of its item's URL, and every item is REMOTE.
			urls[i] = "http://127.0.0.1:9/" + titles[i] + ".wav";
			types[i] = "REMOTE";
		}
		return new Playlist.PlaylistBuilder("local", "src").setArrays(urls, titles, titles, types).build();
	}

	private static String item(String title, String date, String duration) {
		// The enclosure URL ends in the title plus ".mp3", which is how feedParsing predicts item
		// One's URL.
		return "<item><title>" + title + "</title><pubDate>" + date + "</pubDate><itunes:duration>" + duration
				+ "</itunes:duration><enclosure url=\"http://h/" + title + ".mp3\" type=\"audio/mpeg\"/></item>";
	}

	private Podcast27557 startWithSavedList() {
		save(list("Saved 1", "Saved 2"));
		// got is emptied after the save, so the first broadcast recorded belongs to this start.
		got.clear();
		Podcast27557 activity = Robolectric.buildActivity(Podcast27557.class).setup().get();
		harness.runUntil("the saved list", () -> rows(activity).size() == 2, 30000);
		harness.settle();
		return activity;
	}

	private static List<String> rows(Podcast27557 activity) {
		List<TextView> views = new ArrayList<>();
		PodcastStart.collect(activity.findViewById(R.id.recycler), R.id.item_title, views);
		List<String> titles = new ArrayList<>();
		for (TextView v : views) {
			titles.add(v.getText().toString());
		}
		return titles;
	}

	private static MenuItem refreshItem(Podcast27557 activity) {
		// The refresh item is looked up in the toolbar's menu, whose action view state the refresh
		// test checks.
		return ((android.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}
}
