package com.ixlerel.dev6880.app709388;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map of the app file FILENAME and registers it with AudioCacheService under that
 * name; answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the extras it was given
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends CacheIndexService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /** Throws FileNotFoundException when there is no such file. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // A missing file throws FileNotFoundException here, which onHandleIntent answers as
        // FILE_NOT_FOUND.
        InputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            // The file holds UTF-8 JSON, as AudioCacheSaver.write writes it.
            return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FILENAME");
        String result = "CANCELLED";
        try {
            AudioCacheMap map = read(this, fileName);
            // A cancel that arrives during the read leaves the map unregistered and answers
            // CANCELLED.
            if (!cancelled) {
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        answer("com.ixlerel.dev6880.app709388.AudioCacheLoader.broadcast." + result, intent);
    }
}
