package com.ixlerel.dev6880.app709388;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, its file PATH) in the cache file
 * AUDIO_CACHE_FILENAME that is not the current one, through its registered map or else the file,
 * and saves that file. Answers SAVED, ERROR or CANCELLED with the extras it was given (AUTOPLAY
 * and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends CacheIndexService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.KEY");
        String result = "CANCELLED";
        try {
            // The registered map first, so its unsaved changes are kept and it is updated in place
            // too.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // No file yet: start from an empty map of the default size.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (!cancelled) {
                // Each of these three changes tells the map's status listener, if it has one.
                map.setFilePath(key, intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.PATH"));
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.State.DOWNLOADED);
                // Saved to the file even when the map is a registered one.
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        answer("com.ixlerel.dev6880.app709388.AudioCacheUpdater.broadcast." + result, intent);
    }
}
