package com.mivorio.dev230101.app308797;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache items keyed by track URL. The methods are synchronized, since the services' worker threads
 * and CacheSyncTask use a map while the main thread changes it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Directory that downloads go to. AudioCacheService.onCreate sets it.
     */
    private static volatile String defaultDirectory = "";

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.items = new HashMap<>(capacity);
        this.deleteListener = deleteListener;
    }

    static void setDefaultDirectory(String directory) {
        defaultDirectory = directory;
    }

    /**
     * The item for key, created when absent. Null for an empty key.
     */
    private CacheItem obtainItem(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Adds copies of the items of other, replacing this map's items under the same keys.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems = other.copyItems();
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem source = entry.getValue();
            CacheItem item = new CacheItem();
            item.cached = source.cached;
            item.status = source.status;
            item.filePath = source.filePath;
            item.size = source.size;
            copy.put(entry.getKey(), item);
        }
        return copy;
    }

    public synchronized void setItemSize(String key, int size) {
        CacheItem item = obtainItem(key);
        if (item != null) {
            item.size = size;
        }
    }

    public void updateItem(String key, int size, CacheItem.CacheStatus status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    /**
     * Sets the status and tells the status listener.
     */
    public synchronized void setItemStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtainItem(key);
        if (item != null) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setItemFlag(String key, boolean cached) {
        CacheItem item = obtainItem(key);
        if (item != null) {
            item.cached = cached;
        }
    }

    public synchronized void setItemPath(String key, String path) {
        CacheItem item = obtainItem(key);
        if (item != null) {
            item.filePath = path;
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasItemCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * The item's file path, or "" when there is none.
     */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    /**
     * The name part of the item's file path, or "" when there is none.
     */
    public String getItemFileName(String key) {
        return new File(getItemPath(key)).getName();
    }

    public String getDirectory() {
        return defaultDirectory;
    }

    /**
     * The item for key, or CacheItem.empty() when absent.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * A path in getDirectory() named after the last segment of the URL key. The hash of the whole
     * key goes in front, so two URLs ending in the same name get different files.
     */
    public String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = String.format("%08x_%s", key.hashCode(), name.replaceAll("[^A-Za-z0-9._-]", "_"));
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Writes every item to the app's private file fileName.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeUTF(item.filePath != null ? item.filePath : "");
                out.writeInt(item.size);
            }
        }
    }

    /**
     * Reads a map written by save. Throws FileNotFoundException when the file is missing.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.cached = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.filePath = in.readUTF();
                item.size = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }
}
