/*
 * Looks up the cache map that AudioCacheService holds under the FILENAME extra, turns it into JSON
 * with toJson, and writes it to the private app file of the same name. The outcome goes out
 * through answer as a broadcast action with a result suffix. A map that is not registered is
 * thrown as an IOException, so it ends in ERROR just like a failed write. The static helpers are
 * shared: AudioCacheUpdater writes through write and goes into the foreground through
 * startForeground.
 */
package com.ixlerel.dev6880.app709388;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app file of that name; answers SAVED,
 * ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends CacheIndexService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /** The foreground notification of the services AudioCacheService starts in the foreground. */
    static void startForeground(Service service) {
        // The notification uses the "audio_cache" channel id; the same resource id is used by
        // every service that calls this, so they show one shared notification.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built before the file is opened, because openFileOutput with MODE_PRIVATE
        // truncates the file; a JSONException here leaves the old file intact.
        String json = map.toJson();
        OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE);
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service goes into the foreground at creation, before any intent is handled, so it
        // stays there for every write.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "CANCELLED";
        try {
            if (map == null) {
                throw new IOException("No cache " + fileName);
            }
            // When cancelled is set, nothing is written and result stays CANCELLED.
            if (!cancelled) {
                write(this, fileName, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        answer("com.ixlerel.dev6880.app709388.AudioCacheSaver.broadcast." + result, intent);
    }
}
