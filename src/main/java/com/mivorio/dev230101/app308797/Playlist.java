/*
 * Holds tracks with a cursor, currentIndex, that previous and next move; -1 means no current
 * track. The JSON constructor rebuilds a playlist from what PlaylistFile.load parsed,
 * PlaylistExpander.build assembles one from parallel string arrays, and PlaylistFile.save writes
 * one back as JSON with a timestamp. Shuffle draws from a static Random created on first need. The
 * expander and the file carry volatile state fields, so another thread can cancel them while they
 * work.
 */
package com.mivorio.dev230101.app308797;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current position and its repeat and shuffle settings.
 */
public class Playlist {

    public enum OrderType {
        MANUAL
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Shared by all playlists; null until ensureInitialized runs, which an AUTOMATIC next() in
     * SHUFFLE mode calls itself.
     */
    private static Random random;

    public String id;
    public String name;
    public String folder;
    public String source;
    public String category;
    public String description;
    public String imageName;
    public String author;
    public String ownerClassName;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public OrderType orderType = OrderType.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Playback position in ms to resume at (0 = start).
     */
    public int resumeState;
    /**
     * getItem and getCurrentItem return null for -1 as for any out-of-range index; setCurrentIndex
     * stores any value as given.
     */
    private int currentIndex = -1;

    /**
     * Used by PlaylistExpander.build, which sets every field itself.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist from the data that file.load read.
     */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        folder = json.optString("folder", null);
        source = json.optString("source", null);
        category = json.optString("category", null);
        description = json.optString("description", null);
        imageName = json.optString("imageName", null);
        author = json.optString("author", null);
        ownerClassName = json.optString("ownerClassName", null);
        // A missing key falls back to the default, but a stored name matching no constant makes
        // valueOf throw IllegalArgumentException.
        orderType = OrderType.valueOf(json.optString("orderType", OrderType.MANUAL.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for an entry that is not an object, so such entries are
                // skipped.
                JSONObject itemJson = array.optJSONObject(i);
                if (itemJson != null) {
                    items.add(AudioItem.fromJson(itemJson));
                }
            }
        }
        // Restored as saved, with no check against the number of items read.
        currentIndex = json.optInt("currentIndex", -1);
        resumeState = json.optInt("resumeState", 0);
    }

    /**
     * Sets up the random source that shuffle uses.
     */
    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the app's list comes through the playlist manager (R.bool.playlist_expandable).
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public boolean isSame(Playlist other) {
        // Identity is the id alone: equal ids match even with different tracks, and a null id
        // matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves back one track, staying at the first.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From -1 or 0 this lands on 0; e.g. index 3 becomes 2.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : 0;
        return true;
    }

