/*
 * onStartCommand turns each action into a call on a four-state machine, and setState broadcasts
 * every state it enters together with playerType. A play request with no playlist sends the
 * caller's PendingIntent and parks the service in waitingService. The playlist manager's worker
 * thread then calls playlistLoaded or playlistExpanded, which posts the track start to the main
 * thread. After prepareAsync, MediaPlayer callbacks move things on: onPrepared starts playback,
 * onCompletion advances or stops, and onError stops. Bound clients reach this instance through
 * ServiceBinder and read it through the getters.
 */
package com.mivorio.dev230101.app308797;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer, from the app's assets or from a url, and tells
 * the screens about it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String ACTION_PLAY = "com.mivorio.dev230101.app308797.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev230101.app308797.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev230101.app308797.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev230101.app308797.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.mivorio.dev230101.app308797.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev230101.app308797.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev230101.app308797.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app308797.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev230101.app308797.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev230101.app308797.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev230101.app308797.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app308797.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev230101.app308797.broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev230101.app308797.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev230101.app308797.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev230101.app308797.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app308797.broadcast.ERROR";

    private enum State {
        STOPPED, PREPARING, PLAYING, PAUSED
    }

    /**
     * The started service that waits for the playlist manager to load its playlist.
     */
    private static volatile AudioService waitingService;

    /**
     * Taken from each PLAY request that carries the extra, otherwise kept, and sent with every
     * state broadcast.
     */
    public int playerType;
    private Playlist playlist;
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's current track is played once the playlist arrives.
     */
    private int pendingTrackIndex = -1;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    /**
     * mediaPlayer is non-null in PREPARING, PLAYING and PAUSED and null in STOPPED; play, pause
     * and getPosition call it on that basis.
     */
    private State state = State.STOPPED;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by the playlist manager on its worker thread after a load.
     */
    public static void playlistLoaded(Playlist p) {
        takePlaylist(p);
    }

    /**
     * Called by the playlist manager on its worker thread after an expand.
     */
    public static void playlistExpanded(Playlist p) {
        takePlaylist(p);
    }

    /**
     * Hands the playlist to the waiting service when the ids match; it plays the requested track
     * on the main thread.
     */
    private static void takePlaylist(final Playlist p) {
        // The volatile field is read once, so the checks and the post use the same service even if
        // another thread changes the field meanwhile.
        final AudioService service = waitingService;
        // A playlist with another id, or with no id, is ignored, and the service keeps waiting.
        if (service != null && p != null && p.id != null && p.id.equals(service.pendingPlaylistId)) {
            // Cleared before posting, so a second load of the same playlist cannot start the track
            // twice.
            waitingService = null;
            // The caller is a worker thread; posting to the main looper runs play on the same
            // thread as onStartCommand and the MediaPlayer callbacks.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // autoPlay is read when the post runs, so a setAutoPlay(false) in between
                    // drops the play and leaves the old playlist in place.
                    if (service.autoPlay) {
                        service.autoPlay = false;
                        service.playlist = p;
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through every branch and only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // When a playlist is already set, the load intent is ignored and the index is played
            // directly.
            if (playlist == null && loadIntent != null) {
                // Started without a playlist: the playlist manager loads it and hands it over
                // through playlistLoaded.
                pendingPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                pendingTrackIndex = index;
                autoPlay = true;
                // Registered before send, so a load that finishes at once still finds the service.
                waitingService = this;
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // Cleared so that a later load of this playlist is not handed to a service
                    // whose request failed.
                    waitingService = null;
                    sendError(getString(R.string.error_no_playlist));
                }
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            // Previous and next only move the playlist's current track; advance then decides
            // whether to play it.
            if (playlist == null) {
                sendError(getString(R.string.error_no_playlist));
            }
            else if (playlist.previous()) {
                advance();
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist == null) {
                sendError(getString(R.string.error_no_playlist));
            }
            else if (playlist.next(Playlist.AdvanceMode.MANUAL)) {
                advance();
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points at this instance, so the handoff never reaches a
        // destroyed service.
        if (waitingService == this) {
            waitingService = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Plays the track at index, or the current one (the first when none) for -1. A paused track
     * asked for again resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // For example, a current index of 3 plays track 3, and a current index of -1 plays
            // track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming needs both the same index and the same item there. If the playlist was swapped
        // so that another item sits at that index, the track restarts from the beginning instead.
        if (state == State.PAUSED && index == playlist.getCurrentIndex()
                && AudioItem.same(currentItem, playlist.getItem(index))) {
            mediaPlayer.start();
            setState(State.PLAYING);
            return;
        }
        // Checked after the resume branch, so an out-of-range index only sends an error and leaves
        // the current track and state as they were.
        if (!playlist.isValidIndex(index)) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /**
     * Starts the playlist's current track from the beginning.
     */
    private void playCurrent() {
        // Only one player exists at a time; the old one is released before the next is made.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        // Set before the null check, so an empty slot also clears the current track.
        currentItem = item;
        if (item == null) {
            setState(State.STOPPED);
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isRemote()) {
                mediaPlayer.setDataSource(item.uri);
            }
            else {
                String path = item.uri;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    // For folder "music" and uri "a.mp3", the asset path is "music/a.mp3".
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                afd.close();
            }
            // Preparation runs in the background; onPrepared starts playback later, and until then
            // the state is PREPARING.
            mediaPlayer.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // The player and the track are cleared and STOPPED is broadcast before the error
            // message goes out.
            releasePlayer();
            currentItem = null;
            setState(State.STOPPED);
            sendError(getString(R.string.audio_unable_to_play, item.title != null ? item.title : item.uri));
            return;
        }
        // The track broadcasts go out only once the source is set, and PREPARING follows them.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        setState(State.PREPARING);
    }

    /**
     * Plays the playlist's new current track; with nothing playing it only tells the screens that
     * the current track moved.
     */
    private void advance() {
        // When stopped, the playlist has moved but nothing starts, and resending STOPPED is the
        // only broadcast of the move. When paused or playing, the new track starts from its
        // beginning and plays, even if the old one was paused.
        if (state == State.STOPPED) {
            setState(State.STOPPED);
        }
        else {
            playCurrent();
        }
    }

    private void pause() {
        if (state == State.PLAYING) {
            mediaPlayer.pause();
            setState(State.PAUSED);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            // Carries the position in ms at which the player paused.
            intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
            broadcast(intent);
        }
    }

    private void stop() {
        releasePlayer();
        // Read before clearing, so the text broadcast goes out only when there was a track.
        boolean hadTrack = currentItem != null;
        currentItem = null;
        setState(State.STOPPED);
        if (hadTrack) {
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // mp is the player made in playCurrent; the position broadcast of 0 marks a track starting
        // from its beginning.
        mp.start();
        setState(State.PLAYING);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, 0);
        broadcast(intent);
    }

    /**
     * The playlist's repeat mode picks the next track; with none left playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When there is no playlist or next returns false, stop clears the track and broadcasts
        // STOPPED.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playCurrent();
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The item is kept before stop clears currentItem, for use in the message. Returning true
        // marks the error as handled, so MediaPlayer does not also call onCompletion.
        AudioItem item = currentItem;
        stop();
        if (item != null) {
            sendError(getString(R.string.audio_unable_to_play, item.title != null ? item.title : item.uri));
        }
        return true;
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // Receivers get the state as its enum name, for example "PAUSED".
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT to match, since every category of an
        // intent has to be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * False drops a pending play of a playlist that is still being loaded.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The track in the player, or null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        // An item with no title gives null rather than the no-track text.
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * The position to resume at, 0 when stopped.
     */
    public int getResumeState() {
        // getPosition gives -1 when stopped or preparing, and that becomes 0.
        return Math.max(getPosition(), 0);
    }

    public boolean isPlaying() {
        // PREPARING counts as playing, though the player only starts in onPrepared.
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * The playback position in ms, -1 when nothing is playing or paused.
     */
    public int getPosition() {
        if (state == State.PLAYING || state == State.PAUSED) {
            // mediaPlayer is non-null in both of these states, since PAUSED is only entered from
            // PLAYING.
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // The mode is stored on the playlist and goes with it; without a playlist the call
            // does nothing.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stops playback and releases the player.
     */
    public void reset() {
        // Unlike ACTION_STOP, this does not call stopSelf and leaves waitingService as it is.
        stop();
    }
}
