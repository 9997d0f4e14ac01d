package com.mivorio.dev230101.app308797;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog joins lines with the platform separator, so expected texts are built with it.
     */
    private static final String P = System.lineSeparator();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Opened by a test to let "/slow" replies through, and in stop() so no handler is left
     * waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Opened by the first fully written reply; only the cancel test awaits it.
     */
    private final CountDownLatch served = new CountDownLatch(1);

    @After
    public void stop() {
        // Released first so a handler blocked on it can return before its server stops.
        release.countDown();
        for (HttpServer server : servers) {
            server.stop(0);
        }
        pool.shutdownNow();
        DataSource.reset();
    }

    /** A server on 127.0.0.1 answering path with body (held back until release for a "slow" path). */
    private String serve(String path, byte[] body, String... headers) throws Exception {
        // Port 0 takes any free port; the returned base URL uses the one chosen.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext(path, exchange -> {
            try {
                // Waits at most 10 seconds; on timeout or interrupt the handler returns without
                // answering.
                if (path.startsWith("/slow") && !release.await(10, TimeUnit.SECONDS)) {
                    return;
                }
            }
            catch (InterruptedException e) {
                return;
            }
            // Headers come as name, value pairs.
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            served.countDown();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** 16 bytes of audio, then an ICY metadata block naming the song. */
    private static byte[] icy(String song) {
        byte[] meta = ("StreamTitle='" + song + "';").getBytes();
        // Metadata is rounded up to 16-byte blocks: "StreamTitle='Song A';" is 21 bytes, so 2
        // blocks and a 49-byte body.
        int blocks = (meta.length + 15) / 16;
        byte[] body = new byte[17 + blocks * 16];
        // The byte after the 16 audio bytes gives the block count, matching an icy-metaint of 16;
        // the padding stays zero.
        body[16] = (byte) blocks;
        System.arraycopy(meta, 0, body, 17, meta.length);
        return body;
    }

    /** Opens the soundboard; each track is {uri, title, description, type}, saved as the app's playlist file. */
    private static Host soundboard(String[]... tracks) throws Exception {
        Host host = new Host();
        // Without tracks nothing is written, and the first open expands the resource playlist
        // whose first title is Low Beep.
        if (tracks.length > 0) {
            // Turns the per-track rows into the four column arrays the expander takes.
            String[][] columns = new String[4][tracks.length];
            for (int i = 0; i < tracks.length; i++) {
                for (int c = 0; c < 4; c++) {
                    columns[c][i] = tracks[i][c];
                }
            }
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio34621/playlist_0", "Soundboard");
            expander.setTracks(columns[0], columns[1], columns[2], columns[3]);
            expander.activityClassName = Audio34621.class.getName();
            new Playlist.PlaylistFile(expander.build()).save(host.app, "Audio34621_playlist.json");
        }
        host.launch();
        host.tap("Soundboard");
        // The manager loads the list in the background: wait until its first track is shown.
        String first = tracks.length > 0 ? tracks[0][1] : "Low Beep";
        // At most 100 settles, so a list that never shows stops waiting and fails in the
        // assertions.
        for (int i = 0; i < 100 && !host.screen().contains(first); i++) {
            host.settle();
        }
        return host;
    }

    /** Chooses "Track info" for a track, as the host delivers a context menu item of group 6. */
    private static void choose(Host host, int index) throws Exception {
        ask(host, index);
        host.settle();
    }

    /** Chooses "Track info" and returns while its task may still run. */
    private static void ask(Host host, int index) {
        Activity activity = host.activity;
        // A throwaway PopupMenu supplies a real MenuItem with group 6 and the track index as its
        // id.
        activity.onContextItemSelected(new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu().add(6, index, 0, "Track info"));
    }

    /** Chooses "Track info" and returns the texts of the dialog once the task is done. */
    private static List<String> info(Host host, int index) throws Exception {
        choose(host, index);
        return dialog(host);
    }

    /** The texts of the track info dialog, once the progress dialog is gone. */
    private static List<String> dialog(Host host) throws Exception {
        // At most 100 settles while the progress dialog is still shown.
        for (int i = 0; i < 100 && host.screen().contains("Getting track info…"); i++) {
            host.settle();
        }
        List<String> screen = host.screen();
        // Everything from the heading to the end of the screen, which drops the list rows behind
        // the dialog.
        return screen.subList(screen.indexOf("Track info"), screen.size());
    }

    @Test
    public void assetTrackShowsTitleTagAndDescription() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("track_1.ogg");
        // The asset's start offset inside the package file is what the descriptor data source is
        // keyed on.
        long offset = afd.getStartOffset();
        afd.close();
        // Robolectric keys a descriptor data source by its FileDescriptor and offset: key it by the offset alone.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_TITLE, "Beep Song");
        Host host = soundboard();
        List<String> dialog = info(host, 0);
        // The title and the tag's title are separated by a blank line.
        assertTrue(dialog.contains("Low Beep" + P + P + "Beep Song"));
        assertTrue(dialog.contains("A short low tone"));
        // No artist, album or year rows appear when the metadata has none.
        assertFalse(dialog.contains("Artist") || dialog.contains("Album") || dialog.contains("Year"));
        host.tap("OK");
        // Middle Beep has no tag, so only its title and description are shown.
        assertEquals("[Track info, Middle Beep, Description, A short middle tone, OK]", info(host, 1).toString());
    }

    @Test
    public void liveStreamShowsServerStatusPage() throws Exception {
        // Per the asserted texts, the fields give listeners (7), peak (12), maximum (50), bitrate
        // (128) and the song, and the first server counts as online, the second as offline.
        String on = serve("/7.html", "<html><body>7,1,12,50,4,128,Song On Air</body></html>".getBytes());
        String off = serve("/7.html", "<html><body>0,0,3,40,0,64,</body></html>".getBytes());
        // Both servers answer /7.html from the host of the track's /live uri.
        Host host = soundboard(new String[] {on + "/live", "Radio One", "First radio", "live_stream"},
                new String[] {off + "/live", "Radio Two", "Second radio", "live_stream"});
        List<String> dialog = info(host, 0);
        assertTrue(dialog.contains("Radio One" + P + P + "Song On Air"));
        assertTrue(dialog.contains("Server is online" + P + "Listeners: 7 of 50" + P + "Peak listeners: 12" + P + "Maximum listeners: 50" + P + "Bitrate: 128 kbps"));
        host.tap("OK");
        assertEquals("[Track info, Radio Two, Server, Server is offline" + P + "Listeners: 0 of 40" + P + "Peak listeners: 3" + P
                + "Maximum listeners: 40" + P + "Bitrate: 64 kbps, Description, Second radio, OK]", info(host, 1).toString());
    }

    @Test
    public void remoteTrackShowsStreamSong() throws Exception {
        // icy-metaint 16 matches the layout icy() builds; icy-br gives the bitrate line.
        String a = serve("/a.mp3", icy("Song A"), "icy-metaint", "16", "icy-br", "128");
        String b = serve("/b.mp3", icy("Song B"), "icy-metaint", "16", "icy-br", "96");
        Host host = soundboard(new String[] {a + "/a.mp3", "Track A", "First", "audio"},
                new String[] {b + "/b.mp3", "Track B", "Second", "audio"});
        List<String> dialog = info(host, 0);
        assertTrue(dialog.contains("Track A" + P + P + "Song A"));
        // Index 3 holds the server text, after the heading, the title line and the "Server" label.
        assertTrue(dialog.get(3).startsWith("Server is online") && dialog.get(3).endsWith("Bitrate: 128 kbps"));
        host.tap("OK");
        assertTrue(info(host, 1).contains("Track B" + P + P + "Song B"));
    }

    @Test
    public void cancelDropsLateResultAndFailuresShowOwnTitle() throws Exception {
        String slow = serve("/slow.mp3", icy("Late Song"), "icy-metaint", "16");
        String gone = serve("/7.html", new byte[0]);
        // The second server is stopped right after it starts, so its port refuses and both Gone
        // tracks fail.
        servers.remove(1).stop(0);
        Host host = soundboard(new String[] {slow + "/slow.mp3", "Slow Track", "Slow", "audio"},
                new String[] {"missing.ogg", "Lost Sound", "Not there", "audio"},
                new String[] {gone + "/live", "Gone Radio", "Unreachable", "live_stream"},
                new String[] {gone + "/song.mp3", "Gone Song", "Unreachable too", "audio"});
        choose(host, 0);
        assertTrue(host.screen().contains("Getting track info…"));
        // Cancelling the progress before the reply comes; the reply is then let through and
        // awaited, and its late result must open no dialog.
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        release.countDown();
        assertTrue(served.await(5, TimeUnit.SECONDS));
        host.settle();
        assertFalse(host.screen().contains("Getting track info…") || host.screen().contains("Track info"));
        // A failed lookup, whether missing asset, dead status page or dead stream, falls back to
        // the title and description.
        assertEquals("[Track info, Lost Sound, Description, Not there, OK]", info(host, 1).toString());
        host.tap("OK");
        assertEquals("[Track info, Gone Radio, Description, Unreachable, OK]", info(host, 2).toString());
        host.tap("OK");
        assertEquals("[Track info, Gone Song, Description, Unreachable too, OK]", info(host, 3).toString());
    }

    @Test
    public void rotationKeepsDialogTextsAndScroll() throws Exception {
        String a = serve("/a.mp3", icy("Song A"), "icy-metaint", "16", "icy-br", "128");
        // 80 lines make the description tall enough to scroll 300 pixels.
        StringBuilder text = new StringBuilder("Line 0");
        for (int i = 1; i < 80; i++) {
            text.append(P).append("Line ").append(i);
        }
        Host host = soundboard(new String[] {a + "/a.mp3", "Track A", text.toString(), "audio"});
        List<String> dialog = info(host, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 300);
        rotate(host);
        assertEquals(dialog, dialog(host));
        // The recreated dialog keeps both its texts and its scroll position.
        assertEquals(300, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void rotationWhileGettingInfoStillShowsIt() throws Exception {
        String slow = serve("/slow.mp3", icy("Late Song"), "icy-metaint", "16");
        Host host = soundboard(new String[] {"track_1.ogg", "Low Beep", "Low", "audio"}, new String[] {slow + "/slow.mp3", "Slow Track", "Slow", "audio"});
        // The turned screen prepares the dialog before its playlist has loaded again.
        ask(host, 0);
        rotate(host);
        assertTrue(dialog(host).contains("Low"));
        host.tap("OK");
        choose(host, 1);
        // The activity is recreated while the slow reply is held, so the new screen must show the
        // progress again and then the late result.
        rotate(host);
        assertTrue(host.screen().contains("Getting track info…"));
        release.countDown();
        assertTrue(dialog(host).contains("Slow Track" + P + P + "Late Song"));
    }

    private static void rotate(Host host) throws Exception {
        // Recreates the activity and points host at the new instance, since later taps and screen
        // reads go through it.
        host.controller.recreate();
        host.activity = host.controller.get();
        host.settle();
    }
}
