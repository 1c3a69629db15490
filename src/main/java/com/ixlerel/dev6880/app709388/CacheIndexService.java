package com.ixlerel.dev6880.app709388;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that read and write the cache index for AudioCacheService. Each answers a
 * request with a broadcast carrying the request's extras; CANCELLED when the service was stopped
 * before the work was done.
 */
abstract class CacheIndexService extends IntentService {

    volatile boolean cancelled;

    CacheIndexService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so work still running in onHandleIntent can see the stop and
        // answer CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    void answer(String action, Intent request) {
        Intent done = new Intent(action);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so a receiver can match the answer to its request.
        done.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
