/*
 * onStartCommand makes the service foreground before handing the intent to the IntentService
 * queue, and onHandleIntent then runs on the worker thread. The map must already be registered
 * with AudioCacheService under the file name before this service is started. That file name serves
 * both as the registry key and as the name of the file written.
 */
package com.mivorio.dev230101.app308797;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file name to that file and
 * broadcasts the outcome. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app308797.extra.FILENAME";

    private static final String BROADCAST_SAVED = "com.mivorio.dev230101.app308797.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app308797.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so startForeground must follow at once. The
        // "audio_cache" channel is created by AudioCacheService.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        // The superclass queues the intent for onHandleIntent on its worker thread and supplies
        // the start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(key);
        // Starting as ERROR covers a file name with no registered map: nothing is written and the
        // error action is sent.
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                // save holds the map's lock while writing, so changes from the main thread wait
                // until the file is complete.
                map.save(this, key);
                action = BROADCAST_SAVED;
            }
            catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
