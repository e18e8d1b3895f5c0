/*
 * Tests the audio cache end to end. Episode and list screens and AudioCacheService are driven
 * through AppHarness against local HTTP servers that serve files from a temporary folder or the
 * sample podcast. Each test opens a screen or starts a service intent, picks a menu item, polls
 * with runUntil until a cache status, a file or a broadcast appears, then settles before
 * asserting. Broadcasts are read from the application's recorded list, which list() clears so its
 * wait sees only new ones. The last tests call Downloader's content-type check and AudioCacheMap's
 * Parcel and JSON round trips directly.
 */
package com.mivorio.dev459376.app704211;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.mivorio.dev459376.app704211.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Downloads into the audio cache, cancel, delete, statuses, and the cache kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * Package prefix for building the app's action and extra strings.
     */
    private static final String PREFIX = "com.mivorio.dev459376.app704211.";
    /**
     * Served by PodcastHost in setUp and removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled with seed 7 in setUp so the content is the same on every run. 50000 bytes is 48 KiB
     * on the progress bar.
     */
    private final byte[] audio = new byte[50000];
    private AppHarness harness;
    private AudioCacheService cache;
    private PodcastHost host;

    @Before
    public void setUp() throws Exception {
        // These static calls run before the harness exists, so services it creates see no current
        // playlist left by an earlier test.
        Podcast27557_PlaylistManager.setCurrentPlaylist(null);
        Playlist.clearCache();
        // A new harness per test, which also creates and binds AudioCacheService and AudioService.
        harness = new AppHarness();
        // The same instance the app binds to, so its status queries show downloads the app starts.
        cache = harness.service(AudioCacheService.class);
        new Random(7).nextBytes(audio);
        Files.write(tmp.newFile("a.mp3").toPath(), audio);
        Files.write(tmp.newFile("page.html").toPath(), "<html>no audio</html>".getBytes());
        // url() asks host.port() for the port instead of assuming one.
        host = new PodcastHost(tmp.getRoot(), 0);
    }

    @After
    public void tearDown() {
        // Closing the host ends its server, so it cannot answer the next test.
        host.close();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + host.port() + "/" + name;
    }

    private boolean sent(String action) {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Locked because background work may broadcast while this loop iterates the shared list.
        synchronized (all) {
            for (Intent i : all) if (action.equals(i.getAction())) return true;
        }
        // Matches any broadcast recorded since start-up or since the last clearBroadcastIntents.
        return false;
    }

    private Podcast27557_Episode episode(String url) {
        return episode(url, 0);
    }

    /** Opens the episode screen on a staged list of one remote item, as Podcast27557.onEpisodeClick does. */
    private Podcast27557_Episode episode(String url, int track) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = url; // each episode its own list: lists with the same id count as the same list
        AudioItem.Builder item = new AudioItem.Builder();
        item.file = url;
        item.title = "Episode";
        item.kind = AudioItem.Kind.REMOTE;
        expander.items = new ArrayList<>(Arrays.asList(item.build()));
        expander.updateMode = Playlist.UpdateMode.MANUAL;
        expander.shuffle = Playlist.Shuffle.SEQUENTIAL;
        expander.repeat = Playlist.Repeat.OFF;
        // The list names the episode screen as the screen for its items.
        expander.itemClassName = PREFIX + "Podcast27557_Episode";
        Podcast27557_PlaylistManager.setCurrentPlaylist(expander.build());
        Podcast27557_Episode screen = Robolectric.buildActivity(Podcast27557_Episode.class,
                new Intent(app, Podcast27557_Episode.class).putExtra("TRACK_INDEX", track)).setup().get();
        // Waits for the cache service's LOADED broadcast, then settles so the screen has shown the
        // loaded status.
        harness.runUntil("cache loaded", () -> sent(PREFIX + "AudioCache.broadcast.LOADED"), 20000);
        harness.settle();
        return screen;
    }

    private void await(String u, CacheStatus status) {
        // Polls getStatus until it returns this exact enum value.
        harness.runUntil(u + " " + status, () -> cache.getStatus(u) == status, 20000);
        harness.settle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Menu options(Podcast27557_Episode screen) {
        // A fresh menu each time, so visibility reflects the screen's state at this moment after
        // onPrepareOptionsMenu.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static MenuItem contextItem(Podcast27557_Episode screen, int id) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the context menu for the play button, as a long press on it would.
        screen.onCreateContextMenu(menu, screen.findViewById(R.id.play), null);
        return menu.findItem(id);
    }

    @Test
    public void downloadFromOptionsMenuShowsProgressAndStatus() throws Exception {
        String u = url("a.mp3");
        Podcast27557_Episode screen = episode(u);
        Menu menu = options(screen);
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.download)));
        await(u, CacheStatus.DOWNLOADED);
        assertTrue(cache.isComplete(u));
        assertArrayEquals(audio, Files.readAllBytes(new File(cache.getPath(u)).toPath()));
        assertEquals("Downloaded", text(screen, R.id.status_text));
        ProgressBar bar = (ProgressBar) screen.findViewById(R.id.download_progress);
        // The bar runs on a KiB scale: 50000 / 1024 = 48, and a finished download leaves progress
        // at that max.
        assertEquals(audio.length / 1024, bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress());
        menu = options(screen);
        // After a download the menu offers delete instead of download.
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
    }

    @Test
    public void episodeScreenWithoutATrackOffersNoDownload() {
        Podcast27557_Episode screen = episode(url("a.mp3"), -1);
        assertFalse(options(screen).findItem(R.id.download).isVisible());
        // With no track the status line stays empty.
        assertEquals("", text(screen, R.id.status_text));
    }

    @Test
    public void downloadAndPlayFromContextMenuPlaysIt() {
        String u = url("a.mp3");
        Podcast27557_Episode screen = episode(u);
        assertTrue(screen.onContextItemSelected(contextItem(screen, 11)));
        AudioService player = harness.service(AudioService.class);
        harness.runUntil("playing", player::isPlaying, 20000);
        harness.settle();
        assertTrue(cache.isComplete(u));
        // The player reads the cached file rather than the remote URL, which stays the item's url.
        assertTrue(player.isCacheSource());
        assertEquals(u, player.getCurrentItem().url);
        assertEquals("Playing", text(screen, R.id.status_text));
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 1 MiB (1 << 20 bytes). The handler writes 1024 chunks of 1 KiB with a 20 ms
            // pause between them, about 20 s in all, which leaves time to cancel mid-transfer.
            x.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = x.getResponseBody()) {
                for (int i = 0; i < 1024; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        slow.start();
        try {
            String u = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
            Podcast27557_Episode screen = episode(u);
            screen.onOptionsItemSelected(options(screen).findItem(R.id.download));
            // The status text contains " of " only while a progress line with two sizes is shown,
            // proof that bytes are arriving.
            harness.runUntil("progress", () -> text(screen, R.id.status_text).contains(" of "), 20000);
            MenuItem cancel = options(screen).findItem(R.id.cancel_download);
            assertTrue(cancel.isVisible());
            assertTrue(screen.onOptionsItemSelected(cancel));
            // Waits for the cancel to be confirmed by broadcast, not just for the menu call to
            // return.
            harness.runUntil("cancelled", () -> sent(FileDownloader.ACTION_CANCELLED), 20000);
            harness.settle();
            assertEquals(CacheStatus.CANCELLED, cache.getStatus(u));
            // No partial file stays: the next Download (OVERWRITE false) would take it as the episode.
            File file = new File(cache.getPath(u));
            // Polled rather than asserted at once, since the file may be removed after the
            // broadcast.
            harness.runUntil("partial file gone", () -> !file.exists(), 10000);
            assertFalse(cache.isComplete(u));
            assertFalse(sent(FileDownloader.ACTION_DOWNLOADED));
            // The cancel stopped the downloader: the next episode's download runs to the end.
            String good = url("a.mp3");
            Podcast27557_Episode next = episode(good);
            assertTrue(next.onOptionsItemSelected(options(next).findItem(R.id.download)));
            await(good, CacheStatus.DOWNLOADED);
            assertEquals("Downloaded", text(next, R.id.status_text));
            assertArrayEquals(audio, Files.readAllBytes(new File(cache.getPath(good)).toPath()));
            // A cancel that matches no running download is not taken for a download either.
            app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                    .putExtra(FileDownloader.EXTRA_FROM_URI, good));
            harness.settle();
            assertFalse(sent(FileDownloader.ACTION_ERROR));
            assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(good));
        } finally {
            // Stopped in finally so the slow server's thread ends even when an assertion fails.
            slow.stop(0);
        }
    }

    @Test
    public void deleteFromContextMenuRemovesTheFile() {
        String u = url("a.mp3");
        Podcast27557_Episode screen = episode(u);
        screen.onContextItemSelected(contextItem(screen, 12));
        // The file has to be fully cached before delete is tried.
        await(u, CacheStatus.DOWNLOADED);
        File file = new File(cache.getPath(u));
        assertTrue(file.exists());
        assertTrue(screen.onContextItemSelected(contextItem(screen, 19)));
        // Waits until both the file is gone and the cache no longer marks it complete.
        harness.runUntil("deleted", () -> !file.exists() && !cache.isComplete(u), 20000);
        harness.settle();
        assertEquals("Deleted", text(screen, R.id.status_text));
        // After a delete the status is READY, not NONE.
        assertEquals(CacheStatus.READY, cache.getStatus(u));
    }

    @Test
    public void htmlAnswerIsRefused() {
        String u = url("page.html");
        Podcast27557_Episode screen = episode(u);
        // page.html is a text page, so the download has to end in ERROR and leave no file.
        screen.onContextItemSelected(contextItem(screen, 12));
        await(u, CacheStatus.ERROR);
        assertEquals("Error", text(screen, R.id.status_text));
        assertFalse(cache.isComplete(u));
        assertFalse(new File(cache.getPath(u)).exists());
    }

    private List<TextView> rows(Activity list, int id) {
        List<TextView> found = new ArrayList<>();
        // Gathers every TextView with this id under the recycler, one per visible row.
        PodcastStart.collect(list.findViewById(R.id.recycler), id, found);
        return found;
    }

    /** The list screen on the sample podcast, once its rows show and the cache is loaded. */
    private Podcast27557 list() {
        // Cleared first so the LOADED wait below counts only a broadcast sent after this point.
        shadowOf(app).clearBroadcastIntents();
        Podcast27557 list = Robolectric.buildActivity(Podcast27557.class).setup().get();
        // The sample podcast shows three rows. The wait also needs the cache's LOADED broadcast,
        // and allows up to 30 s.
        harness.runUntil("rows", () -> rows(list, R.id.item_title).size() == 3 && sent(PREFIX + "AudioCache.broadcast.LOADED"), 30000);
        harness.settle();
        return list;
    }

    /** Taps a row and opens the episode screen it asks for. */
    private ActivityController<Podcast27557_Episode> open(Podcast27557 list, int index) {
        ((View) rows(list, R.id.item_title).get(index).getParent()).performClick();
        harness.settle();
        ActivityController<Podcast27557_Episode> c = Robolectric.buildActivity(Podcast27557_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup();
        harness.settle();
        return c;
    }

    @Test
    public void rowMenuDownloadAndPlayPlaysTheCachedFile() throws Exception {
        // Port 8080 because the episode URLs checked below name that host and port.
        try (PodcastHost sample = new PodcastHost(PodcastHost.sampleRoot(), 8080)) {
            Podcast27557 list = list();
            ContextMenuBuilder menu = new ContextMenuBuilder(list);
            ((View) rows(list, R.id.item_title).get(0).getParent()).createContextMenu(menu);
            MenuItem item = null;
            // Found by title because the test picks the item by its visible label.
            for (int i = 0; i < menu.size(); i++)
                if (menu.getItem(i).getTitle().equals(list.getString(R.string.audio_context_menu_download_and_play)))
                    item = menu.getItem(i);
            assertTrue(list.onContextItemSelected(item));
            AudioService player = harness.service(AudioService.class);
            harness.runUntil("playing", player::isPlaying, 20000);
            harness.settle();
            String u = "http://localhost:8080/episodes/episode-1.wav";
            assertTrue(cache.isComplete(u));
            assertTrue(player.isCacheSource());
            assertEquals(u, player.getCurrentItem().url);
            // The list row shows the cache status too, not only the episode screen.
            assertEquals("Downloaded", rows(list, R.id.item_status).get(0).getText().toString());
        }
    }

    @Test
    public void statusAndPositionSurviveARestart() throws Exception {
        try (PodcastHost sample = new PodcastHost(PodcastHost.sampleRoot(), 8080)) {
            String u = "http://localhost:8080/episodes/episode-2.wav";
            ActivityController<Podcast27557_Episode> first = open(list(), 1);
            first.get().onOptionsItemSelected(options(first.get()).findItem(R.id.download));
            await(u, CacheStatus.DOWNLOADED);
            SeekBar bar = (SeekBar) first.get().findViewById(R.id.seekbar);
            // Acts as a user drag to 40, since fromUser is true.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
            // Pausing and stopping the screen leads to the cache being saved, and the test waits
            // for the SAVED broadcast.
            first.pause().stop();
            harness.runUntil("saved", () -> sent(PREFIX + "AudioCache.broadcast.SAVED"), 20000);

            // A new harness gives new service instances. The cache then has only its saved state
            // to rebuild from, as after a restart.
            harness = new AppHarness();
            cache = harness.service(AudioCacheService.class);
            Podcast27557 list = list();
            assertEquals("Downloaded", rows(list, R.id.item_status).get(1).getText().toString());
            Podcast27557_Episode screen = open(list, 1).get();
            assertEquals("Downloaded", text(screen, R.id.status_text));
            // The saved position comes back on the same episode.
            assertEquals(40, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        }
    }

    private Intent command(String action) {
        // An explicit intent naming AudioCacheService, with the action built from PREFIX.
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    @Test
    public void cacheServiceCommandsWorkByIntent() {
        String u = url("a.mp3");
        app.startService(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", u));
        await(u, CacheStatus.DOWNLOADED);
        File file = new File(cache.getPath(u));
        // Saves the cache map under the file name t.dat.
        app.startService(command("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "t.dat"));
        harness.runUntil("saved", () -> sent(PREFIX + "AudioCache.broadcast.SAVED"), 20000);
        app.startService(command("DELETE").putExtra(PREFIX + "extra.FROM_URI", u));
        harness.runUntil("deleted", () -> !file.exists() && !cache.isComplete(u), 20000);
        // Loading t.dat brings back the entry as complete with its old path, even though its file
        // was deleted after the save.
        app.startService(command("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "t.dat"));
        harness.runUntil("loaded", () -> cache.isComplete(u), 20000);
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(u));
        assertEquals(file.getPath(), cache.getPath(u));
    }

    @Test
    public void completeItemComesFromTheCacheUnlessItsFileIsMissing() throws Exception {
        String u = url("a.mp3");
        // Writes a 10-byte file at the temp path and marks it complete by hand, without any
        // download.
        File file = new File(cache.getTempPath(u));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[10]);
        cache.setPath(u, file.getPath());
        cache.setComplete(u, true);
        // A complete entry whose file exists is not fetched again: the status stays READY and
        // ALREADY_IN_CACHE is broadcast.
        assertTrue(cache.download(u, false, false));
        assertEquals(CacheStatus.READY, cache.getStatus(u));
        assertTrue(sent(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE"));

        assertTrue(file.delete());
        // Once the file is gone the same call fetches the URL again, into the same path, and the
        // full 50000 bytes arrive.
        assertTrue(cache.download(u, false, false));
        await(u, CacheStatus.DOWNLOADED);
        assertEquals(audio.length, file.length());

        assertTrue(file.delete());
        // Deleting still returns true and resets the entry when its file is already gone.
        assertTrue(cache.deleteCachedFile(u));
        assertFalse(cache.isComplete(u));
        assertEquals(CacheStatus.READY, cache.getStatus(u));
    }

    private static HttpURLConnection typed(String type) throws Exception {
        // Never connects: it only answers getContentType, which is all hasUnacceptableType reads
        // in these cases.
        return new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override public String getContentType() { return type; }
            @Override public void connect() { }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
        };
    }

    @Test
    public void unacceptableTypeIgnoresCaseAndParameters() throws Exception {
        List<String> html = Arrays.asList("text/html");
        // The match ignores case and any parameters after the semicolon, and a null type is never
        // refused.
        assertTrue(Downloader.hasUnacceptableType(typed("Text/HTML; charset=utf-8"), html));
        assertFalse(Downloader.hasUnacceptableType(typed("audio/mpeg"), html));
        assertFalse(Downloader.hasUnacceptableType(typed(null), html));
    }

    @Test
    public void cacheMapSurvivesParcelAndJson() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("u1", "/p");
        map.setComplete("u1", true);
        map.setProgressStatus("u1", 1234, CacheStatus.PAUSED);
        // u2 gets only a progress, so no path, no completion and the NONE status.
        map.setProgress("u2", 5);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written byte.
        parcel.setDataPosition(0);
        // Runs the same checks on both copies, one from the Parcel and one from JSON.
        for (AudioCacheMap back : Arrays.asList(AudioCacheMap.CREATOR.createFromParcel(parcel), AudioCacheMap.fromJson(map.toJson()))) {
            assertEquals("/p", back.getPath("u1"));
            assertTrue(back.isComplete("u1"));
            assertEquals(1234, back.getProgress("u1"));
            assertEquals(CacheStatus.PAUSED, back.getStatus("u1"));
            assertEquals(5, back.getProgress("u2"));
            assertEquals(CacheStatus.NONE, back.getStatus("u2"));
            assertFalse(back.isComplete("u2"));
            // A URL that was never set is absent after both round trips.
            assertFalse(back.contains("u3"));
        }
    }
}
