package com.ixlerel.dev6880.app709388;

import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: url -> CacheItem, holding at most its capacity of items (the least
 * recently used one goes first, with its file). Cached files live in one directory under the
 * app's temporary folder (java.io.tmpdir, which Android points at the app's cache directory), so
 * the map names it without a Context.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String filePath, boolean success);
    }

    /**
     * Capacity 0: every item put in is dropped again at once, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheConnection.StatusCallback statusListener;
    DeleteListener deleteListener;

    private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: get and put move a key to the end, so the eldest entry is the least
        // recently used one. containsKey (hasItem) does not change the order.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Evicts only past capacity: with capacity 3, the fourth new key drops the least
                // recently used item.
                if (size() <= capacity) {
                    return false;
                }
                // The entry is dropped either way; its file is deleted, and the listener told the
                // outcome, only when the item names a file that exists.
                String filePath = pathOf(eldest.getValue().fileName);
                if (filePath.length() > 0 && new File(filePath).exists()) {
                    boolean success = new File(filePath).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), filePath, success);
                    }
                }
                return true;
            }
        };
    }

    public String getDirectory() {
        return directory;
    }

    private String pathOf(String fileName) {
        // An empty name gives "" rather than the directory itself, so no caller deletes or plays
        // the directory.
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The key's item, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).pinned;
    }

    /**
     * The path of the key's file; a key the map does not hold that is a plain file name (a
     * CacheItem.fileName) gives that file in the directory; otherwise "".
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // A url key (it holds a '/') that the map does not hold gives ""; "abc.mp3" gives the file
        // abc.mp3 in the directory.
        return pathOf(item != null ? item.fileName : key != null && key.indexOf('/') < 0 ? key : "");
    }

    /** A file name made from the url: its cache key and its extension. */
    public String generateFilePath(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return pathOf(getCacheKey(url) + (extension.length() > 0 ? "." + extension : ""));
    }

    /** The hex MD5 of the url. */
    public String getCacheKey(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            // Signum 1 keeps the 16 digest bytes positive; %032x puts back the leading zeros
            // BigInteger drops.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every setter creates the item on demand, and that put may evict the least recently used item
     * and its file.
     */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Runs inside the synchronized setters, so the listener is called with this map locked.
     */
    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.setState(key, item.state);
        }
    }

    public synchronized void setState(String key, CacheItem.State state) {
        setProgressAndState(key, edit(key).progress, state);
    }

    public synchronized void setProgress(String key, int progress) {
        setProgressAndState(key, progress, edit(key).state);
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.State state) {
        CacheItem item = edit(key);
        // The listener hears only real changes.
        if (item.progress != progress || item.state != state) {
            item.progress = progress;
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = edit(key);
        if (item.pinned != downloaded) {
            item.pinned = downloaded;
            changed(key, item);
        }
    }

    /** Keeps the file name of the path, a path in the directory. */
    public synchronized void setFilePath(String key, String filePath) {
        CacheItem item = edit(key);
        // A null path clears the file name to "".
        String fileName = filePath != null ? new File(filePath).getName() : "";
        if (!fileName.equals(item.fileName)) {
            item.fileName = fileName;
            changed(key, item);
        }
    }

    /** Adds the items of other, which replace those of the same keys. */
    public void merge(AudioCacheMap other) {
        // The copy is taken under other's lock and added under this one; the two locks are never
        // held together.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // Adding the items may evict older ones past capacity, deleting their files.
            items.putAll(copy);
        }
    }

    /** The index as {"items":[{"key","fileName","pinned","state","progress"}, ...]}, eldest first. */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                    .put("pinned", item.pinned).put("state", item.state.name()).put("progress", item.progress));
        }
        return new JSONObject().put("items", array).toString();
    }

    /** Reads what toJson wrote. A download that was running when it was saved is queued again. */
    public static AudioCacheMap fromJson(String json) throws JSONException {
        // Built with the default size and no delete listener. A saved index with more items than
        // that keeps only the last ones and deletes the files of those dropped.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.edit(object.getString("key"));
            item.fileName = object.getString("fileName");
            item.pinned = object.getBoolean("pinned");
            item.state = CacheItem.State.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
            // No download survives a restart, so one saved while running is queued to start again.
            if (item.state == CacheItem.State.DOWNLOADING) {
                item.state = CacheItem.State.QUEUED;
            }
        }
        return map;
    }
}
