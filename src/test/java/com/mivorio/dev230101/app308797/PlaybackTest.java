/*
 * Robolectric tests of playback that reach the soundboard the way a user would, then tap rows,
 * player buttons and menu items. They read SoundboardService, used as an AudioService, for what is
 * playing, and read the list for which row is activated. Tracks last 60 s when a test needs them
 * to keep playing; otherwise they keep Host's 600 ms, so settling plays them through to their end.
 * Because Host.settle stops after a quiet spell, settleUntil repeats it wherever the playlist
 * manager's background load must finish first.
 */
package com.mivorio.dev230101.app308797;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Playback from the soundboard screen through SoundboardService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /** The soundboard as the dashboard opens it; long tracks unless the test follows track ends. */
    private static Host soundboard(boolean longTracks) throws Exception {
        // Host's constructor installs the 600 ms media info, so the override below must come after
        // it.
        Host host = new Host();
        if (longTracks) {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        host.launch();
        host.tap("Soundboard");
        // The first title appearing shows the playlist has loaded.
        settleUntil(host, () -> host.screen().contains("Low Beep"));
        return host;
    }

    /** Settles until the condition holds: the playlist manager loads on a thread of its own. */
    private static void settleUntil(Host host, BooleanSupplier condition) throws Exception {
        // At most 20 extra settles; if the condition never holds, the loop ends quietly and the
        // test's own asserts report it.
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            host.settle();
        }
    }

    private static AudioService service(Host host) throws Exception {
        return host.get(SoundboardService.class);
    }

    /** The title of the track the service plays, null when it plays none. */
    private static String playing(AudioService service) {
        // Also null whenever isPlaying is false, whatever getCurrentItem holds.
        return service.isPlaying() ? service.getCurrentItem().title : null;
    }

    /** The title of the row that the list marks (activated). */
    private static String marked(Host host) {
        RecyclerView list = host.activity.findViewById(R.id.recycler);
        String title = null;
        // Only rows that are laid out are checked; if several are activated the last wins, and
        // null means none is.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                title = ((TextView) list.getChildAt(i).findViewById(R.id.playlist_item_title)).getText().toString();
            }
        }
        return title;
    }

    /** Picks an options-menu item by id (the menu's Stop reads as the Stop button does). */
    private static void menu(Host host, int id) throws Exception {
        host.activity.onOptionsItemSelected(shadowOf(host.activity).getOptionsMenu().findItem(id));
        host.settle();
    }

    private static String repeatPreference(Host host) {
        // The preferences file is named by this class-name string and opened with mode 0; the
        // value is null until a repeat mode is saved.
        return host.app.getSharedPreferences("com.mivorio.dev230101.app308797.SoundBoardActivity", 0).getString("REPEAT_MODE", null);
    }

    @Test
    public void tappingATrackPlaysItAndMarksIt() throws Exception {
        // With long tracks, the first track is still playing when the second tap arrives.
        Host host = soundboard(true);
        host.tap("High Beep");
        assertEquals("High Beep", playing(service(host)));
        assertEquals("High Beep", marked(host));
        host.tap("Low Beep");
        assertEquals("Low Beep", playing(service(host)));
        assertEquals("Low Beep", marked(host));
    }

    @Test
    public void playerButtonsDriveTheServiceOrMoveTheListWhenNothingPlays() throws Exception {
        Host host = soundboard(true);
        AudioService service = service(host);
        host.tap("Middle Beep");
        host.tap("Pause");
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        host.tap("Play");
        assertEquals("Middle Beep", playing(service));
        // The position can grow because each settle in tap advances the player's clock.
        assertTrue("resumed, not restarted", service.getPosition() > pausedAt);
        host.tap("Next");
        assertEquals("High Beep", playing(service));
        host.tap("Prev");
        assertEquals("Middle Beep", playing(service));
        host.tap("Stop");
        assertTrue(service.isStopped());
        // While the service is stopped, Next and Prev only move the marked row: from Middle, Next
        // marks High, two Prev taps reach Low, and Play then starts the marked track.
        host.tap("Next");
        assertEquals("High Beep", marked(host));
        assertTrue(service.isStopped());
        host.tap("Prev");
        host.tap("Prev");
        assertEquals("Low Beep", marked(host));
        assertTrue(service.isStopped());
        host.tap("Play");
        assertEquals("Low Beep", playing(service));
    }

    @Test
    public void repeatCyclesIsKeptAndTheServiceFollowsItWhenATrackEnds() throws Exception {
        Host host = soundboard(false);
        AudioService service = service(host);
        // Each Repeat tap moves to the next mode in the order ONE_TRACK, ALL_TRACKS, OFF; the
        // toast and the saved preference name the new mode.
        String[][] cycle = {{"Repeating the current song", "ONE_TRACK"}, {"Repeating all songs", "ALL_TRACKS"}, {"Repeat is off", "OFF"}};
        for (String[] step : cycle) {
            host.tap("Repeat");
            assertEquals(step[0], ShadowToast.getTextOfLatestToast());
            assertEquals(step[1], repeatPreference(host));
        }

        // Picked by title through Host.tap's options-menu fallback.
        host.tap("One track");
        assertEquals("ONE_TRACK", repeatPreference(host));
        // Rebuilding the menu makes its checked items reflect the saved mode.
        host.activity.invalidateOptionsMenu();
        host.settle();
        Menu menu = shadowOf(host.activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        host.tap("Middle Beep");
        host.settle();
        // With 600 ms tracks and ONE_TRACK, the track has ended during the settles, yet Middle
        // Beep plays again.
        assertEquals("Middle Beep", playing(service));

        host.tap("All tracks");
        host.tap("High Beep");
        host.settle();
        // ALL_TRACKS wraps from the end of the last track to the first: High Beep, then Low Beep.
        assertEquals("Low Beep", playing(service));

        host.tap("Off");
        host.tap("Middle Beep");
        host.settle();
        // With repeat OFF, Middle Beep ends into High Beep; once High Beep ends, nothing plays and
        // no track is current.
        assertEquals("High Beep", playing(service));
        host.settle();
        assertNull(playing(service));
        assertFalse(service.hasCurrentTrack());
    }

    @Test
    public void optionsMenuStopsAndGoesToTheCurrentTrack() throws Exception {
        Host host = soundboard(true);
        host.tap("Middle Beep");
        host.tap("Go to current track");
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        assertEquals("Middle Beep", playing(service(host)));
        // This screen hides Share (shareVisible); the item comes as the menu would hand it on.
        host.activity.onOptionsItemSelected(new PopupMenu(host.activity, host.activity.getWindow().getDecorView()).getMenu().add(0, R.id.share, 0, "Share"));
        host.settle();
        // The share intent targets no component of this app, so Host recorded it instead of
        // opening it; the latest entry is the one checked.
        Intent share = host.foreignIntents.get(host.foreignIntents.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Middle Beep", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(host, R.id.stop);
        assertTrue(service(host).isStopped());
    }

    @Test
    public void autoPlayTrackPlaysOnceBoundButOnlyWhenTheServiceIsStopped() throws Exception {
        Host host = new Host();
        // Set after the Host is built, because its constructor installs the 600 ms default.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host.launch();
        // AutoPlayTrack 2 selects the third track, High Beep.
        host.open(new Intent(host.app, Audio34621.class).putExtra("AutoPlayTrack", 2));
        settleUntil(host, () -> "High Beep".equals(marked(host)));
        assertEquals("High Beep", playing(service(host)));
        assertEquals("High Beep", marked(host));
        host.tap("Pause");
        // A second soundboard asks for track 0 while the service is paused; the asserts expect the
        // paused High Beep to remain current.
        host.open(new Intent(host.app, Audio34621.class).putExtra("AutoPlayTrack", 0));
        settleUntil(host, () -> host.screen().contains("Low Beep"));
        assertTrue(service(host).isPaused());
        assertEquals("High Beep", service(host).getCurrentItem().title);
    }

    @Test
    public void leavingTheScreenStopsPlaybackButARotationKeepsIt() throws Exception {
        Host host = soundboard(true);
        AudioService service = service(host);
        host.tap("Middle Beep");
        // userLeaving stands in for the Home button.
        host.controller.userLeaving();
        host.settle();
        assertTrue("Home stops", service.isStopped());

        host.tap("Middle Beep");
        host.controller.pause();
        host.settle();
        assertTrue("a pause stops", service.isStopped());

        // The screen is resumed again before the next tap.
        host.controller.resume();
        host.tap("Low Beep");
        WindowManager windowManager = (WindowManager) host.activity.getSystemService(Activity.WINDOW_SERVICE);
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // recreate rebuilds the activity on the same controller, so activity is updated by hand;
        // Host only updates it in open.
        host.controller.recreate();
        host.activity = host.controller.get();
        settleUntil(host, () -> host.screen().contains("Low Beep"));
        assertEquals("Low Beep", playing(service));
    }

    @Test
    public void previousOrNextBeforeThePlaylistIsThereShowsNoPlaylist() throws Exception {
        Host host = new Host();
        host.launch();
        // Tapped at once, before the bind and the playlist manager's load have run.
        Activity activity = Robolectric.buildActivity(Audio34621.class).setup().get();
        activity.findViewById(R.id.prev).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        // Cleared so the second assert cannot pass on the first toast.
        ShadowToast.reset();
        activity.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }
}
