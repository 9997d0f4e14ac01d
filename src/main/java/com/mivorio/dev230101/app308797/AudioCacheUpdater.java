package com.mivorio.dev230101.app308797;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the item is flagged
 * cached with its path and status DOWNLOADED, and the file is saved. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev230101.app308797.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev230101.app308797.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev230101.app308797.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev230101.app308797.extra.PATH";

    private static final String BROADCAST_SAVED = "com.mivorio.dev230101.app308797.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app308797.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so startForeground must follow at once. The
        // "audio_cache" channel is created by AudioCacheService.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_cache_updating))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);

            // The request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) go out with the result.
            Intent result = new Intent();
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtras(intent);
            try {
                // A map still registered under the file name is updated in place, so a later
                // selectCache of that file sees the download too.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, fileName);
                    }
                    catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                map.setItemFlag(key, true);
                map.setItemPath(key, path);
                map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, fileName);
                result.setAction(BROADCAST_SAVED);
            }
            catch (IOException e) {
                result.setAction(BROADCAST_ERROR);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }
}
