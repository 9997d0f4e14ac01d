package com.mivorio.dev230101.app308797;

/**
 * What a track info task read about a track. The shared instance from empty() means "no data" and
 * is compared by identity.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /** 1 when the server is online, 0 when it is offline. */
    public int serverStatus;
    public int currentListeners;
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    public TrackMetadata(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** Never null; "" when there is no song title. */
    public String getSongTitle() {
        return songTitle;
    }
}
