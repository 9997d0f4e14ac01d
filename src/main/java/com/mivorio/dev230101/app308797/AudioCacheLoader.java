/*
 * Runs on the IntentService worker thread, one request at a time, so reading a file never blocks
 * the main thread. The map is registered with AudioCacheService only when AudioCacheMap.load
 * returns normally; on either exception nothing is registered and only the broadcast action
 * differs. The result is sent through LocalBroadcastManager, so only receivers in this process see
 * it.
 */
package com.mivorio.dev230101.app308797;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap, registers it with AudioCacheService under the file
 * name and broadcasts the outcome, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app308797.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev230101.app308797.extra.MERGE_AND_DELETE";

    private static final String BROADCAST_LOADED = "com.mivorio.dev230101.app308797.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev230101.app308797.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app308797.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheService.putCacheMap(key, AudioCacheMap.load(this, key));
            action = BROADCAST_LOADED;
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first for
            // a missing file to get its own action.
            action = BROADCAST_FILE_NOT_FOUND;
        }
        catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, key);
        // A request without the flag reads as false; this service never acts on the flag and only
        // passes it on.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
