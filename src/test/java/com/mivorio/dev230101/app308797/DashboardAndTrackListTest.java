/*
 * Robolectric tests that launch the app through Host, open the dashboard's Soundboard card and
 * check the track list, the playlist JSON file in the app's files directory, the up button, list
 * adapters on destroy and Glide's decode format. Most tests build a Host and keep it in the host
 * field, so the @After settle can drain its pending work. When a test must inspect the dashboard
 * after leaving it, it keeps the dashboard's controller in dashboard before the tap replaces
 * host.controller. The helpers soundboard, tracks, playlistFile and restart all read that shared
 * state, so they need a Host to exist first.
 */
package com.mivorio.dev230101.app308797;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardAndTrackListTest {
    /**
     * The three titles the soundboard should list, in this order; tracks() is compared against it.
     */
    private static final List<String> TRACKS = Arrays.asList("Low Beep", "Middle Beep", "High Beep");

    private Host host;
    private ActivityController<? extends Activity> dashboard;

    /** Lets the playlist manager finish what a test started, so the next test starts fresh. */
    @After
    public void settle() throws Exception {
        // host stays null in a test that never builds one, as the Glide test does.
        if (host != null) {
            host.settle();
        }
    }

    private void soundboard() throws Exception {
        host = new Host();
        host.launch();
        // Kept before the tap, because Host.open replaces controller with the soundboard's once
        // settle opens the started activity.
        dashboard = host.controller;
        host.tap("Soundboard");
        settle();
    }

    private List<String> tracks() {
        List<String> screen = host.screen();
        // The track rows are taken to be the last three texts on screen, because screen() lists
        // views depth-first and would add any toast text after them; with fewer than three texts
        // subList throws IndexOutOfBoundsException.
        return screen.subList(screen.size() - 3, screen.size());
    }

    private Path playlistFile() {
        return new File(host.app.getFilesDir(), "Audio34621_playlist.json").toPath();
    }

    /** Leaves the soundboard (its save runs), then starts it again after the file is given text. */
    private void restart(String text) throws Exception {
        // The full pause, stop and destroy sequence lets the soundboard's save write the file;
        // controller is then cleared, so open does not pause and stop a destroyed activity.
        host.controller.pause().stop().destroy();
        host.controller = null;
        settle();
        // The test's text is written only after the settle, so the save started by the destroy
        // cannot overwrite it.
        Files.write(playlistFile(), text.getBytes(StandardCharsets.UTF_8));
        // Builds a fresh soundboard straight from an intent, without going through the dashboard.
        host.open(new Intent(host.app, Audio34621.class));
        settle();
    }

    @Test
    public void startShowsOneCardPerDashboardTitle() throws Exception {
        host = new Host();
        host.launch();
        assertTrue(host.activity instanceof Dashboard_000);
        List<String> expected = new ArrayList<>();
        expected.add("Soundboard Dashboard");
        // Expects the heading first, then every title of R.array.activity_000_titles in array
        // order.
        expected.addAll(Arrays.asList(host.app.getResources().getStringArray(R.array.activity_000_titles)));
        assertEquals(expected, host.screen());
    }

    @Test
    public void tappingTheCardOpensTheSoundboardWithTransitions() throws Exception {
        host = new Host();
        host.launch();
        // A tap while the list is being updated has no position and opens nothing.
        RecyclerView list = host.activity.findViewById(R.id.recycler);
        // Invalidating the data right before the click leaves the row with no adapter position
        // until the next layout pass.
        list.getAdapter().notifyDataSetChanged();
        list.getChildAt(0).performClick();
        settle();
        assertTrue(host.activity instanceof Dashboard_000);
        // Kept so the transition names can be read after the tap opens the soundboard.
        dashboard = host.controller;
        host.tap("Soundboard");
        settle();
        assertTrue(host.activity instanceof Audio34621);
        // Only the transitions branch names the tapped card's views.
        assertEquals("item_root_0", dashboard.get().findViewById(R.id.item_root).getTransitionName());
        assertEquals("item_title_0", dashboard.get().findViewById(R.id.item_title).getTransitionName());
    }

    @Test
    public void soundboardListsTheTracksThroughThePlaylistManagerAndLoadsItsFileLater() throws Exception {
        soundboard();
        assertEquals(TRACKS, tracks());
        // The order checks show the tracks are written in list order.
        String saved = new String(Files.readAllBytes(playlistFile()), StandardCharsets.UTF_8);
        assertTrue(saved.indexOf("Low Beep") < saved.indexOf("Middle Beep"));
        assertTrue(saved.indexOf("Middle Beep") < saved.indexOf("High Beep"));

        // Only the first title is changed, so a first row reading "Loaded Beep" shows the list was
        // read from the file.
        restart(saved.replace("Low Beep", "Loaded Beep"));
        assertEquals(Arrays.asList("Loaded Beep", "Middle Beep", "High Beep"), tracks());
    }

    @Test
    @Config(qualifiers = "television")
    public void playlistThatIsNotExpandableIsBuiltAtOnce() throws Exception {
        soundboard();
        // Under the television qualifier, isExpandable is expected to be false, the list is built
        // at once and no playlist file is written.
        assertFalse(Playlist.isExpandable(host.activity));
        assertEquals(TRACKS, tracks());
        assertFalse(Files.exists(playlistFile()));
    }

    @Test
    public void upFromTheSoundboardReturnsToTheDashboard() throws Exception {
        soundboard();
        Activity soundboard = host.activity;
        Toolbar toolbar = soundboard.findViewById(R.id.toolbar);
        // The toolbar's navigation (up) button is an ImageButton child, so clicking every
        // ImageButton reaches it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle();
        assertTrue(soundboard.isFinishing());
        assertTrue(host.activity instanceof Dashboard_000);
        // Host opened the dashboard from the intent the soundboard started, so the flag checked
        // here is the one that intent carried.
        assertTrue((host.activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(host.screen().contains("Soundboard"));
    }

    @Test
    public void listViewsDropTheirAdapterWhenDetached() throws Exception {
        soundboard();
        // The dashboard was already paused and stopped by Host.open; the soundboard is paused and
        // stopped here so that destroy follows the lifecycle order.
        for (ActivityController<? extends Activity> screen : Arrays.asList(dashboard, host.controller.pause().stop())) {
            RecyclerView list = screen.get().findViewById(R.id.recycler);
            assertTrue(list instanceof DetachingRecyclerView);
            assertNotNull(list.getAdapter());
            screen.destroy();
            assertNull(list.getAdapter());
        }
    }

    @Test
    public void glideStartsWithTheDecodeFormatOfTheManifestsModule() throws Exception {
        // getDecodeFormat is not public, so reflection reads it from the singleton that Glide.get
        // builds for the application.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
