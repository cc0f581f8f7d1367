/*
 * Checks the download cache through the running app. The first tests start the list screen with
 * Device on a feed folder served at localhost:8290 and act through buttons, context menus and the
 * seek bar. They then poll with device.until for the cache service's state and check status texts,
 * toasts and files. Helpers write a feed whose row-0 episode points to another URL, serve a file
 * whose second half waits on a latch, and leave an audio_cache.dat as an earlier run would. The
 * later tests drive AudioCacheMap, AudioCacheService and its loader and saver directly.
 */
package com.syratix.raadalkurdy;

import static com.syratix.raadalkurdy.CacheItem.CacheState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The download cache's jobs from the app's start, then the rules they rest on. The
 * graphics mode is ScreensTest's, so both share one sandbox and with it Device's feed server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CacheJobsTest {
    private static final String EP3 = "http://localhost:8290/episode3.wav";
    private static final String EP2 = "http://localhost:8290/episode2.wav";
    /**
     * 64 KB, so the slow file totals 131072 bytes and its first half leaves a .part file of
     * exactly CHUNK bytes.
     */
    private static final int CHUNK = 64 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private Device device;
    private Podcast22290 list;
    private HttpServer slow;
    /**
     * JUnit makes a new instance per test, so each test gets an unopened latch; once counted down,
     * every later request to the slow host passes straight through.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    @After
    public void stop() {
        // The latch opens first, so a handler blocked in gate.await can finish before the server
        // stops and before shutdown waits on the cache's worker.
        gate.countDown();
        if (slow != null)
            slow.stop(0);
        if (device != null)
            device.shutdown();
    }

    /** Starts the app on the given feed folder (null: the stand-in feed) and opens the list. */
    private void start(File feed) {
        // A new Device points the feed server back at the default folder, so setFolder must come
        // after it.
        device = new Device();
        if (feed != null)
            Device.server.setFolder(feed);
        list = device.open(Podcast22290.class);
        // row() needs the rows laid out, and three rows means the feed has loaded.
        device.until("the feed's episodes", () -> ScreensTest.rows(list).getChildCount() == 3);
    }

    private AudioCacheService cache() {
        return device.service(AudioCacheService.class);
    }

    /** A feed folder whose third episode's enclosure is the given URL. */
    private File feedWith(String ep3Url) throws IOException {
        File folder = tmp.newFolder();
        // The XML is read as UTF-8 and only the literal EP3 URL is swapped, so the rest of the
        // feed is served unchanged.
        String xml = new String(Files.readAllBytes(new File(Device.FEED, "feed.xml").toPath()), "UTF-8");
        Files.write(new File(folder, "feed.xml").toPath(), xml.replace(EP3, ep3Url).getBytes("UTF-8"));
        return folder;
    }

    /** A host that sends the first CHUNK of a 2 * CHUNK file, then waits for the gate. */
    private String slowFile() throws IOException {
        // Port 0 lets the system choose a free loopback port, which is read back through
        // getAddress.
        slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The header promises all 2 * CHUNK bytes, so the client sees the full length while
            // only the first half has arrived.
            exchange.sendResponseHeaders(200, 2 * CHUNK);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[CHUNK]);
                // flush pushes the first half out before the handler blocks, letting the .part
                // file reach CHUNK.
                out.flush();
                gate.await();
                out.write(new byte[CHUNK]);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt is wrapped.
                throw new IOException(e);
            }
        });
        slow.start();
        return "http://localhost:" + slow.getAddress().getPort() + "/big.wav";
    }

    private void downloadMode() {
        // commit writes synchronously, so the play mode is stored before start opens the app.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    }

    /** Every text the view shows from now on. */
    private static List<String> record(TextView view) {
        List<String> texts = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Each text the view takes is kept, so a short-lived progress line can be asserted
            // after the view has moved on.
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    /** Long-presses the view and picks the item with the given id (episode) or group (list row). */
    private void choose(Activity activity, View view, int id) {
        ContextMenu menu = ScreensTest.longPress(view);
        MenuItem chosen = menu.findItem(id);
        // When no item has that id, the first item whose group id matches is taken instead.
        for (int i = 0; chosen == null && i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == id)
                chosen = menu.getItem(i);
        assertNotNull("menu item " + id + " in " + ScreensTest.titles(menu), chosen);
        // The choice goes to the activity as the framework would deliver it, then run delivers any
        // service starts it caused.
        activity.onContextItemSelected(chosen);
        device.run();
    }

    private View row(int position) {
        return ScreensTest.rows(list).findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowState(int position) {
        return ((TextView) row(position).findViewById(R.id.status_text)).getText().toString();
    }

    private AudioCacheMap saved() {
        try {
            return AudioCacheMap.readFile(app, "audio_cache.dat", 1024);
        } catch (IOException e) {
            // A file not yet written or unreadable gives EMPTY, so polling in until keeps waiting
            // instead of failing.
            return AudioCacheMap.EMPTY;
        }
    }

    /** Files earlier runs of the app downloaded: each uri's copy of the stand-in episode, in audio_cache.dat. */
    private File[] downloadedBefore(String... uris) throws IOException {
        // Built without a listener and written before the app starts, so the app loads these
        // entries as saved by an earlier run.
        AudioCacheMap map = new AudioCacheMap(1024, null);
        File[] files = new File[uris.length];
        for (int i = 0; i < uris.length; i++) {
            files[i] = new File(map.generateFilePath(uris[i]));
            files[i].getParentFile().mkdirs();
            Files.copy(new File(Device.FEED, "episode3.wav").toPath(), files[i].toPath());
            map.setPath(uris[i], files[i].getPath());
            // Pinned entries are never chosen for eviction, as the map test below shows.
            map.setPinned(uris[i], true);
            map.setState(uris[i], DOWNLOADED);
        }
        map.writeFile(app, "audio_cache.dat");
        return files;
    }

    @Test
    public void downloadModePlayDownloadsTheEpisodeThenPlaysTheFile() {
        downloadMode();
        start(null);
        Podcast22290_Episode episode = ScreensTest.openEpisode(device, list, 0);
        // Recording starts before the click, so the transient progress text is captured.
        List<String> status = record(episode.findViewById(R.id.status_text));
        episode.findViewById(R.id.play).performClick();
        device.until("the download", () -> cache().getState(EP3) == DOWNLOADED);
        // The full-size progress line must have been shown on the way to Downloaded.
        assertTrue(status.toString(), status.contains("Downloading 16 kB of 16 kB"));
        assertEquals("Downloaded", ScreensTest.text(episode, R.id.status_text));
        File file = new File(cache().getFilePath(EP3));
        // The saved file must have the served episode's full length.
        assertEquals(16044, file.length());
        AudioService audio = device.service(AudioService.class);
        device.until("playback", audio::isPlaying);
        assertTrue(audio.isPlayingFromCache());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws IOException {
        String uri = slowFile();
        downloadMode();
        start(feedWith(uri));
        Podcast22290_Episode episode = ScreensTest.openEpisode(device, list, 0);
        View play = episode.findViewById(R.id.play);
        play.performClick();
        // While the download runs, it is written to the target path plus .part.
        File part = new File(cache().getFilePath(uri) + ".part");
        // Exactly the first CHUNK on disk means the server is now blocked on the gate, so the
        // download is caught in DOWNLOADING.
        device.until("the first part", () -> part.length() == CHUNK);
        assertEquals(DOWNLOADING, cache().getState(uri));

        choose(episode, play, 13);
        // The gate opens only after item 13 is chosen, so the blocked transfer can end before the
        // state is checked.
        gate.countDown();
        device.until("the cancel", () -> cache().getState(uri) == CANCELLED);
        assertEquals("Download cancelled", ScreensTest.text(episode, R.id.status_text));
        // Neither the partial file nor a finished one may remain.
        assertFalse(part.exists());
        assertFalse(new File(cache().getFilePath(uri)).exists());
    }

    @Test
    public void deleteFromEitherScreenRemovesTheFileAndSaysSo() throws IOException {
        File[] files = downloadedBefore(EP3, EP2);
        start(null);
        // Row 1, EP2's row, shows Downloaded only once the saved states have reached the list.
        device.until("the saved states", () -> rowState(1).equals("Downloaded"));
        choose(list, row(1), 19);
        device.until("the list's delete message",
                () -> "The downloaded file was deleted.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(files[1].exists());

        Podcast22290_Episode episode = ScreensTest.openEpisode(device, list, 0);
        assertEquals("Downloaded", ScreensTest.text(episode, R.id.status_text));
        // Clearing the toast makes the last check see a toast from the episode screen, not the one
        // left by the list.
        ShadowToast.reset();
        choose(episode, episode.findViewById(R.id.play), 19);
        device.until("the episode's delete message",
                () -> "Deleted".equals(ScreensTest.text(episode, R.id.status_text)));
        // files[0] is EP3's copy, the episode opened from row 0.
        assertFalse(files[0].exists());
        assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressIsSavedAndShownAfterARestart() {
        start(null);
        Podcast22290_Episode episode = ScreensTest.openEpisode(device, list, 0);
        episode.findViewById(R.id.play).performClick();
        AudioService audio = device.service(AudioService.class);
        device.until("a second of playback", () -> audio.getPosition() >= 1000);
        episode.findViewById(R.id.pause).performClick();
        device.until("the pause", audio::isPaused);
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // setProgress notifies the listener with fromUser false, so the listener is also called as
        // a user drag to 1500.
        seekBar.setProgress(1500);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(episode).clickMenuItem(android.R.id.home);
        device.follow();
        device.until("the saved position", () -> saved().getProgress(EP3) == 1500);
        // shutdown clears the app's statics, so the second start reads the saved file like a new
        // process.
        device.shutdown();

        start(null);
        device.until("the saved position", () -> cache().getProgress(EP3) == 1500);
        episode = ScreensTest.openEpisode(device, list, 0);
        assertEquals(1500, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        // 1500 ms shows as 0:01, counting whole seconds only.
        assertEquals("0:01", ScreensTest.text(episode, R.id.time_current));
    }

    @Test
    public void anEarlierVersionsCacheIsMergedOnceThenRemoved() throws IOException {
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setProgressAndState(EP2, 1000, PAUSED);
        old.writeFile(app, "Podcast22290_cache.dat");
        start(null);
        // Row 1 shows Paused only once the old file's EP2 entry has been merged in.
        device.until("the merge", () -> rowState(1).equals("Paused"));
        Podcast22290_Episode episode = ScreensTest.openEpisode(device, list, 1);
        assertEquals("0:01", ScreensTest.text(episode, R.id.time_current));
        device.until("the merged save", () -> saved().getProgress(EP2) == 1000);
        // The old file is gone after the merged save, so the merge cannot run again on a later
        // start.
        assertFalse(app.getFileStreamPath("Podcast22290_cache.dat").exists());
    }

    @Test
    public void aDownloadedFileThatDisappearedIsShownAsNotDownloaded() throws IOException {
        // The file is deleted, but its entry stays DOWNLOADED in audio_cache.dat.
        assertTrue(downloadedBefore(EP3)[0].delete());
        start(null);
        // Waiting for the entry first means the row check below sees the sync, not an unloaded
        // cache.
        device.until("the saved states", () -> cache().hasCacheEntry(EP3));
        device.until("the sync", () -> rowState(0).equals("Not downloaded"));
        assertFalse(cache().isCachedFile(EP3));
    }

    @Test
    public void anEpisodeAnsweringWithAnErrorShowsItAndLeavesNothing() throws IOException {
        // The feed server has no such file, so the request is answered with 404.
        String missing = "http://localhost:8290/missing.wav";
        downloadMode();
        start(feedWith(missing));
        Podcast22290_Episode episode = ScreensTest.openEpisode(device, list, 0);
        List<String> status = record(episode.findViewById(R.id.status_text));
        episode.findViewById(R.id.play).performClick();
        device.until("the error", () -> cache().getState(missing) == ERROR);
        assertTrue(status.toString(), status.contains("Error: HTTP 404 Not Found"));
        assertEquals("Error", ScreensTest.text(episode, R.id.status_text));
        String[] left = new File(cache().getCacheDirectory()).list();
        // list gives null when the cache directory does not exist, which counts as empty.
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void downloadModePlayOfflineSaysSoAndLeavesNoDownloadNotification() {
        downloadMode();
        start(null);
        Podcast22290_Episode episode = ScreensTest.openEpisode(device, list, 0);
        // Removing the active network after the screen has opened makes the download start fail.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        episode.findViewById(R.id.play).performClick();
        device.run();
        assertEquals("Unable to start the download.", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    // ---- rules the jobs rest on

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextSave() {
        // Only a Device is made and no screen is opened, so the test performs the load and save
        // steps itself.
        device = new Device();
        AudioCacheService cache = cache();
        cache.setCurrentFile("audio_cache.dat");
        // The device's part, done here: the loader finds no file yet, before any change is made.
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        device.run();
        cache.setProgressWithState(EP3, 1000, PAUSED);
        AudioCacheService.requestSaveIfChanged(app, cache);
        // The device's part, done here: the saver writes the map, and its confirmation then waits
        // in the main looper while the position and state change again.
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        assertEquals(1000, saved().getProgress(EP3));
        // The clock moves on 10 ms, so the second change comes after the first save.
        SystemClock.sleep(10);
        // This change is made while the save's confirmation still waits in the looper.
        cache.setProgressWithState(EP3, 2000, STOPPED);
        device.run();
        // This request saves only if the service still sees 2000 and STOPPED as unsaved after the
        // confirmation ran.
        AudioCacheService.requestSaveIfChanged(app, cache);
        device.until("the later position saved", () -> saved().getState(EP3) == STOPPED);
        assertEquals(2000, saved().getProgress(EP3));
    }

    @Test
    public void mapEvictsTheLeastRecentlyUsedUnpinnedEntryAndMergesTheOtherMapOverIt() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 3; the listener records each deleted uri together with its ok flag.
        AudioCacheMap map = new AudioCacheMap(3, (uri, path, ok) -> deleted.add(uri + " " + ok));
        File file = tmp.newFile();
        map.setPinned("pinned", true);
        map.setProgress("used", 5);
        map.setPath("downloaded", file.getPath());
        map.setState("downloaded", DOWNLOADED);
        // Reading used marks it as recent, leaving downloaded the least recently used unpinned
        // entry.
        map.getProgress("used");
        // A fourth entry exceeds the capacity of 3. pinned is exempt and used was just read, so
        // downloaded is evicted, the listener gets "downloaded true" and its file is deleted.
        map.setProgress("new", 1);
        assertEquals("[downloaded true]", deleted.toString());
        assertFalse(file.exists());
        // An evicted uri reads back as progress -1 and state NONE.
        assertEquals(-1, map.getProgress("downloaded"));
        assertEquals(NONE, map.getState("downloaded"));
        assertTrue(map.hasEntry("pinned") && map.hasEntry("used") && map.hasEntry("new"));

        AudioCacheMap other = new AudioCacheMap(3, null);
        other.setProgressAndState("used", 7, PAUSED);
        other.setProgress("pinned", 9);
        map.setPath("pinned", "/kept");
        map.setState("pinned", DOWNLOADED);
        // Merging takes other's progress and state, while pinned keeps its own path and DOWNLOADED
        // state and so stays cached.
        map.mergeFrom(other);
        assertEquals(7, map.getProgress("used"));
        assertEquals(PAUSED, map.getState("used"));
        assertEquals(9, map.getProgress("pinned"));
        assertTrue(map.isCached("pinned"));
    }

    @Test
    public void downloaderRefusesAnHtmlPageAndCancelsAQueuedDownload() throws IOException {
        File folder = tmp.newFolder();
        Files.write(new File(folder, "page.html").toPath(), "<html></html>".getBytes("UTF-8"));
        // EP2 is served from this folder, so only the cancel keeps its download from succeeding.
        Files.copy(new File(Device.FEED, "episode2.wav").toPath(), new File(folder, "episode2.wav").toPath());
        String page = "http://localhost:8290/page.html";
        String running = slowFile();
        device = new Device();
        Device.server.setFolder(folder);
        AudioCacheService cache = cache();
        cache.setCurrentFile("audio_cache.dat");
        cache.requestDownload(page, false);
        // The refusal ends in ERROR, with neither the final file nor the .part file left.
        device.until("the refusal", () -> cache.getState(page) == ERROR);
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(new File(cache.getFilePath(page) + ".part").exists());

        cache.requestDownload(running, false);
        device.until("the running download", () -> cache.getState(running) == DOWNLOADING);
        // Requested while the slow download still holds the worker.
        cache.requestDownload(EP2, false);
        cache.cancelDownload(EP2);
        device.run();
        // The gate opens after the cancel, so the running download can complete.
        gate.countDown();
        device.until("both ends", () -> cache.getState(running) == DOWNLOADED && cache.getState(EP2) == CANCELLED);
        assertFalse(new File(cache.getFilePath(EP2)).exists());
    }
}
