/*
 * Drives the soundboard end to end under Robolectric against a local HTTP server that logs each
 * request path with its Accept header. open writes a playlist and launches the host on it. choose
 * delivers track-menu items whose group is the action and whose id is the track position. A
 * recorder turns every cache, downloader and loader broadcast into a short line in seen. Tests
 * poll with await, which settles the host each round, until items, files, requests or broadcast
 * lines reach the expected state.
 */
package com.mivorio.dev230101.app308797;

import static com.mivorio.dev230101.app308797.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Cache and downloads from the soundboard's track menu. The local server sends tracks
 * named slow* in two halves, the second on {@link #release}.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix for every action and extra name the test builds or reads.
     */
    private static final String X = "com.mivorio.dev230101.app308797.";
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, CLEAR = 18, DELETE = 19;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Stays shut until a test releases it, so slow* responses stop after their first half.
     * tearDown opens it so that no handler is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written by server threads and read by the test thread, hence the concurrent list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> seen = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService cache;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the last dotted segment of the action, so
            // "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
            String action = intent.getAction().replaceAll(".*\\.", "");
            String key = intent.getStringExtra(X + "extra.FROM_URI");
            // The track uri is shortened to its name by removing base. Broadcasts without FROM_URI
            // fall back to FILENAME, and with neither extra the line reads "null".
            String text = action + " " + (key != null ? key.replace(base, "") : intent.getStringExtra(X + "extra.FILENAME"));
            if (action.equals("PROGRESS")) {
                // A progress line also records the download notification's channel id, text and
                // progress value as they are when the broadcast arrives.
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                text += " " + n.getChannelId() + " " + n.extras.get(Notification.EXTRA_TEXT) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS);
            }
            seen.add(action.equals("ERROR") ? text + " " + intent.getStringExtra(X + "extra.ERROR_MESSAGE") : text);
        }
    };

    @Before
    public void setUp() throws Exception {
        freshProcess();
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            // The body is "bytes of " plus the path, so "/a.ogg" gives 15 bytes.
            byte[] body = ("bytes of " + path).getBytes("UTF-8");
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/ogg");
            // Slow tracks announce twice the body length but send only one copy until release
            // opens, so their download stays in progress. If the 10 s wait times out, the response
            // ends short.
            exchange.sendResponseHeaders(200, body.length * (slow ? 2 : 1));
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                out.flush();
                if (slow && release.await(10, TimeUnit.SECONDS)) {
                    out.write(body);
                }
            }
            catch (Exception e) {
                // the client left
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() throws Exception {
        // Opens the latch before stopping the server so that waiting slow handlers can finish.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
        freshProcess();
    }

    /** The cache registry of a new process: tests share one process. */
    private static void freshProcess() throws Exception {
        for (String key : Arrays.asList("audio_cache.dat", "Audio34621_cache.dat", "other.dat")) {
            // Sets the map for each file name the tests use to null.
            AudioCacheService.putCacheMap(key, null);
        }
    }

    /** Writes the soundboard's playlist of remote tracks (live* are live streams) and opens it. */
    private void open(String... names) throws Exception {
        host = new Host();
        // A minute of media, so a track still plays when checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        String[] uris = new String[names.length], types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            uris[i] = base + names[i];
            // Names starting with "live" become live streams, which the first test checks never
            // enter the cache.
            types[i] = names[i].startsWith("live") ? "live_stream" : "audio";
        }
        // Saved under the name the soundboard reads its playlist from, before the host is
        // launched.
        new Playlist.PlaylistFile(new Playlist.PlaylistExpander("Audio34621/playlist_0", "Soundboard")
                .addTracks(uris, names, null, types).build()).save(app, "Audio34621_playlist.json");
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(X + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction(X + "FileDownloader.broadcast.CANCELLED");
        for (String action : "DOWNLOADING DOWNLOADED DELETED ERROR SAVED LOADED".split(" ")) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        host.launch();
        host.tap("Soundboard");
        // The first track name is on screen only after the playlist has loaded; the cache service
        // is fetched after that.
        await(() -> host.screen().contains(names[0]));
        cache = host.get(AudioCacheService.class);
    }

    /** A track menu choice, as the host delivers it. */
    private void choose(int group, int index) throws Exception {
        // The PopupMenu only provides a real MenuItem. Its group carries the action and its item
        // id the track position.
        host.activity.onContextItemSelected(new PopupMenu(host.activity, host.activity.getWindow().getDecorView()).getMenu().add(group, index, 0, "x"));
        host.settle();
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Settles the host between checks so that posted work and broadcasts run. Fails after 10 s
        // and reports the lines seen so far.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); host.settle()) {
            assertTrue("timeout " + seen, System.currentTimeMillis() < end);
        }
    }

    private CacheItem item(String name) {
        return cache.getItem(base + name);
    }

    /** Leaves the screen and comes back to it. */
    private void restart() throws Exception {
        // Takes the activity through pause, stop, restart and resume.
        host.controller.pause().stop().restart().resume();
        host.settle();
    }

    private Intent cacheIntent(String action) {
        return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private void setOnline(boolean online) {
        NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Fakes the active Wi-Fi network as connected or disconnected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    @Test
    public void downloadFetchesCacheableTracksWithProgressAndKeepsTheirBytes() throws Exception {
        open("a.ogg", "b.ogg", "live.ogg");
        choose(DOWNLOAD, 0);
        choose(DOWNLOAD, 1);
        // live.ogg is offered for download too but must stay out of the cache.
        choose(DOWNLOAD, 2);
        await(() -> seen.contains("DOWNLOADED a.ogg") && seen.contains("DOWNLOADED b.ogg"));
        for (String name : Arrays.asList("a.ogg", "b.ogg")) {
            CacheItem item = item(name);
            assertTrue(item.cached);
            assertEquals("bytes of /" + name, new String(Files.readAllBytes(new File(item.filePath).toPath()), "UTF-8"));
            // The notification text must be the cached file's name and the progress value the full
            // size. For "a.ogg" that is 10 + 5 = 15, the length of "bytes of /a.ogg".
            String progress = "PROGRESS " + name + " audio_cache " + new File(item.filePath).getName() + " " + (10 + name.length());
            // Sorting one track's lines makes the check independent of how the two downloads'
            // broadcasts interleave.
            assertEquals(Arrays.asList("DOWNLOADED " + name, "DOWNLOADING " + name, progress),
                    seen.stream().filter(s -> s.split(" ")[1].equals(name)).sorted().collect(Collectors.toList()));
        }
        assertEquals(Arrays.asList("/a.ogg audio/*", "/b.ogg audio/*"), requests);
        assertFalse(cache.hasItem(base + "live.ogg"));
    }

    @Test
    public void downloadAndPlayStartsAudioServiceOnThatTrack() throws Exception {
        open("a.ogg", "b.ogg");
        choose(DOWNLOAD_AND_PLAY, 1);
        AudioService player = host.get(AudioService.class);
        await(() -> player.getCurrentItem() != null);
        // Position 1 is b.ogg.
        assertEquals(base + "b.ogg", player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        assertTrue(item("b.ogg").cached);
    }

    @Test
    public void cancelStopsTheRunningDownloadAndTheQueuedOne() throws Exception {
        // slow1 stays half-sent until release, so slow2 waits behind it in the queue.
        open("slow1.ogg", "slow2.ogg", "a.ogg");
        choose(DOWNLOAD, 0);
        choose(DOWNLOAD, 1);
        await(() -> seen.stream().anyMatch(s -> s.startsWith("PROGRESS slow1")));
        assertEquals(QUEUED, item("slow2.ogg").status);
        choose(CANCEL, 0);
        // The system ends a started service that stopped itself, dropping the requests it queued.
        assertTrue(shadowOf(host.get(FileDownloader.class)).isStoppedBySelf());
        // Removing and destroying the downloader plays the system's part, so the next request
        // starts a new instance.
        host.services.remove(FileDownloader.class.getName()).destroy();
        choose(CANCEL, 1);
        await(() -> item("slow2.ogg").status == CANCELLED);
        // slow2 was cancelled while still queued, so only slow1 was ever requested.
        assertEquals(1, requests.size());

        // A queued download cancelled before its turn is not fetched and is reported once.
        choose(DOWNLOAD, 1);
        choose(DOWNLOAD, 2);
        await(() -> seen.stream().anyMatch(s -> s.startsWith("PROGRESS slow2")));
        // a.ogg is still queued behind slow2 when it is cancelled. Release then lets slow2 finish.
        choose(CANCEL, 2);
        release.countDown();
        await(() -> item("slow2.ogg").cached && item("a.ogg").status == CANCELLED && host.services.get(FileDownloader.class.getName()) == null);
        assertFalse(item("a.ogg").cached);
        // The second request is slow2, and a.ogg was never requested.
        assertEquals(2, requests.size());
        assertEquals(1, seen.stream().filter(s -> s.equals("CANCELLED a.ogg")).count());
        assertEquals(CANCELLED, item("slow1.ogg").status);
        assertFalse(item("slow1.ogg").cached);
        // The partial file of the cancelled slow1 is gone.
        assertFalse(new File(item("slow1.ogg").filePath).exists());
    }

    @Test
    public void cancelWithNoTrackNamedStopsTheRunningDownload() throws Exception {
        open("slow1.ogg");
        choose(DOWNLOAD, 0);
        await(() -> seen.stream().anyMatch(s -> s.startsWith("PROGRESS slow1")));
        // A cancel intent that names no track.
        app.startService(new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        await(() -> item("slow1.ogg").status == CANCELLED);
        assertFalse(item("slow1.ogg").cached);
    }

    @Test
    public void deleteRemovesTheFileOrOnlyTheFlagWhenItIsGone() throws Exception {
        open("a.ogg", "b.ogg");
        choose(DOWNLOAD, 0);
        choose(DOWNLOAD, 1);
        await(() -> item("a.ogg").cached && item("b.ogg").cached);
        File a = new File(item("a.ogg").filePath);
        // b's file is removed without the cache knowing, so deleting b only clears its flag and
        // sends no DELETED.
        assertTrue(new File(item("b.ogg").filePath).delete());
        choose(DELETE, 0);
        choose(DELETE, 1);
        await(() -> !item("a.ogg").cached);
        assertFalse(a.exists());
        assertFalse(item("b.ogg").cached);
        assertTrue(seen.contains("DELETED a.ogg"));
        assertFalse(seen.contains("DELETED b.ogg"));
    }

    @Test
    public void clearZeroesTheSizeAndResetsTheServiceForThePlayingTrack() throws Exception {
        // A saved cache map with both tracks at size 7, which the soundboard loads when it opens.
        AudioCacheMap saved = new AudioCacheMap(0, null);
        saved.setItemSize(base + "a.ogg", 7);
        saved.setItemSize(base + "b.ogg", 7);
        saved.save(app, "audio_cache.dat");
        open("a.ogg", "b.ogg");
        await(() -> item("b.ogg").size == 7);
        host.tap("a.ogg");
        AudioService player = host.get(SoundboardService.class);
        assertTrue(player.isPlaying());
        choose(CLEAR, 1);
        // Clearing a track that is not playing leaves playback running.
        assertEquals(0, item("b.ogg").size);
        assertTrue(player.isPlaying());
        choose(CLEAR, 0);
        assertEquals(0, item("a.ogg").size);
        // Clearing the playing track stops the service.
        assertTrue(player.isStopped());
    }

    @Test
    public void cacheFileIsSavedLoadedAndMergedOnce() throws Exception {
        AudioCacheMap own = new AudioCacheMap(0, null);
        own.setItemSize(base + "b.ogg", 3);
        own.save(app, "Audio34621_cache.dat");
        open("a.ogg", "b.ogg");
        // The playlist's own cache file is merged into the current map and then deleted.
        await(() -> item("b.ogg").size == 3 && !app.getFileStreamPath("Audio34621_cache.dat").exists());
        // The deleted file is now recorded as not found.
        assertTrue(AudioCacheService.isNotFound(app, "Audio34621_cache.dat"));
        choose(DOWNLOAD, 0);
        // A finished download saves the current cache file without being asked.
        await(() -> seen.contains("SAVED audio_cache.dat"));
        seen.clear();
        app.startService(cacheIntent("SAVE_CACHE"));
        await(() -> seen.contains("SAVED audio_cache.dat"));
        // Reading the file directly shows both the download and the merged size.
        AudioCacheMap file = AudioCacheMap.load(app, "audio_cache.dat");
        assertTrue(file.getItem(base + "a.ogg").cached);
        assertEquals(3, file.getItem(base + "b.ogg").size);
        choose(CLEAR, 1);
        app.startService(cacheIntent("LOAD_CACHE"));
        await(() -> seen.contains("LOADED audio_cache.dat"));
        // What changed in memory wins over the loaded file.
        assertEquals(0, item("b.ogg").size);
        assertTrue(item("a.ogg").cached);
        app.startService(cacheIntent("LOAD_CACHE").putExtra(X + "extra.FILENAME", "other.dat"));
        // other.dat does not exist yet.
        await(() -> seen.contains("FILE_NOT_FOUND other.dat"));
        // Each load of a file that is not the current one reads it again.
        for (int size : new int[] {3, 5}) {
            own.setItemSize(base + "c.ogg", size);
            own.save(app, "other.dat");
            app.startService(cacheIntent("LOAD_CACHE").putExtra(X + "extra.FILENAME", "other.dat"));
            await(() -> AudioCacheService.getCacheMap("other.dat") != null && AudioCacheService.getCacheMap("other.dat").getItem(base + "c.ogg").size == size);
        }
        own.setItemSize(base + "c.ogg", 3);
        own.save(app, "Audio34621_cache.dat");
        // The restart must not merge the re-created own file: c.ogg stays out and the file is
        // kept.
        restart();
        assertFalse(cache.hasItem(base + "c.ogg"));
        assertTrue(app.getFileStreamPath("Audio34621_cache.dat").exists());
    }

    @Test
    public void downloadEndingUnderAnotherCacheFileIsRecordedInItsOwnFile() throws Exception {
        open("slow1.ogg", "slow2.ogg");
        choose(DOWNLOAD, 0);
        choose(DOWNLOAD, 1);
        await(() -> item("slow1.ogg").status == DOWNLOADING);
        // Switches the current cache to other.dat while slow1 is mid-download. Both downloads
        // finish after release.
        cache.closeCache(cache.currentFile);
        cache.selectCache("other.dat", false);
        release.countDown();
        await(() -> seen.contains("DOWNLOADED slow2.ogg"));
        AudioCacheMap file = AudioCacheMap.load(app, "audio_cache.dat");
        for (String name : Arrays.asList("slow1.ogg", "slow2.ogg")) {
            assertTrue(file.getItem(base + name).cached);
            assertEquals(DOWNLOADED, file.getItem(base + name).status);
            assertTrue(new File(file.getItemPath(base + name)).exists());
            // Both downloads are recorded in the file they started under, not in the now current
            // other.dat.
            assertFalse(cache.hasItem(base + name));
        }
    }

    @Test
    public void syncClearsFlagsOfMissingFilesAndDownloadsQueuedTracks() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(0, null);
        saved.setItemFlag(base + "a.ogg", true);
        // a.ogg is flagged as cached but points at a file that does not exist.
        saved.setItemPath(base + "a.ogg", new File(app.getFilesDir(), "gone.ogg").getPath());
        saved.setItemStatus(base + "b.ogg", QUEUED);
        saved.setItemStatus(base + "c.ogg", QUEUED);
        saved.save(app, "audio_cache.dat");
        setOnline(false);
        open("a.ogg", "b.ogg", "c.ogg");
        // Waits for the saved map to be loaded while the network is down.
        await(() -> cache.hasItem(base + "b.ogg"));
        restart();
        // The restart clears a's flag because its file is missing, and b stays queued because the
        // device is offline.
        assertFalse(item("a.ogg").cached);
        assertEquals(QUEUED, item("b.ogg").status);
        setOnline(true);
        restart();
        await(() -> item("b.ogg").cached && item("c.ogg").cached);
        // Once online, both queued tracks were fetched once each, and a.ogg was not fetched.
        assertEquals(2, requests.size());
    }

    @Test
    public void errorsEndInErrorWithTheirMessageAndOfflineQueuesNothing() throws Exception {
        open("page.html", "a.ogg", "b.ogg");
        choose(DOWNLOAD, 0);
        // page.html is served as text/html, which the downloader rejects.
        await(() -> item("page.html").status == ERROR);
        assertTrue(seen.contains("ERROR null Unacceptable content type text/html: " + base + "page.html"));
        assertFalse(new File(item("page.html").filePath).exists());
        server.stop(0);
        choose(DOWNLOAD, 1);
        await(() -> item("a.ogg").status == ERROR);
        // With the server stopped, the connection is refused.
        assertTrue(seen.stream().anyMatch(s -> s.startsWith("ERROR null Connection refused")));
        setOnline(false);
        choose(DOWNLOAD, 2);
        // Offline, the download is not queued at all.
        assertFalse(cache.hasItem(base + "b.ogg"));
        // Nothing was queued, so the service does not stay in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
