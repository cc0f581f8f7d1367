/*
 * Checks Podcast22290_PlaylistManager's jobs through the app: expanding the feed with a spinner,
 * saving to FILE, reloading within a day without a feed request, refreshing, failing and
 * cancelling. Tests observe each job through readStatus, the Refresh spinner, the rows, the saved
 * file and the feed server's request count. heldFeedRequest replaces the feed server with a raw
 * socket, so a test can keep the manager in EXPANDING and then answer or cancel the request; stop
 * closes that socket. The remaining tests check the rules directly: Playlist's next and previous
 * under each repeat mode, PlaylistExpander's reading of a feed, PlaylistStore's round trip and
 * failures, a failed load, and DateParser.
 */
package com.syratix.raadalkurdy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** The playlist's jobs: expand, save, reload, refresh, feed errors and cancel, and their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaylistJobsTest {
    /**
     * The file the manager saves the expanded playlist to and loads it from on a later start.
     */
    private static final String FILE = "Podcast22290_playlist.json";

    /**
     * Feed folders made by feedFolder live here and are removed after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Device device;
    /**
     * Set only by heldFeedRequest; null otherwise, hence the check in stop.
     */
    private ServerSocket slowHost;

    @Before
    public void start() {
        device = new Device();
    }

    @After
    public void stop() throws IOException {
        device.shutdown();
        // Frees the feed port the raw socket took.
        if (slowHost != null)
            slowHost.close();
    }

    private Podcast22290 openList() {
        Podcast22290 list = device.open(Podcast22290.class);
        device.until("the feed's episodes", () -> ScreensTest.rows(list).getChildCount() == 3);
        return list;
    }

    private PlaylistManagerStatus status() {
        return Podcast22290_PlaylistManager.readStatus(device.app);
    }

    /** The Refresh item's action view: the spinner while the list expands. */
    private static View spinner(Activity list) {
        // The Refresh item's action view is present only while the list expands and is null
        // otherwise.
        MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        return refresh.getActionView();
    }

    private File feedFolder(String feed) throws IOException {
        File folder = temp.newFolder();
        Files.writeString(new File(folder, "feed.xml").toPath(), feed);
        return folder;
    }

    static String feedWithFourthEpisode() throws IOException {
        // replaceFirst places the new item before the feed's first item, and its later date puts
        // it first in the list.
        String feed = Files.readString(new File(Device.FEED, "feed.xml").toPath());
        return feed.replaceFirst("    <item>", "    <item>\n      <title>Episode 4: The harbour</title>\n"
                + "      <pubDate>Mon, 21 Dec 2026 08:00:00 +0000</pubDate>\n"
                + "      <enclosure url=\"http://localhost:8290/episode4.wav\" type=\"audio/wav\"/>\n"
                + "    </item>\n    <item>");
    }

    /** A feed host that holds the feed request until the test answers it (the feed server stops). */
    private Socket heldFeedRequest() throws IOException {
        // The feed server must release FeedServer.PORT before the raw socket can bind it.
        Device.server.stop();
        Device.server = null; // the next Device starts it again
        slowHost = new ServerSocket(FeedServer.PORT, 5, InetAddress.getLoopbackAddress());
        // A 20 ms accept timeout makes each poll return false quickly instead of blocking the test
        // until the app connects.
        slowHost.setSoTimeout(20);
        // A one-slot array, because the lambda can only capture effectively final locals.
        Socket[] request = new Socket[1];
        device.until("the feed request", () -> {
            try {
                request[0] = slowHost.accept();
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        device.run();
        return request[0];
    }

    private static void answerWithFeed(Socket request) throws IOException {
        // Skips the request line and headers up to the blank line that ends them; ISO-8859-1 reads
        // header bytes one to one.
        BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.ISO_8859_1));
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
            ;
        byte[] body = Files.readAllBytes(new File(Device.FEED, "feed.xml").toPath());
        OutputStream out = request.getOutputStream();
        // A minimal HTTP/1.0 reply whose Content-Length equals the body's byte count; closing the
        // socket ends it.
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/rss+xml\r\nContent-Length: " + body.length
                + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        request.close();
    }

    private static Playlist load(Activity context, String name) throws IOException {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // The store reads the file, then a Playlist is built from what it read.
        store.load(context, name);
        return new Playlist(store, context);
    }

    // The jobs, from the app's start.

    @Test
    public void firstStartExpandsTheFeedWithASpinnerAndSavesIt() throws IOException {
        Podcast22290 list = device.open(Podcast22290.class);
        // While the request is held, the status stays EXPANDING, the spinner shows and nothing is
        // saved yet.
        Socket request = heldFeedRequest();
        assertEquals(PlaylistManagerStatus.EXPANDING, status());
        assertNotNull(spinner(list));
        assertFalse(new File(device.app.getFilesDir(), FILE).exists());

        // Answering releases the expansion; the rows appear, the spinner goes and the status
        // reaches SAVED.
        answerWithFeed(request);
        device.until("the feed's episodes", () -> ScreensTest.rows(list).getChildCount() == 3);
        assertTrue(Device.screen(list).contains("Episode 3: The river"));
        assertNull(spinner(list));
        device.until("the saved playlist", () -> status() == PlaylistManagerStatus.SAVED);
        Playlist saved = load(list, FILE);
        assertEquals(3, saved.size());
        // Items are stored newest first, so index 2 holds the oldest episode.
        assertEquals("Episode 1: Beginnings", saved.getItem(2).title);
        assertEquals("http://localhost:8290/episode1.wav", saved.getItemUri(2));
    }

    @Test
    public void secondStartWithinADayLoadsTheSavedPlaylistWithoutTheFeed() {
        openList();
        device.until("the saved playlist", () -> status() == PlaylistManagerStatus.SAVED);
        // Waits for the manager's worker thread to end, so the request count read next cannot
        // still grow.
        device.shutdown();
        device.until("the manager's worker ends", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().contains("Podcast22290_PlaylistManager")));
        int requests = Device.server.requestCount();

        device = new Device();
        Podcast22290 list = openList();
        device.until("the playlist saved again", () -> status() == PlaylistManagerStatus.SAVED);
        assertTrue(Device.screen(list).contains("Episode 2: The market"));
        // An unchanged count shows the second start used the saved playlist and made no feed
        // request.
        assertEquals(requests, Device.server.requestCount());
    }

    @Test
    public void refreshFetchesTheFeedAgainAndShowsNewEpisodes() throws IOException {
        Podcast22290 list = openList();
        // From here the server answers with the four-episode feed.
        Device.server.setFolder(feedFolder(feedWithFourthEpisode()));
        int requests = Device.server.requestCount();

        shadowOf(list).clickMenuItem(R.id.refresh);
        assertNotNull(spinner(list));
        device.until("the new episode", () -> ScreensTest.rows(list).getChildCount() == 4);
        // The header line, then one line per row: title, date and download state, newest first.
        assertEquals("Raad Al Kurdy Podcast\n"
                + "Episode 4: The harbour | Dec 21, 2026 | Not downloaded\n"
                + "Episode 3: The river | Dec 14, 2026 | Not downloaded\n"
                + "Episode 2: The market | Dec 7, 2026 | Not downloaded\n"
                + "Episode 1: Beginnings | Nov 30, 2026 | Not downloaded\n", Device.screen(list));
        assertNull(spinner(list));
        // Exactly one more request: refresh fetches the feed once.
        assertEquals(requests + 1, Device.server.requestCount());
    }

    @Test
    public void feedServerDownEndsInErrorExpandingAndTheListStaysUp() throws IOException {
        Podcast22290 list = openList();
        // An empty folder has no feed.xml, so the refresh's fetch fails.
        Device.server.setFolder(temp.newFolder());

        shadowOf(list).clickMenuItem(R.id.refresh);
        assertNotNull(spinner(list));
        device.until("the spinner stops", () -> spinner(list) == null);
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());
        // A failed refresh keeps the list open with its three old rows.
        assertFalse(list.isFinishing());
        assertEquals(3, ScreensTest.rows(list).getChildCount());
        assertTrue(Device.screen(list).contains("Episode 1: Beginnings"));
    }

    @Test
    public void cancelStopsARunningExpansion() throws IOException {
        Podcast22290 list = device.open(Podcast22290.class);
        Socket request = heldFeedRequest();
        assertEquals(PlaylistManagerStatus.EXPANDING, status());

        // Cancel reaches the manager while the feed request is still held.
        device.app.startService(new Intent("com.syratix.raadalkurdy.Podcast22290.PlaylistManager.action.CANCEL",
                null, device.app, Podcast22290_PlaylistManager.class));
        device.run();
        // The feed arrives after the cancel, yet the job ends CANCELLED_EXPANDING with no rows and
        // no saved file.
        answerWithFeed(request);
        device.until("the cancelled expansion", () -> status() == PlaylistManagerStatus.CANCELLED_EXPANDING);
        device.run();
        assertEquals(0, ScreensTest.rows(list).getChildCount());
        assertFalse(new File(device.app.getFilesDir(), FILE).exists());
    }

    // The rules the jobs rest on.

    private static Playlist playlist(Playlist.RepeatMode mode, int size) {
        // Each item gets URI episode<i>.wav and type REMOTE_FILE, so tests can tell items apart by
        // URI.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
        expander.items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = "http://localhost:8290/episode" + i + ".wav";
            builder.type = AudioItem.Type.REMOTE_FILE;
            expander.items.add(builder.build());
        }
        Playlist playlist = expander.build();
        playlist.repeatMode = mode;
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, 3);
        // A fresh playlist's first next lands on 0; with repeat off, completing the last item
        // returns -1 and keeps the index at 2.
        assertEquals(0, off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        // previous from index 0 returns -1 and keeps the index.
        assertEquals(-1, off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, 3);
        one.setCurrentIndex(1);
        // With one-track repeat, a completed item repeats its own index, while a manual next moves
        // on, and past the last item it returns -1 rather than wrapping.
        assertEquals(1, one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.previous());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, 3);
        all.setCurrentIndex(2);
        // With repeat all, completing index 2 wraps to 0, and previous from 0 wraps back to 2.
        assertEquals(0, all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, all.previous());
        assertEquals("http://localhost:8290/episode2.wav", all.getCurrentItem().uri);

        // Even with repeat all, an empty playlist returns -1.
        assertEquals(-1, playlist(Playlist.RepeatMode.ALL_TRACKS, 0).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void expanderReadsTheFeedsItemsAndChannel() throws IOException {
        // The durations use three forms: 95 seconds, 1:05 as 60 + 5 = 65, and 1:02:03 as 3600 +
        // 120 + 3 = 3723.
        Device.server.setFolder(feedFolder("<?xml version=\"1.0\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n"
                + "<title>T</title><link>http://c/</link><description>Channel</description>\n"
                + "<itunes:author>Channel author</itunes:author>\n"
                + "<image><url>http://c/i.png</url><title>T</title><link>http://c/img</link></image>\n"
                + "<item><title>A</title><description>a</description><pubDate>Mon, 14 Dec 2026 08:00:00 +0000</pubDate>"
                + "<enclosure url=\"http://c/a.mp3\"/><itunes:duration>95</itunes:duration>"
                + "<itunes:author>Guest</itunes:author></item>\n"
                + "<item><title>B</title><author>Host</author><enclosure url=\"http://c/b.mp3\"/>"
                + "<itunes:duration>1:05</itunes:duration></item>\n"
                + "<item><title>C</title><enclosure url=\"http://c/c.mp3\"/><itunes:duration>1:02:03</itunes:duration></item>\n"
                + "</channel></rss>"));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(device.app);
        expander.path = "Podcast22290/podcast_playlist_0";
        // The RSS_FEED entry expands into its three items and the REMOTE_FILE entry adds one, so
        // four in all.
        Playlist playlist = expander.expand(new String[] {"http://localhost:8290/feed.xml", "http://c/d.mp3"},
                new String[] {"Feed", "D"}, new String[] {"feed", "d"}, new String[] {"RSS_FEED", "REMOTE_FILE"})
                .build();
        assertEquals(Playlist.PlaylistExpander.ExpanderState.FINISHED, expander.state);
        assertEquals("Podcast22290/podcast_playlist_0", playlist.id);
        assertEquals(Arrays.asList("Channel author", "http://c/i.png", "Channel", "http://c/"),
                Arrays.asList(playlist.author, playlist.imageUrl, playlist.description, playlist.link));
        assertEquals(4, playlist.size());
        AudioItem a = playlist.getItem(0);
        assertEquals(Arrays.asList("http://c/a.mp3", "A", "a", "Mon, 14 Dec 2026 08:00:00 +0000", "Guest"),
                Arrays.asList(a.uri, a.title, a.description, a.pubDate, a.author));
        assertEquals(AudioItem.Type.REMOTE_FILE, a.type);
        // Item B has no itunes:author, so its plain author is used.
        assertEquals("Host", playlist.getItem(1).author);
        assertEquals(Arrays.asList(95, 65, 3723), Arrays.asList(a.durationSeconds,
                playlist.getItem(1).durationSeconds, playlist.getItem(2).durationSeconds));
        assertEquals(Arrays.asList("http://c/d.mp3", "D", "d"),
                Arrays.asList(playlist.getItemUri(3), playlist.getItem(3).title, playlist.getItem(3).description));
    }

    @Test
    public void storeSavesAndLoadsAndAMissingFileIsNotFound() throws IOException {
        Playlist playlist = playlist(Playlist.RepeatMode.ALL_TRACKS, 2);
        playlist.title = "P";
        // Timestamp, shuffle mode, date and duration are set so the round trip covers them too.
        playlist.timestamp = 1234567890123L;
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.items.get(1).pubDate = "Mon, 07 Dec 2026 08:00:00 +0000";
        playlist.items.get(1).durationSeconds = 42;
        new Playlist.PlaylistStore(playlist).save(device.app, "p.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(device.app, "p.json");
        assertEquals(Playlist.PlaylistStore.StoreState.FINISHED, store.state);
        assertEquals(1234567890123L, store.timestamp);
        Playlist loaded = new Playlist(store, device.app);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals("P", loaded.title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(playlist.items, loaded.items);

        try {
            // A missing file throws FileNotFoundException, while a file that cannot be parsed only
            // leaves the store FAILED.
            new Playlist.PlaylistStore().load(device.app, "none.json");
            fail("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
        Files.writeString(new File(device.app.getFilesDir(), "bad.json").toPath(), "not a playlist");
        Playlist.PlaylistStore bad = new Playlist.PlaylistStore();
        bad.load(device.app, "bad.json");
        assertEquals(Playlist.PlaylistStore.StoreState.FAILED, bad.state);
    }

    @Test
    public void aSavedPlaylistThatCannotBeReadEndsTheLoadInErrorLoading() throws IOException {
        Files.writeString(new File(device.app.getFilesDir(), FILE).toPath(), "not a playlist");
        device.app.startService(Podcast22290_PlaylistManager.createLoadIntent(device.app, FILE));
        // The manager's service is gone once it has finished the load.
        device.until("the load's end", () -> device.service(Podcast22290_PlaylistManager.class) == null);
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
        // After the failed load, the manager reports neither loading nor expanding.
        assertFalse(Podcast22290_PlaylistManager.isLoadingOrExpanding(device.app));
    }

    @Test
    public void datesOfTheFeed() {
        Date date = new Date(1797235200000L); // 2026-12-14 08:00:00 UTC
        // The same instant in other forms: GMT without a weekday, and a -0500 offset, where 03:00
        // + 5 h = 08:00 UTC.
        assertEquals(date, DateParser.parse("Mon, 14 Dec 2026 08:00:00 +0000"));
        assertEquals(date, DateParser.parse("14 Dec 2026 08:00:00 GMT"));
        assertEquals(date, DateParser.parse("Mon, 14 Dec 2026 03:00:00 -0500"));
        assertEquals(date, DateParser.parse("Tue, 14 Dec 26 08:00:00 +0000")); // wrong weekday, RFC 822 year
        // Text that is not a date, and null, both give null.
        assertNull(DateParser.parse("last Monday"));
        assertNull(DateParser.parse(null));
    }
}