    /**
     * MANUAL moves on one track and wraps to the first after the last. AUTOMATIC keeps the track
     * for ONE_TRACK, picks a random one for SHUFFLE, else moves on one and after the last wraps
     * for ALL_TRACKS or returns false for OFF.
     */
    public boolean next(AdvanceMode mode) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // Manual skipping ignores repeat and shuffle; with 5 tracks, index 4 wraps to 0 and -1
        // goes to 0.
        if (mode == AdvanceMode.MANUAL) {
            currentIndex = currentIndex + 1 < size ? currentIndex + 1 : 0;
            return true;
        }
        // ONE_TRACK keeps the current track, moving to 0 only when none is valid, and takes
        // precedence over SHUFFLE.
        if (repeatMode == RepeatMode.ONE_TRACK) {
            if (!isValidIndex(currentIndex)) {
                currentIndex = 0;
            }
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            ensureInitialized();
            // Uniform over all tracks, so the same track can repeat; 4 tracks give 0 to 3.
            currentIndex = random.nextInt(size);
            return true;
        }
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        // Reached at the last index: ALL_TRACKS wraps to 0, while OFF returns false and leaves the
        // index on the last track.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist from track arrays read index by index in parallel.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING,
            RUNNING,
            FROM_RESOURCES,
            DONE,
            CANCELLED
        }

        public String id;
        public String name;
        public OrderType orderType = OrderType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        /**
         * Volatile so that a cancel() from another thread is seen by a running addTracks loop and
         * by build.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String imageName;
        public String author;
        public String category;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Replaces the tracks with those of the arrays.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            addTracks(files, titles, descriptions, types);
        }

        /**
         * Appends one track per index; a shorter array gives null for its missing entries.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The longest array sets the count, and null arrays count as 0; e.g. 3 files and 2
            // titles give 3 tracks, the third with a null title.
            int count = Math.max(Math.max(length(files), length(titles)), Math.max(length(descriptions), length(types)));
            // Cancellation is checked before each track, so a cancel stops appending part way and
            // keeps the tracks already added.
            for (int i = 0; i < count && !isCancelled(); i++) {
                tracks.add(new AudioItem(at(files, i), at(titles, i), at(descriptions, i), AudioItem.Type.fromName(at(types, i))));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.category = category;
            playlist.description = description;
            playlist.imageName = imageName;
            playlist.author = author;
            playlist.ownerClassName = activityClassName;
            playlist.orderType = orderType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copied into the playlist's own list, so a later setTracks does not change a built
            // playlist.
            playlist.items.addAll(tracks);
            // Starts on the first track, or -1 when empty, whereas a loaded playlist keeps its
            // saved index.
            playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            // A cancelled expander stays CANCELLED, yet build still returns the tracks added so
            // far.
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        private static int length(String[] array) {
            return array != null ? array.length : 0;
        }

        private static String at(String[] array, int index) {
            return array != null && index < array.length ? array[index] : null;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was saved.
     */
    public static class PlaylistFile {

        public enum FileState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile FileState state = FileState.PENDING;
        /**
         * The time the file was saved, in ms.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * Set by load, where the Playlist constructor reads it, or by save; null before either.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException, a file that is not JSON IOException.
         */
        public void load(Context context, String name) throws FileNotFoundException, IOException {
            // Only PENDING moves to RUNNING, so a cancel made before loading survives it.
            if (state == FileState.PENDING) {
                state = FileState.RUNNING;
            }
            StringBuilder text = new StringBuilder();
            InputStream in = context.openFileInput(name);
            try {
                Reader reader = new InputStreamReader(in, "UTF-8");
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            }
            finally {
                in.close();
            }
            try {
                json = new JSONObject(text.toString());
            }
            catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            timestamp = json.optLong("timestamp", 0L);
            // A cancel that arrived during the read is kept rather than overwritten by DONE.
            if (state != FileState.CANCELLED) {
                state = FileState.DONE;
            }
        }

        /**
         * Writes the playlist and the current time as its timestamp.
         */
        public void save(Context context, String name) throws IOException {
            // Unlike load, save overwrites any state, CANCELLED included.
            state = FileState.RUNNING;
            // Taken once, so the field and the saved "timestamp" hold the same value.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject data = new JSONObject();
                data.put("id", playlist.id);
                data.put("name", playlist.name);
                data.put("folder", playlist.folder);
                data.put("source", playlist.source);
                data.put("category", playlist.category);
                data.put("description", playlist.description);
                data.put("imageName", playlist.imageName);
                data.put("author", playlist.author);
                data.put("ownerClassName", playlist.ownerClassName);
                // Enums are stored by name, which the Playlist constructor turns back into
                // constants with valueOf.
                data.put("orderType", playlist.orderType != null ? playlist.orderType.name() : null);
                data.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
                data.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(item.toJson());
                }
                data.put("items", array);
                data.put("currentIndex", playlist.currentIndex);
                data.put("resumeState", playlist.resumeState);
                data.put("timestamp", timestamp);
                json = data;
            }
            catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE without append replaces any existing file of that name.
            OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            }
            finally {
                out.close();
            }
            // Reached only after the write and close succeed; an exception there leaves the state
            // RUNNING.
            state = FileState.DONE;
        }
    }
}
