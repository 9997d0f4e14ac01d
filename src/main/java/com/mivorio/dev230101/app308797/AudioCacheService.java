/*
 * Runs an Android service that holds one active in-memory AudioCacheMap of audio items keyed by
 * source URI, and coordinates helper services that load and save maps, download files and update
 * other saved maps. Requests come in as onStartCommand actions or through the AudioCacheApi
 * methods exposed by the binder. download starts the file downloader and puts the service in the
 * foreground, and the nested receivers handle local broadcasts from the downloader, loader, saver
 * and updater: they update item status, rebroadcast AudioCache events and leave the foreground
 * once activeDownloads reaches zero. A static registry of maps by file key is shared with the
 * saver, which is given only the key; savingFile and loadingFile drop a repeat save or load of the
 * key already in flight. Comparing lastChangeTime with lastSaveTime decides whether a save is
 * needed.
 */
package com.mivorio.dev230101.app308797;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by action intents, and as a bound service whose binder
 * wraps this instance.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Created lazily by the first putCacheMap with a non-empty key, so it stays null until then
     * and every reader checks for that. ConcurrentHashMap rejects null values, which is why
     * putCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Size argument given to each AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024; }

    /**
     * Key of the map now in cacheMap, empty until selectCache runs. Each download intent carries
     * it, so downloader replies can tell whether they belong to the map that is selected when they
     * arrive.
     */
    String currentFile = "";

    /**
     * Keys with a download queued or running. The set is created on first add and reset to null
     * when its last key is removed, so null means none are pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Stamped when the saver reports SAVED for the key in savingFile; needsSave compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped on every item status change and after each applied load or merge, so any of these
     * makes needsSave true.
     */
    private long lastChangeTime;
    /**
     * Number of foreground download slots. showForeground adds one, and each handled result
     * removes one, clamping at zero before the current map is saved and the foreground
     * notification is dropped.
     */
    private int activeDownloads;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Key of the save in flight. startSaver ignores a request for this same key, and every saver
     * reply for it resets the field to "".
     */
    private String savingFile;
    /**
     * Key of the load in flight; loadFile skips a second request for the same key until a loader
     * reply clears it.
     */
    private String loadingFile;
    /**
     * A load waiting for the running save to end; each saver reply runs it and clears it. loadFile
     * also clears it when it starts that same key directly.
     */
    private String pendingLoad = "";

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    private AudioCacheApi.StatusListener statusListener;

    /**
     * Maps report deletions here. Success becomes a DELETED broadcast; failure becomes an ERROR
     * broadcast with the path in its message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path); }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path)); } } };

    /**
     * Made before onCreate with no status listener; onCreate attaches internalStatusListener to
     * it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Every item status change lands here. It marks the cache as changed, so needsSave turns true,
     * rebroadcasts the change and forwards it to the external listener when one is set.
     */
    private AudioCacheApi.StatusListener internalStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChanged(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status); } } };

    /**
     * A null or empty key is ignored. A null map removes the key's entry, so passing null
     * unregisters a map.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>(); }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map); }
                else {
                    cacheMaps.remove(key); } } } }

    /**
     * Reads the flag that the loader set after a merge-and-delete load. The key must not be null;
     * an empty key returns false without opening the preferences.
     */
    static boolean isNotFound(Context context, String key) {
        boolean result = false;
        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + key, false); } }

        return result; }

    /**
     * Sets the not-found flag for the key in the same preferences file isNotFound reads. apply
     * writes asynchronously, and nothing in this service clears the flag.
     */
    private static void markNotFound(Context context, String key) {
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply(); } } } }

    /**
     * The map is put into the static registry before the saver starts, because only the key
     * travels in the intent. A second request for the key already in savingFile is dropped, not
     * queued: saving "a" twice before the first SAVED reply starts the saver once.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (!TextUtils.isEmpty(key) && map != null) {
            if (!key.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(key, map);
                intent.putExtra("com.mivorio.dev230101.app308797.extra.FILENAME", key);

                savingFile = key;
                ContextCompat.startForegroundService(this, intent); } } }

    /**
     * Both times start at zero, so nothing counts as changed until a status change or load
     * happens. Example: a change at 150 after a save at 100 gives true.
     */
    private boolean needsSave() {
        return lastChangeTime > lastSaveTime; }

    /**
     * Called when the last download slot is released and on destroy, so an unchanged map is never
     * rewritten on those paths.
     */
    private void saveCurrent() {
        if (needsSave()) {
            startSaver(currentFile, cacheMap); } }

    /**
     * Saves even when nothing changed. The SAVE_CACHE action routes here after its own
     * ONLY_IF_CHANGED check.
     */
    final void saveCache(String key) {
        startSaver(key, cacheMap); }

    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap result = null;
        if (!TextUtils.isEmpty(key) && cacheMaps != null) {
            result = cacheMaps.get(key); }

        return result; }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get it. The status
     * goes as its enum name string.
     */
    private void broadcastStatusChanged(String key, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app308797.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308797.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev230101.app308797.extra.FILE", key);

        broadcastManager.sendBroadcast(intent); }

    /**
     * With no registered map for the key, a fresh empty map is made, registered and handed to the
     * loader to fill; the old map is dropped without merging, whatever copy says. With a
     * registered map, this service's listeners are attached, and with copy the current map's items
     * are merged into it before the switch. Example: current "b", registered "a", selectCache("a",
     * true) runs a.merge(b) and cacheMap becomes a. currentFile is updated on both paths.
     */
    final void selectCache(String key, boolean copy) {
        AudioCacheMap map = getCacheMap(key);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = internalStatusListener;
            putCacheMap(key, cacheMap);

            loadFile(key); }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = internalStatusListener;

            if (copy && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap); }

            cacheMap = map; }

        currentFile = key; }

    /**
     * Detaches this service's listeners from the map registered under key. The registry entry
     * stays, because the save started just before reads the map from it.
     */
    final void closeCache(String key) {
        // The map gets no more status or delete callbacks from this service, but it stays in the
        // registry and cacheMap is not changed.
        AudioCacheMap map = getCacheMap(key);
        if (map != null) {
            map.statusListener = null;
            map.deleteListener = null; } }

    /**
     * The path itself when absolute, otherwise the path inside the cache directory.
     */
    public final String getCacheFilePath(String path) {
        // Example: "ep1.mp3" with cache directory "/data/audio_cache" returns
        // "/data/audio_cache/ep1.mp3"; "/sdcard/x.mp3" comes back unchanged.
        File file = new File(path);
        return file.isAbsolute() ? path : new File(getCacheDirectory(), path).getAbsolutePath(); }

    /**
     * These setters and the getters below do nothing, or return false, "" or CacheItem.empty(),
     * once onDestroy has set cacheMap to null.
     */
    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(key, size); } }

    public final void updateItem(String key, int size, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.updateItem(key, size, status); } }

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status); } }

    /**
     * Carries the key under the FILE extra, unlike CANCELLED and LOADED, which use FILENAME.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app308797.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308797.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev230101.app308797.extra.FILE", key);
        broadcastManager.sendBroadcast(intent); }

    /**
     * Sends an ERROR with an empty FILE and no message. Receivers of it cannot tell which save or
     * load failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app308797.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308797.extra.FILE", "");
        broadcastManager.sendBroadcast(intent); }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app308797.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308797.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent); }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app308797.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308797.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent); }

    /**
     * DOWNLOADED, ALREADY_IN_CACHE and DELETED share one layout: source key in FROM_URI and local
     * file in TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app308797.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308797.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev230101.app308797.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent); }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app308797.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308797.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev230101.app308797.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent); }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app308797.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308797.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev230101.app308797.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent); }

    /**
     * Starts the loader as a plain service, not a foreground one. A repeat request for the key
     * already in loadingFile is skipped. When the key is the deferred pendingLoad, that entry is
     * cleared, since it is now running.
     */
    final void loadFile(String key) {
        if (!TextUtils.isEmpty(key)) {
            if (!key.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev230101.app308797.extra.FILENAME", key);
                loadingFile = key;
                startService(intent);

                if (key.equals(pendingLoad)) {
                    pendingLoad = ""; } } } }

    public final boolean hasItem(String key) {
        return cacheMap != null && cacheMap.hasItem(key); }

    public final boolean isItemCached(String key) {
        return cacheMap != null && cacheMap.hasItemCached(key); }

    public final String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getItemPath(key) : ""; }

    public final String getItemFileName(String key) {
        return cacheMap != null ? cacheMap.getItemFileName(key) : ""; }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : ""; }

    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty(); }

    /**
     * Same as download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadFile(String key) {
        return download(key, false, false, null); }

    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so each
     * build carries the values from the most recent calls. The channel id matches the one onCreate
     * registers on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false); }

        return notificationBuilder; }

    /**
     * Every call uses the same notification id, so repeat calls replace one notification instead
     * of adding more.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification); }

    /**
     * ArraySet keeps one entry per key, so adding a key twice still needs only one removal.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>(); }

        pendingDownloads.add(key); }

    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key); }

    /**
     * Returns true when the key is already pending, when its file is already on disk, or when a
     * new download was queued. It returns false after onDestroy, for a null or empty key, and
     * while offline with no usable cached file.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent) {
        boolean result = false;
        if (isPendingDownload(key)) {
            result = true; }
        else {
            if (cacheMap != null && key != null && key.length() > 0) {

                // A cached entry counts only when its file still exists. If the file was removed,
                // or overwrite is true, control goes on to a new download.
                if (!overwrite && cacheMap.hasItemCached(key)) {
                    String path = cacheMap.getItemPath(key);
                    if (new File(path).exists()) {
                        result = true;

                        cacheMap.setItemStatus(key, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(key, path); } }

                // Offline with nothing usable, result stays false and nothing is queued.
                if (!result && NetworkStatus.isConnected()) {
                    // Only a queued download adds one to activeDownloads; its result takes it off.
                    showForeground(getNotificationBuilder().setContentText("").build());
                    cacheMap.setItemStatus(key, CacheItem.CacheStatus.QUEUED);
                    // Creates the cache directory before a path inside it is handed out. The
                    // mkdirs result is ignored, since it is also false when the directory already
                    // exists.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The new path is stored on the item first, so TO_PATH below is read back from
                    // the map.
                    String path = cacheMap.createFileName(key);
                    cacheMap.setItemPath(key, path);
                    result = true;

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.mivorio.dev230101.app308797.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.mivorio.dev230101.app308797.extra.TO_PATH", cacheMap.getItemPath(key));
                    downloadIntent.putExtra("com.mivorio.dev230101.app308797.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.mivorio.dev230101.app308797.extra.AUTOPLAY", autoplay);
                    // The downloader echoes this back. Receivers compare it with currentFile at
                    // reply time, which may differ by then.
                    downloadIntent.putExtra("com.mivorio.dev230101.app308797.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("com.mivorio.dev230101.app308797.extra.TIMESTAMP", System.currentTimeMillis());
                    if (intent != null) {
                        downloadIntent.putExtra("com.mivorio.dev230101.app308797.extra.AUTOPLAY_INTENT", intent); }
                    downloadIntent.putExtra("com.mivorio.dev230101.app308797.extra.OVERWRITE", false);

                    // A text/html reply, such as an error page served in place of audio, is listed
                    // as unacceptable to the downloader.
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.mivorio.dev230101.app308797.extra.UNACCEPTABLE_MIME_TYPES",
                                                           mimeTypes);
                    startService(downloadIntent);

                    // The key is marked pending only once the downloader has been started, so a
                    // repeat call returns true at the top without a second download.
                    addPendingDownload(key); } } }


        return result; }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<>(this); }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkStatus.init(this);
        // Falls back to internal storage when getExternalFilesDir returns null, for example when
        // external storage is unavailable.
        AudioCacheMap.setDefaultDirectory(new File(getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir(), "audio_cache").getAbsolutePath());

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The low-importance channel is hidden on
        // the lock screen and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel); }


        // Replaces a missing map or the EMPTY instance, then attaches the status listener that the
        // field initializer left unset.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener); }

        cacheMap.statusListener = internalStatusListener;

        // Each receiver is registered once. The null checks keep a second pass from adding a
        // duplicate registration.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308797.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev230101.app308797.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev230101.app308797.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev230101.app308797.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app308797.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter); } }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308797.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app308797.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app308797.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears the in-flight save key, so startSaver does not skip the first save of any
                // key.
                savingFile = ""; } }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308797.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev230101.app308797.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev230101.app308797.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app308797.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears the in-flight load key, so loadFile does not skip the first load of any
                // key.
                loadingFile = ""; } }


        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308797.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app308797.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app308797.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter); } }

    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no replies arrive during teardown. saveCurrent then runs
        // while cacheMap is still set, but the reply to that save is not handled here because the
        // saver receiver is already gone.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null; }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = ""; }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = ""; }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null; }

        saveCurrent();

        // Detaching the listeners stops the map, which stays in the registry, from calling back
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null; }

        cacheMap = null;
        super.onDestroy(); }

    @Override
    public void onLowMemory() {
        super.onLowMemory(); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects an intent with an action; getAction is dereferenced without a check.
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service.
        if (action.equals("com.mivorio.dev230101.app308797.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev230101.app308797.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFile.
            String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.FILENAME");
            if (TextUtils.isEmpty(key)) {
                key = currentFile; }

            // With ONLY_IF_CHANGED true, lastChangeTime 100 and lastSaveTime 200, needsSave is
            // false and no save starts. Without the extra, the save always starts.
            if (!intent.getBooleanExtra("com.mivorio.dev230101.app308797.extra.ONLY_IF_CHANGED", false) ||
                    needsSave()) {
                saveCache(key); } }
        else if (action.equals("com.mivorio.dev230101.app308797.AudioCache.action.LOAD_CACHE")) {
            // An empty FILENAME loads currentFile again.
            String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.FILENAME");
            if (TextUtils.isEmpty(key)) {
                key = currentFile; }

            loadFile(key); } else if (action.equals("com.mivorio.dev230101.app308797.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev230101.app308797.AudioCache.action.DOWNLOAD")) {
            // The extras map one-to-one onto download's arguments. Its return value is dropped
            // here; the outcome is reported by broadcasts.
            String url = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app308797.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app308797.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app308797.extra.AUTOPLAY_INTENT");

            download(url, overwrite, autoplay, autoplayIntent); }
        else if (action.equals("com.mivorio.dev230101.app308797.AudioCache.action.DELETE")) {
            // deleteCachedFile's result is dropped; the outcome comes back as DELETED or ERROR
            // broadcasts.
            String url = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.FROM_URI");

            deleteCachedFile(url); }

        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // commands arrive.
        return START_NOT_STICKY; }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent); }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; }

    /**
     * Returns false and does nothing while offline, after onDestroy, or when the item is not
     * cached. True only means the deletion was handled or started; the deletion outcome is
     * reported later by broadcast.
     */
    public final boolean deleteCachedFile(String key) {
        boolean result = false;
        if (cacheMap != null && !TextUtils.isEmpty(key) && NetworkStatus.isConnected() && cacheMap.hasItemCached(key)) {
            result = true;
            final String path = cacheMap.getItemPath(key);
            // With an empty path, result is still true but nothing changes.
            if (!TextUtils.isEmpty(path)) {
                if (new File(path).exists()) {
                    // FileDeleteTask runs asynchronously. The flag, status and DELETED broadcast
                    // are applied only in its callback, after the file is actually removed.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cacheMap.setItemFlag(key, false);
                                cacheMap.setItemStatus(key, CacheItem.CacheStatus.READY);

                                broadcastDeleted(key, path); }
                            else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path)); } } })
                            .execute(path); }
                else {
                    // The file is already gone, so only the bookkeeping is reset, with no DELETED
                    // broadcast.
                    cacheMap.setItemFlag(key, false);
                    cacheMap.setItemStatus(key, CacheItem.CacheStatus.READY); } } }


        return result; }

    public final void setItemFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(key, value); } }

    /**
     * Saver replies count only when their key matches savingFile, so a reply for a save that is no
     * longer in flight is ignored. Every outcome clears savingFile and starts any deferred
     * pendingLoad.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app308797.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    // The time is stamped when the reply arrives. Example: save started at 100,
                    // change at 150, SAVED received at 200 gives lastSaveTime 200, so needsSave is
                    // false. CANCELLED and ERROR leave lastSaveTime unchanged, so a later
                    // saveCurrent tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastFileSaved(key);
                    savingFile = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = ""; } } }
            else if ("com.mivorio.dev230101.app308797.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastCancelled(key);
                    savingFile = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = ""; } } }
            else if ("com.mivorio.dev230101.app308797.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = ""; } } } }

        private void broadcastFileSaved(String key) {
            Intent saved = new Intent();
            saved.setAction("com.mivorio.dev230101.app308797.AudioCache.broadcast.SAVED");
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra("com.mivorio.dev230101.app308797.extra.FILENAME", key);
            broadcastManager.sendBroadcast(saved); } }

    /**
     * Handles loader replies. In merge-and-delete mode, a map loaded under another key takes the
     * place of the current map. Otherwise a loaded map is applied only if its key is still
     * currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app308797.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    // Example: currentFile "main", loaded key "legacy". The "legacy" map absorbs
                    // the items of "main", becomes cacheMap and is registered as "main". The
                    // "legacy" file is deleted and flagged not found, and its registry entry is
                    // dropped.
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app308797.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;

                        // A key equal to currentFile is not merged in this mode, and merged stays
                        // false, so there is no LOADED broadcast.
                        if (key != null && key.length() > 0 && !key.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(key);
                            if (map != null) {
                                merged = true;
                                map.deleteListener = deleteListener;
                                map.statusListener = internalStatusListener;

                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap); }

                                cacheMap = map;

                                putCacheMap(currentFile, cacheMap);

                                // getFileStreamPath treats the key as a file name in the app's
                                // private files directory. The delete runs asynchronously and its
                                // result is ignored.
                                File file = getFileStreamPath(key);
                                String fullPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // Result is ignored
                                        }
                                    }).execute(fullPath); }

                                // The flag is set whether or not the file existed, so isNotFound
                                // reports true for this key from now on.
                                markNotFound(AudioCacheService.this, key);
                                if (key != null && key.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(key); } } }

                        // Bumping lastChangeTime makes needsSave true, so the merged map is later
                        // saved under currentFile.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key); } }
                    else {
                        // selectCache with copy merges the current map's items into the registered
                        // map for this key before it becomes current. If another map was selected
                        // meanwhile, the reply for the old key only clears loadingFile; a reply
                        // matching neither key is ignored.
                        if (key.equals(currentFile)) {
                            selectCache(key, true);

                            if (key.equals(pendingLoad)) {
                                pendingLoad = ""; }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            loadingFile = ""; }
                        else if (key.equals(loadingFile)) {
                            loadingFile = ""; } } } }

            else if ("com.mivorio.dev230101.app308797.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.FILENAME");
                if (key != null && key.equals(loadingFile)) {
                    broadcastCancelled(key);
                    loadingFile = ""; } }
            else if ("com.mivorio.dev230101.app308797.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is only flagged. Otherwise an error is broadcast
                // only if this was the load in flight.
                String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev230101.app308797.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, key); }
                else if (key != null && key.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = ""; } }
            else if ("com.mivorio.dev230101.app308797.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors in merge mode are ignored with no flag and no broadcast.
                String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev230101.app308797.extra.MERGE_AND_DELETE", false)) {
                    if (key != null && key.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = ""; } } } } }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * whose map was not current when the reply came. SAVED may fire autoplay and always broadcasts
     * DOWNLOADED; all three outcomes release the key's foreground slot if the key is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app308797.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.PATH");

                    // A cancelled PendingIntent throws CanceledException. It is swallowed, so
                    // playback is skipped and the rest of the handling goes on.
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app308797.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev230101.app308797.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }

                    // Checking pending first means a reply for a key this service never queued
                    // sends DOWNLOADED without touching the slot count.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null; } }

                        broadcastDownloaded(key, path);
                        // When the count reaches zero, the current map is saved if changed and the
                        // foreground notification is removed. A count that would go negative is
                        // clamped back to zero.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();
                            stopForeground(true); } }
                    else {
                        broadcastDownloaded(key, path); } } }
            else if ("com.mivorio.dev230101.app308797.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Only a pending key is handled. No item status changes and nothing is broadcast;
                // the key's slot is just released.
                String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null; } }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrent();
                        stopForeground(true); } } }
            else if ("com.mivorio.dev230101.app308797.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same as CANCELLED: a pending key releases its slot with no status change or
                // broadcast.
                String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null; } }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrent();
                        stopForeground(true); } } } } }

    /**
     * Handles downloader replies. isCurrentKey is true when the download was started while the map
     * now selected was current. A reply for another map is still applied to the current map if
     * that map holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentKey = false;
            // The map key that download echoed back from currentFile when the download was queued.
            String curKey = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.AUDIO_CACHE_FILENAME");
            if (curKey != null && curKey.equals(currentFile)) {
                isCurrentKey = true; }

            if ("com.mivorio.dev230101.app308797.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The key joins pendingDownloads, so a later download call for it returns true
                    // at once; activeDownloads is not changed here.
                    if (isCurrentKey || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.TO_PATH");

                        cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(key);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev230101.app308797.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev230101.app308797.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.mivorio.dev230101.app308797.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent); } } }

            if ("com.mivorio.dev230101.app308797.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A finished download sets the item's flag and DOWNLOADED status, and may fire
                    // the autoplay intent, whose cancellation is ignored.
                    if (isCurrentKey || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.TO_PATH");

                        cacheMap.setItemFlag(key, true);
                        cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.mivorio.dev230101.app308797.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev230101.app308797.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }

                        // Read before the key is removed from pendingDownloads below; after the
                        // removal isPendingDownload would be false and the slot would never be
                        // released.
                        boolean activeDownload = isCurrentKey || isPendingDownload(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null; } }

                        broadcastDownloaded(key, path);

                        if (activeDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrent();
                                stopForeground(true); } } }

                    // When the download belongs to another map, the AudioCacheUpdater is started
                    // in the foreground with all the reply's extras plus the map key, item key and
                    // path. This also runs when the current map held the key and was updated
                    // above. Example: queued under "a", now current "b", so the updater is told to
                    // record the path in map "a".
                    if (!isCurrentKey) {
                        String path = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.TO_PATH");
                        if (curKey != null && curKey.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent tagIntent = new Intent("com.mivorio.dev230101.app308797.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                tagIntent.putExtras(intent.getExtras()); }
                            tagIntent.putExtra("com.mivorio.dev230101.app308797.extra.AUDIO_CACHE_FILENAME", curKey);

                            tagIntent.putExtra("com.mivorio.dev230101.app308797.extra.KEY", key);
                            tagIntent.putExtra("com.mivorio.dev230101.app308797.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, tagIntent); } } } }
            else if ("com.mivorio.dev230101.app308797.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentKey || cacheMap.hasItem(key)) {
                        // Missing byte counts default to 0 and are cast to int for the progress
                        // bar.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev230101.app308797.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev230101.app308797.extra.TOTAL_BYTES", 0);

                        String fileName = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.TO_PATH");
                        if (fileName == null) {
                            fileName = ""; }
                        else {
                            // Keeps only the last path segment, after '/' or else '\\'. Example:
                            // "/data/audio_cache/ep1.mp3" shows "ep1.mp3"; a path with neither
                            // separator is shown whole.
                            int offset = fileName.lastIndexOf('/');
                            if (offset < 0) {
                                offset = fileName.lastIndexOf('\\'); }

                            if (offset >= 0) {
                                fileName = fileName.substring(offset + 1); } }

                        Notification notification = getNotificationBuilder().setContentText(fileName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();

                        // Uses the id passed to startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification); } } }
            else if ("com.mivorio.dev230101.app308797.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentKey || cacheMap.hasItem(key)) {
                        // The status is set for any matching item, but a slot is released only
                        // when the download is current or pending.
                        cacheMap.setItemStatus(key, CacheItem.CacheStatus.CANCELLED);

                        if (isCurrentKey || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null; } }

                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrent();
                                stopForeground(true); } } } } }

            else if ("com.mivorio.dev230101.app308797.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentKey || cacheMap.hasItem(key)) {
                        // The item is marked ERROR. A non-empty message is rebroadcast without a
                        // FILE extra; otherwise the generic broadcastError is sent.
                        cacheMap.setItemStatus(key, CacheItem.CacheStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev230101.app308797.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev230101.app308797.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent); }
                        else {
                            broadcastError(); }

                        // Same slot release as CANCELLED: the last slot saves the current map if
                        // changed and leaves the foreground.
                        if (isCurrentKey || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null; } }

                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrent();
                                stopForeground(true); } } } } } } } }
