package com.mivorio.dev230101.app308797;

/**
 * The audio cache as its users see it.
 */
public interface AudioCacheApi {

    /**
     * Told each time an item's status is set.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
