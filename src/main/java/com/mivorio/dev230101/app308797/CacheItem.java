package com.mivorio.dev230101.app308797;

/**
 * One entry of an AudioCacheMap: the state of a remote track in the download cache.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * True when the file at filePath holds the downloaded track.
     */
    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    public String filePath = "";
    public int size;

    /**
     * A new item with no file, not cached, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
