/*
 * Drives AudioService from the app's screens on Robolectric, then checks its rules with raw
 * command intents. Each test gets a fresh Device, opens the Podcast22290 list and waits for its
 * three feed rows. Tests then act through a row's context menu, the toolbar menu, the list's
 * button bar or an episode screen, and poll the service and the screens through device.until.
 * Every helper shares the device and list fields, so list must be reassigned whenever a test
 * leaves the list and comes back. Later tests change the feed server's folder, fill the audio
 * cache, or restart the device with a saved playlist.
 */
package com.syratix.raadalkurdy;

import static com.syratix.raadalkurdy.ScreensTest.openEpisode;
import static com.syratix.raadalkurdy.ScreensTest.rows;
import static com.syratix.raadalkurdy.ScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Playback through AudioService: its jobs from the app's screens, then its rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackJobsTest {
    // Context menu groups of the list (Podcast22290.onCreateItemContextMenu).
    private static final int STREAM = 14, PLAY = 15, PAUSE = 16, STOP = 17;
    /**
     * Prefix of the service's action names; command appends PLAY, PAUSE, NEXT or PREVIOUS to it.
     */
    private static final String ACTION = "com.syratix.raadalkurdy.audio.action.";
    /**
     * Item URIs are this prefix plus a number and ".wav"; the list shows newest first, so row 0
     * streams URI + "3.wav".
     */
    private static final String URI = "http://localhost:8290/episode";

    /**
     * Replaced in the live-stream test after a shutdown, so helpers always read the field and
     * never a saved copy.
     */
    private Device device;
    /**
     * Reassigned after the episode screen navigates home, because a new list activity is started.
     */
    private Podcast22290 list;

    @Before
    public void start() {
        device = new Device();
        list = device.open(Podcast22290.class);
        // The tests address rows 0 to 2, so they must exist before any test runs.
        device.until("the feed's episodes", () -> rows(list).getChildCount() == 3);
    }

    @After
    public void stop() {
        // Ends this test's device, so the next test's start builds a fresh one.
        device.shutdown();
    }

    private AudioService audio() {
        // Looked up on every call rather than stored, so it reflects whichever service the device
        // holds at that moment.
        return device.service(AudioService.class);
    }

    /** The list's row once the list has laid out its changes (a frame later). */
    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a position not yet laid out, so
        // pending adapter updates must settle first.
        device.until("the rows laid out", () -> !rows(list).hasPendingAdapterUpdates());
        return rows(list).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the list's row and chooses the entry of the group. */
    private void choose(int position, int group) {
        // Entries are matched by group id rather than by position or title; the group constants
        // name the action each entry starts.
        ContextMenu menu = ScreensTest.longPress(row(position));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                list.onContextItemSelected(menu.getItem(i));
                // Runs the work queued by the selection, so the caller's assertions see its
                // effect.
                device.run();
                return;
            }
        }
        // The titles in the message show which entries the menu did offer.
        throw new AssertionError("no group " + group + " in " + ScreensTest.titles(menu));
    }

    private void rowShows(int position, String label) {
        // Polled rather than read once, because the row's status label follows the service's state
        // only after it changes.
        device.until("row " + position + " " + label,
                () -> ((TextView) row(position).findViewById(R.id.status_text)).getText().toString().equals(label));
    }

    private void menu(int id) {
        // Picks the options-menu item through the activity's shadow, then runs what it queued.
        shadowOf(list).clickMenuItem(id);
        device.run();
    }

    /** A command as the app's callers send it; index and seekTo only when 0 or more. */
    private Intent command(String action, int index, int seekTo) {
        // An explicit intent to AudioService; a negative index or seekTo leaves its extra out, so
        // send("PAUSE", -1, -1) sends a bare PAUSE.
        Intent intent = new Intent(ACTION + action, null, device.app, AudioService.class);
        if (index >= 0)
            intent.putExtra("com.syratix.raadalkurdy.extra.TRACK_INDEX", index);
        if (seekTo >= 0)
            intent.putExtra("com.syratix.raadalkurdy.extra.SEEK_TO", seekTo);
        return intent;
    }

    private void send(String action, int index, int seekTo) {
        // The command only reaches the service once the device runs its queued work.
        device.app.startService(command(action, index, seekTo));
        device.run();
    }

    private void playing(int index) {
        // Both checks are needed: a service still playing the previous item has isPlaying true but
        // the old trackIndex.
        device.until("item " + index + " playing", () -> audio().isPlaying() && (audio().trackIndex == index));
    }

    private void after(int ms) {
        // Waits on the uptime clock through device.until instead of sleeping, so the test measures
        // time the same way the polling does.
        long end = SystemClock.uptimeMillis() + ms;
        device.until(ms + " ms", () -> SystemClock.uptimeMillis() >= end);
    }

    private static int visibility(Podcast22290_Episode episode, int id) {
        return episode.findViewById(id).getVisibility();
    }

    @Test
    public void streamFromTheListThenPauseAndStop() {
        // Streaming row 0 must show the same state in the row label and on the episode screen.
        choose(0, STREAM);
        playing(0);
        assertEquals(URI + "3.wav", audio().getCurrentItem().uri);
        rowShows(0, "Streaming");
        Podcast22290_Episode episode = openEpisode(device, list, 0);
        assertEquals(View.VISIBLE, visibility(episode, R.id.pause));
        assertEquals("Streaming", text(episode, R.id.status_text));
        // Home leaves the episode screen; follow returns the list activity it starts, whose rows
        // must be waited for again.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        list = (Podcast22290) device.follow();
        device.until("the episodes again", () -> rows(list).getChildCount() == 3);

        // Pause and stop from the same menu act on the playing item, and the row label tracks each
        // state.
        choose(0, PAUSE);
        assertTrue(audio().isPaused());
        rowShows(0, "Paused");
        choose(0, STOP);
        assertTrue(audio().isStopped());
        rowShows(0, "Stopped");

        choose(1, STREAM);
        playing(1);
        // The toolbar's stop needs no row; it stops whichever item plays.
        menu(R.id.stop);
        assertTrue(audio().isStopped());
    }

    private void press(int id) {
        list.findViewById(id).performClick();
        device.run();
    }

    @Test
    public void theListsBarPlaysMovesPausesStopsAndStepsRepeat() {
        // With no item chosen yet, play leaves the service inactive; after next, play starts item
        // 0.
        press(R.id.play);
        assertFalse(audio().isActive());
        press(R.id.next);
        press(R.id.play);
        playing(0);
        press(R.id.next);
        playing(1);
        press(R.id.prev);
        playing(0);
        press(R.id.pause);
        assertTrue(audio().isPaused());
        press(R.id.stop);
        assertTrue(audio().isStopped());

        // Each press of the repeat indicator moves one step: ONE_TRACK, ALL_TRACKS, then OFF,
        // saving the mode in preferences and announcing it in a toast.
        String[][] steps = { { "ONE_TRACK", "Repeating the current episode" },
                { "ALL_TRACKS", "Repeating all episodes" }, { "OFF", "Repeat is off" } };
        for (String[] step : steps) {
            press(R.id.indicator_repeat);
            assertEquals(step[0], list.getSharedPreferences("com.syratix.raadalkurdy.SoundBoardActivity", 0)
                    .getString("REPEAT_MODE", null));
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void episodeScreenStreamsPausesSeeksAndRewinds() {
        Podcast22290_Episode episode = openEpisode(device, list, 0);
        episode.findViewById(R.id.play).performClick();
        playing(0);
        assertTrue(audio().isStreaming());
        assertEquals(URI + "3.wav", audio().getCurrentItem().uri);

        episode.findViewById(R.id.pause).performClick();
        device.run();
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, visibility(episode, R.id.play));
        assertEquals(View.GONE, visibility(episode, R.id.pause));

        SeekBar bar = episode.findViewById(R.id.seekbar);
        // The time label shows whole seconds, so "0:01" means the dragged progress lies between
        // 1000 and 1999 ms, and the service's position equals it.
        drag(bar, bar.getWidth() * 3 / 4);
        assertTrue(bar.getProgress() > 1000);
        assertEquals(bar.getProgress(), audio().getPosition());
        assertEquals("0:01", text(episode, R.id.time_current));

        // Rewind sends the position back to 0 in both the service and the time label.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        device.run();
        assertEquals(0, audio().getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    /**
     * Down at x 1, then move and up at x, all with one event time and at mid-height, so the bar
     * treats it as a drag to x.
     */
    private void drag(SeekBar bar, int x) {
        long now = SystemClock.uptimeMillis();
        int y = bar.getHeight() / 2;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        device.run();
    }

    @Test
    public void anEndedItemRepeatsMovesOnOrStops() {
        // The menu item and the repeat indicator write the same preference key.
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", list.getSharedPreferences("com.syratix.raadalkurdy.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        choose(2, STREAM);
        playing(2);
        // After 2.5 s with one-track repeat, item 2 is still active and on the same index.
        after(2500);
        assertTrue(audio().isActive());
        assertEquals(2, audio().trackIndex);
        // With repeat off, item 2, the last row, stops when it ends and keeps its index.
        menu(R.id.repeat_mode_off);
        device.until("the last one stopped", () -> audio().isStopped());
        assertEquals(2, audio().trackIndex);

        // With the service stopped on item 2, play on item 1's screen leaves the service on index
        // 2, and the screen switches to that item's title.
        Podcast22290_Episode episode = openEpisode(device, list, 1);
        episode.findViewById(R.id.play).performClick();
        device.until("the screen on the next episode",
                () -> text(episode, R.id.title_text).equals("Episode 1: Beginnings"));
        assertEquals(2, audio().trackIndex);
    }

    @Test
    public void gotoCurrentTrackOpensThePlayingEpisode() {
        choose(1, STREAM);
        playing(1);
        // Goto current track opens the episode screen of the playing item, here row 1.
        menu(R.id.goto_current_track);
        Podcast22290_Episode episode = (Podcast22290_Episode) device.follow();
        assertEquals("Episode 2: The market", text(episode, R.id.title_text));
    }

    @Test
    public void aFailingUrlReportsOnTheListsStatusLine() throws Exception {
        // An empty folder makes the episode's URL fail; the list's title line shows the error and
        // the service stops.
        Device.server.setFolder(Files.createTempDirectory("gone").toFile());
        choose(0, STREAM);
        device.until("the error on the status line",
                () -> text(list, R.id.track_title).startsWith("Unable to play Episode 3: The river"));
        assertTrue(audio().isStopped());
    }

    @Test
    public void playResumesThePausedItemAndPauseHoldsOneStillPreparing() {
        send("PLAY", 0, -1);
        playing(0);
        after(500);
        send("PAUSE", -1, -1);
        // After 500 ms of playing, the paused position must be at least 500.
        int position = audio().getPosition();
        assertTrue(position >= 500);
        // PLAY for the paused index resumes from where it stopped rather than restarting, so the
        // position does not fall back.
        send("PLAY", 0, -1);
        assertTrue(audio().isPlaying());
        assertTrue(audio().getPosition() >= position);

        // Paused while preparing, the item is prepared at SEEK_TO and waits; PLAY starts it there.
        device.app.startService(command("PLAY", 1, 700));
        send("PAUSE", -1, -1);
        after(100);
        assertTrue(audio().isPaused());
        // A position of exactly 700 shows the item was prepared at SEEK_TO and held there.
        assertEquals(700, audio().getPosition());
        send("PLAY", 1, -1);
        assertTrue(audio().isPlaying());
        assertTrue(audio().getPosition() >= 700);
    }

    @Test
    public void nextAndPreviousMoveAndRepeatAllWraps() {
        send("PLAY", 1, -1);
        playing(1);
        send("NEXT", -1, -1);
        playing(2);
        // NEXT on the last item with repeat off leaves the index at 2.
        send("NEXT", -1, -1);
        assertEquals(2, audio().trackIndex);
        send("PREVIOUS", -1, -1);
        playing(1);
        // The service's playlist cursor agrees with its trackIndex.
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        menu(R.id.repeat_mode_all);
        // With repeat all, NEXT moves to 2, and when item 2 ends playback wraps to 0 without
        // another command.
        send("NEXT", -1, -1);
        playing(2);
        playing(0);
    }

    @Test
    public void playsTheDownloadedCopyWhenTheCacheHoldsIt() throws Exception {
        // The local copy is registered in the audio cache under the stream URI and marked
        // downloaded, so PLAY, unlike STREAM, plays it from the cache.
        File copy = new File(list.getFilesDir(), "episode3.wav");
        Files.copy(new File(Device.FEED, "episode3.wav").toPath(), copy.toPath());
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        cache.setPath(URI + "3.wav", copy.getPath());
        cache.setDownloaded(URI + "3.wav", true);
        choose(0, PLAY);
        playing(0);
        assertTrue(audio().isPlayingFromCache());
        assertFalse(audio().isStreaming());
    }

    @Test
    public void aRefreshThatAddsAnEpisodeAboveKeepsThePlayingOne() throws Exception {
        choose(1, STREAM);
        playing(1);
        // The new feed adds a newer episode at the top, shifting the playing item from row 1 to
        // row 2.
        File feed = Files.createTempDirectory("feed").toFile();
        Files.writeString(new File(feed, "feed.xml").toPath(), PlaylistJobsTest.feedWithFourthEpisode());
        Device.server.setFolder(feed);
        menu(R.id.refresh);
        device.until("the new episode", () -> rows(list).getChildCount() == 4);
        rowShows(2, "Streaming");
        // After the shift, goto current track still opens Episode 2.
        menu(R.id.goto_current_track);
        Podcast22290_Episode episode = (Podcast22290_Episode) device.follow();
        assertEquals("Episode 2: The market", text(episode, R.id.title_text));
    }

    @Test
    public void aRefreshEndingBehindTheEpisodeScreenReachesThePlayer() throws Exception {
        choose(1, STREAM);
        playing(1);
        File feed = Files.createTempDirectory("feed").toFile();
        Files.writeString(new File(feed, "feed.xml").toPath(), PlaylistJobsTest.feedWithFourthEpisode());
        Device.server.setFolder(feed);
        // No run after the refresh, so it finishes while the episode screen is in front; the
        // service's playlist still grows to four and its index moves to 2.
        shadowOf(list).clickMenuItem(R.id.refresh);
        openEpisode(device, list, 1);
        device.until("the expanded playlist", () -> Podcast22290_PlaylistManager.getCurrentPlaylist().size() == 4);
        device.run();
        assertEquals(4, audio().getPlaylist().size());
        assertEquals(2, audio().trackIndex);
    }

    @Test
    public void aLiveStreamStreamsFromTheEpisodesPlay() throws Exception {
        // The playlist a start loads: one saved today, whose one item is a live stream.
        device.shutdown();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(device.app);
        // The expander's path becomes the saved playlist's id.
        expander.path = "Podcast22290/podcast_playlist_0";
        Playlist live = expander.expand(new String[] { URI + "1.wav" }, new String[] { "On air" },
                new String[] { "The live show." }, new String[] { "LIVE_STREAM" }).build();
        new Playlist.PlaylistStore(live).save(device.app, "Podcast22290_playlist.json");
        device = new Device();
        list = device.open(Podcast22290.class);
        // The saved playlist holds a single item, so one row.
        device.until("the live stream's row", () -> rows(list).getChildCount() == 1);
        Podcast22290_Episode episode = openEpisode(device, list, 0);
        episode.findViewById(R.id.play).performClick();
        playing(0);
        assertTrue(audio().isStreaming());
        assertEquals("Streaming", text(episode, R.id.status_text));
    }
}
