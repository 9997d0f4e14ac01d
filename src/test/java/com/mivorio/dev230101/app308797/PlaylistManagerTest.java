/*
 * Drives the Audio34621 screen's playlist manager service through the same intents and local
 * broadcasts the app uses, under Robolectric. A receiver registered in setup turns each manager
 * broadcast into a short string, the action name plus ":STATUS" when a status extra is present,
 * and appends it to seen. Each test clears seen, then sends LOAD, EXPAND, SAVE or CANCEL intents
 * or moves the activity through its lifecycle, settles the host and compares the list. Helpers
 * write a playlist JSON file of a chosen age to the one path all tests share and read it back.
 */
package com.mivorio.dev230101.app308797;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's refresh, save, reload, cancel and errors, through its real intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's action and broadcast names; the receiver cuts it and "broadcast."
     * off each action to get the short name kept in seen.
     */
    static final String M = "com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.";
    /**
     * Prefix of every extra key the manager reads or sends.
     */
    static final String X = "com.mivorio.dev230101.app308797.PlaylistManager.extra.";
    /**
     * One day in milliseconds, the max age most loads pass; a file written DAY + 60000 ms ago is a
     * minute past it, and DAY - 60000 is a minute inside it.
     */
    static final long DAY = 86400000L;
    /**
     * Three playlist items as JSON objects for write(); their titles are what the screen and the
     * saved file are checked for.
     */
    static final String LOW = item("track_1.ogg", "Low Beep", "low"), MIDDLE = item("track_2.ogg", "Middle Beep", "middle"),
            HIGH = item("track_3.ogg", "High Beep", "high");
    /**
     * Short names of the broadcasts received, in arrival order.
     */
    final List<String> seen = new ArrayList<>();
    Host host;
    File file;

    /**
     * Values are concatenated in unescaped, so they must hold no quotes or backslashes;
     * item("track_1.ogg", "Low Beep", "low") gets the description "A short low tone".
     */
    static String item(String uri, String title, String tone) {
        return "{\"uri\":\"" + uri + "\",\"title\":\"" + title + "\",\"description\":\"A short " + tone + " tone\",\"type\":\"AUDIO\"}";
    }

    /** Opens the soundboard (its first load finds no file, so it expands and saves) and listens to the manager. */
    @Before
    public void soundboard() throws Exception {
        host = new Host();
        // The manager's playlist file in the app's private files folder; tests overwrite or delete
        // it to choose what a LOAD finds.
        file = host.app.getFileStreamPath("Audio34621_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(M + "broadcast." + name);
        }
        // A filter must hold every category an intent carries, so the default category is added
        // for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // M.length() + 10 also skips "broadcast." (10 characters), so M +
                // "broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND is stored as
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                seen.add(intent.getAction().substring(M.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
        host.launch();
        host.tap("Soundboard");
        host.settle();
        // With no file yet the manager reports NOT_FOUND, expands the playlist from resources and
        // saves it, so every test starts with that saved file in place.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        // Cleared so each test sees only its own broadcasts.
        seen.clear();
    }

    Intent request(String action, boolean named) {
        // Explicit intent for the manager service with the action M + "action." + action.
        Intent intent = new Intent(M + "action." + action, null, host.app, Audio34621_PlaylistManager.class);
        // Unnamed requests carry no FILENAME extra; CANCEL uses one, and so does SAVE to provoke
        // ERROR_SAVING.
        return named ? intent.putExtra(X + "FILENAME", file.getName()) : intent;
    }

    Intent load(long maxAge) {
        // maxAge is how far the file's timestamp may lie in the past before the manager reports
        // STALE.
        return request("LOAD", true).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    Intent expand() {
        // EXPAND names the four string-array resources the manager builds the tracks from.
        return request("EXPAND", true).putExtra(X + "FILES_RES_ID", R.array.Audio34621_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio34621_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio34621_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio34621_track_types);
    }

    /**
     * All intents are started before anything runs, then one settle handles them together, which
     * lets a CANCEL sent second meet the first request while it is still pending.
     */
    void start(Intent... intents) throws Exception {
        seen.clear();
        for (Intent intent : intents) {
            host.app.startService(intent);
        }
        host.settle();
    }

    /** A playlist file saved age ms ago, with the settings and items given. */
    void write(long age, String settings, String... items) throws Exception {
        // The timestamp is now minus age, so a negative age gives a future timestamp; a non-empty
        // settings string lands right after the timestamp and must begin with a comma.
        String json = "{\"id\":\"Audio34621/playlist_0\",\"timestamp\":" + (System.currentTimeMillis() - age) + settings
                + ",\"items\":[" + String.join(",", items) + "]}";
        Files.write(file.toPath(), json.getBytes("UTF-8"));
    }

    String saved() throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    MenuItem refresh() {
        // Looked up again on each call, since the action view state is read from the live menu
        // item.
        return shadowOf(host.activity).getOptionsMenu().findItem(R.id.refresh);
    }

    /** Brings the stopped screen back. */
    void restart() throws Exception {
        seen.clear();
        // Runs onRestart, onStart and onResume, where the screen asks the manager for the playlist
        // again.
        host.controller.restart().resume();
        host.settle();
    }

    void stop() throws Exception {
        seen.clear();
        // Stopping the screen makes the manager save, as the next test checks.
        host.controller.pause().stop();
        host.settle();
    }

    @Test
    public void refreshExpandsFromTheTrackArraysAndSavesWhileShowingProgress() throws Exception {
        write(0, "", LOW);
        // As Host.tap selects a menu item, without settling.
        host.activity.onOptionsItemSelected(refresh());
        // The expanded action view is the progress shown while the manager works; it collapses
        // once the result arrives.
        assertTrue(refresh().isActionViewExpanded());
        host.settle();
        assertFalse(refresh().isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        // Refresh expands from the track arrays whatever the file held, so all three titles are
        // saved over the one-item file.
        assertTrue(saved().contains("Low Beep") && saved().contains("Middle Beep") && saved().contains("High Beep"));

        seen.clear();
        host.activity.onOptionsItemSelected(refresh());
        // The manager finds no playlist to expand.
        Audio34621_PlaylistManager.setCurrentPlaylist(null);
        host.settle();
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), seen);
        // The progress is collapsed on the error path as well.
        assertFalse(refresh().isActionViewExpanded());
    }

    @Test
    public void stopSavesAndRestartLoadsAfterSavedOrExpandsAfterExpanded() throws Exception {
        // With no file on disk, stopping still saves and so creates it.
        file.delete();
        stop();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), seen);
        assertTrue(file.exists());

        // A minute past the day limit, so the restart's load reports STALE and falls back to
        // expanding.
        write(DAY + 60000, "", LOW, MIDDLE);
        restart();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);

        stop();
        start(expand());
        // The status stored after a lone EXPAND; with it a restart skips loading and goes straight
        // to expand and save.
        assertEquals(PlaylistStatus.EXPANDED, Audio34621_PlaylistManager.readStatus(host.app));
        restart();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
    }

    @Test
    public void freshFileIsLoadedWithTheScreensRepeatAndShuffleAndSavedBack() throws Exception {
        // The screen's repeat mode is set before the load to see which side wins.
        host.tap("All tracks");
        write(DAY - 60000, ",\"repeatMode\":\"OFF\",\"shuffleMode\":\"SHUFFLE\"", HIGH, LOW);
        start(load(DAY));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
        assertTrue(host.screen().containsAll(Arrays.asList("High Beep", "Low Beep")));
        assertFalse(host.screen().contains("Middle Beep"));
        // The saved file carries the screen's ALL_TRACKS and SEQUENTIAL rather than the file's OFF
        // and SHUFFLE.
        assertTrue(saved().contains("\"repeatMode\":\"ALL_TRACKS\"") && saved().contains("\"shuffleMode\":\"SEQUENTIAL\""));
    }

    @Test
    public void missingStaleOrUnreadableFileIsNotLoadedAndTheScreenExpands() throws Exception {
        file.delete();
        // A player started to play a track asks for the load and plays from the expanded playlist.
        AudioService player = host.get(AudioService.class);
        // The player gets load(DAY) wrapped in a PendingIntent; after the NOT_FOUND fallback it
        // plays TRACK_INDEX 2, the third item of the expanded list.
        start(new Intent(player.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.mivorio.dev230101.app308797.extra.TRACK_INDEX", 2)
                .putExtra("com.mivorio.dev230101.app308797.extra.PLAYLIST_ID", "Audio34621/playlist_0")
                .putExtra("com.mivorio.dev230101.app308797.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load(DAY), 0)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals("High Beep", player.getCurrentItem().title);
        write(DAY + 60000, "", LOW);
        start(load(DAY));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        // Contents that do not parse give ERROR_LOADING, again followed by expand and save.
        Files.write(file.toPath(), "not a playlist".getBytes("UTF-8"));
        start(load(DAY));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
    }

    @Test
    public void loadAgeLimitIsLiftedByZeroAndAFutureTimestampIsStale() throws Exception {
        write(2 * DAY, "", LOW, MIDDLE);
        // The intent from createLoadIntent loads a file two days old, past the 24 hours applied
        // when no max age is given.
        start(Audio34621_PlaylistManager.createLoadIntent(host.app, file.getName()));
        assertEquals("PLAYLIST_LOADED", seen.get(0));
        // A timestamp a minute in the future.
        write(-60000, "", LOW, MIDDLE);
        // Without the extra the manager applies its 24 hours.
        start(request("LOAD", true));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", seen.get(0));
    }

    @Test
    public void cancelStopsARunningExpandOrLoad() throws Exception {
        // CANCEL runs in the same settle as the EXPAND, so only the cancel error is broadcast and
        // nothing is expanded or saved.
        start(expand(), request("CANCEL", false));
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), seen);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio34621_PlaylistManager.readStatus(host.app));
        start(load(DAY), request("CANCEL", false));
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), seen);
    }

    @Test
    public void saveWithoutAFileNameIsAnErrorThatTheStatusReports() throws Exception {
        start(request("SAVE", false));
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), seen);
        // The status is kept in shared preferences named by M without its trailing dot, under the
        // key STATUS, as the enum's name.
        String stored = host.app.getSharedPreferences(M.substring(0, M.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
        assertEquals("ERROR_SAVING", stored);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio34621_PlaylistManager.readStatus(host.app));
        // After the failed save none of the busy flags are left set.
        assertFalse(Audio34621_PlaylistManager.isSaving(host.app) || Audio34621_PlaylistManager.isLoading(host.app)
                || Audio34621_PlaylistManager.isExpanding(host.app));
    }

    @Test
    public void reloadedCopyKeepsTheServicesTrackAndResumeState() throws Exception {
        // Playing and then pausing gives the service a resume position to keep.
        host.tap("Middle Beep");
        host.tap("Pause");
        SoundboardService service = host.get(SoundboardService.class);
        AudioItem playing = service.getCurrentItem();
        int resume = service.getResumeState();
        assertEquals("Middle Beep", playing.title);
        assertTrue(resume > 0);

        // The same three items in a new order, so the playing track moves from index 1 to index 2.
        write(0, "", HIGH, LOW, MIDDLE);
        start(load(DAY));
        assertEquals("PLAYLIST_LOADED", seen.get(0));
        assertEquals("High Beep", service.getPlaylist().getItem(0).title);
        // The reloaded playlist points at the track that was playing, at its new position.
        assertEquals("Middle Beep", service.getPlaylist().getCurrentItem().title);
        assertEquals(playing, service.getCurrentItem());
        // The pause position moves into the new copy and the service stays paused.
        assertEquals(resume, service.getPlaylist().resumeState);
        assertTrue(service.isPaused());

        // The first item has the playing track's uri in upper case and another title; the check is
        // that the current index lands on 0.
        write(0, "", item("TRACK_2.OGG", "Middle", "middle"), HIGH, LOW);
        start(load(DAY));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }
}
