/*
 * Robolectric tests that open the podcast list screen, wait for its feed to load, then drive taps,
 * long presses and menu items and check each screen that follows. The list and the Device that
 * hosts it are created fresh before each test and shut down after it, so no test sees another's
 * screens. A handful of static helpers find rows, read texts and build long-press menus for all
 * the tests. Native graphics mode lets the scrim test draw real pixels into a bitmap and read
 * their alpha back.
 */
package com.syratix.raadalkurdy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The list and episode screens, their menus and navigation, and the scrim layouts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    private Device device;
    private Podcast22290 list;

    @Before
    public void start() {
        device = new Device();
        list = device.open(Podcast22290.class);
        // The tests below read rows by adapter position, so they must not start until all three
        // episodes of the feed are bound; without this wait they could find an empty list.
        device.until("the feed's episodes", () -> rows(list).getChildCount() == 3);
    }

    @After
    public void stop() {
        device.shutdown();
    }

    static RecyclerView rows(Activity list) {
        return list.findViewById(R.id.recycler);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the window builds on a long press: the view's own context menu. */
    static ContextMenu longPress(View view) {
        // The view fills this builder with whatever items its registered context-menu listener
        // adds, the same as a real long press, but without touch events.
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    static String titles(ContextMenu menu) {
        StringBuilder titles = new StringBuilder();
        // A separator follows every title, so a menu holding only "Stream" gives "Stream;" and an
        // empty menu gives an empty string.
        for (int i = 0; i < menu.size(); i++)
            titles.append(menu.getItem(i).getTitle()).append(';');
        return titles.toString();
    }

    static Podcast22290_Episode openEpisode(Device device, Activity list, int position) {
        // The holder is null for a row that is not laid out, so position must be one of the three
        // rows loaded in start.
        rows(list).findViewHolderForAdapterPosition(position).itemView.performClick();
        // follow yields the screen that the click started, which here must be an episode screen or
        // the cast fails.
        return (Podcast22290_Episode) device.follow();
    }

    @Test
    public void listShowsTheFeedATapOpensTheEpisodeTintedAndUpReturns() {
        assertEquals("Raad Al Kurdy Podcast\n"
                + "Episode 3: The river | Dec 14, 2026 | Not downloaded\n"
                + "Episode 2: The market | Dec 7, 2026 | Not downloaded\n"
                + "Episode 1: Beginnings | Nov 30, 2026 | Not downloaded\n", Device.screen(list));
        // The list is the top screen, so it offers no up arrow, unlike the episode screen checked
        // below.
        assertNull(((Toolbar) list.findViewById(R.id.toolbar)).getNavigationIcon());

        Podcast22290_Episode episode = openEpisode(device, list, 0);
        assertEquals("Episode 3: The river", text(episode, R.id.title_text));
        // Row 0 holds the newest episode, which the screen counts as the first of three.
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("A walk along the river at dusk.", text(episode, R.id.description_text));
        assertEquals("Not downloaded", text(episode, R.id.status_text));
        // The toolbar theme's primary colour is dark, so the controls are tinted white on it.
        assertEquals(Color.WHITE, ((TextView) episode.findViewById(R.id.time_current)).getCurrentTextColor());
        assertNotNull(((Toolbar) episode.findViewById(R.id.toolbar)).getNavigationIcon());

        // android.R.id.home is the toolbar's up arrow, which must lead back to a list screen.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(device.follow() instanceof Podcast22290);
    }

    @Test
    public void longPressesOpenTheContextMenuForTheState() {
        ContextMenu rowMenu = longPress(rows(list).findViewHolderForAdapterPosition(0).itemView);
        assertEquals("Stream;", titles(rowMenu));

        Podcast22290_Episode episode = openEpisode(device, list, 0);
        assertEquals("Stream;", titles(longPress(episode.findViewById(R.id.play))));
    }

    private static ListPreference playMode(PodcastPreferences preferences) {
        return (ListPreference) ((PodcastPreferencesFragment) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void preferencesChangeThePlayModeFromEitherScreen() {
        shadowOf(list).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) device.follow();
        assertEquals("Preferences", ((Toolbar) preferences.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Stream", playMode(preferences).getSummary().toString());
        shadowOf(preferences).clickMenuItem(android.R.id.home);
        // assertSame shows that up returns to the existing list instance rather than starting a
        // new one.
        assertSame(list, device.follow());

        Podcast22290_Episode episode = openEpisode(device, list, 0);
        shadowOf(episode).clickMenuItem(R.id.preferences);
        preferences = (PodcastPreferences) device.follow();
        // What the list dialog does with the entry the user picks.
        playMode(preferences).setValue("DOWNLOAD");
        // Lets the work queued by the value change run before the summary is read.
        device.run();
        assertEquals("Download, then play", playMode(preferences).getSummary().toString());
        shadowOf(preferences).clickMenuItem(android.R.id.home);
        assertSame(episode, device.follow());
    }

    @Test
    public void scrimIsPaintedOverTheInsetsItIsGiven() {
        ScrimInsetsFrameLayout layout = (ScrimInsetsFrameLayout) LayoutInflater.from(list)
                .inflate(R.layout.audio_main, null);
        // Only the scrim itself is drawn once the children are gone, so any alpha in the bitmap
        // comes from it.
        layout.removeAllViews();
        // On a 100 by 200 view, insets of 20 at the top and 10 at the bottom leave scrim bands
        // over rows 0 to 19 and 190 to 199. The pixels read at y=5 and y=195 fall inside those
        // bands, and the one at y=100 falls in neither.
        layout.fitSystemWindows(new Rect(0, 20, 0, 10));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        assertEquals(0x66, Color.alpha(bitmap.getPixel(50, 5)));
        assertEquals(0x66, Color.alpha(bitmap.getPixel(50, 195)));
        assertEquals(0, Color.alpha(bitmap.getPixel(50, 100)));
    }
}
