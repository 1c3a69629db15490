/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the request extras, downloadFile resolves the
 * destination and hands the transfer to DownloadUtils with a DownloadProgressListener, and the
 * outcome goes out as a DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED broadcast carrying
 * the request's extras. Cancel requests are handled on the main thread in onStartCommand, which
 * sets volatile flags on the service and on the current listener. The listener hands its flag back
 * to DownloadUtils from onProgress. The fromUri and timestamp fields record the current request so
 * a cancel can be matched against it.
 */
package com.ixlerel.dev6880.app709388;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Turns DownloadUtils progress callbacks for one download into PROGRESS broadcasts, and
     * returns the cancel flag from onProgress.
     */
    final class DownloadProgressListener implements DownloadUtils.ProgressListener {

        /**
         * Set from onDestroy and onStartCommand, outside the download thread, so volatile.
         */
        volatile boolean cancelled;

        /**
         * Copy of the request intent made when the listener is created; its extras go into every
         * progress broadcast.
         */
        private Intent sourceIntent;
        private String fromUri;

        /**
         * Stays 0 until setTotalBytes is called, so the interval falls back to the 2MB floor and
         * broadcasts report a total of 0.
         */
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            super();
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getProgressInterval() {
            // For a 100MB total, 5% is 5MB, which beats the 2MB floor; for 10MB, 5% is 0.5MB, so
            // 2MB is used. The int cast drops fractional bytes.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2); // 5% of the total, but at least 2MB
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts are sent.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; onDestroy and onStartCommand set its cancelled flag from the
     * main thread.
     */
    DownloadProgressListener progressListener;

    /**
     * Set by a matching cancel or by onDestroy and not reset afterward; onHandleIntent reads it
     * after downloadFile returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main thread
     * to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the destination file, or null when the URI or path is null or the download threw an
     * IOException (after an ERROR broadcast). A directory path gets a filename guessed from the
     * URI, and an IllegalArgumentException escapes if none can be found.
     */
    private File downloadFile(String fromUri, String toPath, String acceptContentType, Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent sourceIntent) {
        File toFile = null;
        if (fromUri != null && toPath != null) {
            File destFile = new File(toPath);
            if (destFile.isDirectory()) {
                // Determine the filename for the download
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                destFile = new File(destFile, filename);
            }
            // With overwrite false and an existing file, no download and no DOWNLOADING broadcast
            // happen.
            if (overwrite || !destFile.exists()) {
                // Lock wifi for the download
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // If acquiring is unsupported, the download still goes ahead without
                            // the lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    // Set the destination file
                    toFile = destFile;

                    // Broadcast download started event
                    broadcastStarted(fromUri, toFile.getAbsolutePath(), sourceIntent);

                    // Stored in the field so a cancel arriving on the main thread can reach the
                    // listener of the running download.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));

                    // Begin the download
                    DownloadUtils.download(fromUri, toFile, acceptContentType, unacceptableMimeTypes, progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Null keeps onHandleIntent from sending DOWNLOADED after this ERROR
                    // broadcast.
                    toFile = null;
                    broadcastError(fromUri, e.getMessage(), sourceIntent);
                } finally {
                    // isHeld covers the case where acquire threw and there is nothing to release.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                // The existing file is reported as a success by onHandleIntent.
                toFile = destFile;
            }
        }
        return toFile;
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6880.app709388.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // Copying the caller's extras lets receivers match each broadcast to the request that
            // started it. A cancel-all intent may carry none.
            intent.putExtras(sourceIntent);
        }
        // Set after the copied extras, so it overrides any FROM_URI the caller sent; for a cancel
        // it holds the service's current URI, not the one in the cancel request.
        intent.putExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6880.app709388.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI", fromUri);
        // The message can be null when the IOException carries none.
        intent.putExtra("com.ixlerel.dev6880.app709388.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6880.app709388.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev6880.app709388.extra.PROGRESS_BYTES", progressBytes);
        // TOTAL_BYTES is 0 if setTotalBytes was never called, so receivers computing a percentage
        // need to check it.
        intent.putExtra("com.ixlerel.dev6880.app709388.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStarted(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        // Sent once before the transfer starts, with the resolved absolute destination rather than
        // the requested path.
        intent.setAction("com.ixlerel.dev6880.app709388.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev6880.app709388.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSuccess(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        // TO_PATH may name a file that was already present and left untouched because overwrite
        // was false.
        intent.setAction("com.ixlerel.dev6880.app709388.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev6880.app709388.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onHandleIntent only after onCreate, so the manager is ready before
        // any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download as cancelled, so onHandleIntent reports CANCELLED once
        // downloadFile returns.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach this queue because onStartCommand passes them on; they carry no
        // download, so they end here.
        if ("com.ixlerel.dev6880.app709388.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        fromUri = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI");
        // A timestamp of 0 means none was given, which makes onStartCommand treat any cancel as
        // matching.
        timestamp = intent.getLongExtra("com.ixlerel.dev6880.app709388.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.TO_PATH");
        String acceptContentType = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev6880.app709388.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is missing.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev6880.app709388.extra.OVERWRITE", true);
        if (fromUri != null && toPath != null) {
            File downloadedFile = this.downloadFile(fromUri, toPath, acceptContentType, unacceptableMimeTypes, overwrite, intent);
            // Checked first, so a cancel reports CANCELLED even when downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(this.fromUri, intent);
            } else if (downloadedFile != null) {
                broadcastSuccess(this.fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            // A missing FROM_URI or TO_PATH gives an ERROR broadcast whose FROM_URI may be null.
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.ixlerel.dev6880.app709388.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.ixlerel.dev6880.app709388.extra.TIMESTAMP", 0);
                    // If either timestamp is 0 the cancel matches. Otherwise a cancel stamped 1500
                    // matches a download stamped 1200 or 1500 but not one stamped 1800, so a stale
                    // cancel cannot stop a newer request for the same URI.
                    boolean isLatestDownload = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // && binds tighter than ||: a null FROM_URI cancels whatever is running, an
                    // empty one never matches, and otherwise the URI must equal the current one
                    // and pass the timestamp check.
                    if (fromUri == null ||
                            fromUri.length() > 0 && fromUri.equals(this.fromUri) && isLatestDownload) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(this.fromUri, intent);
                        // stopSelf() is called without a start id, so it asks to stop the whole
                        // service rather than just this request.
                        stopSelf();
                    }
                }
            }
        }

        // Cancel intents still go to super, so each start is stopped in turn; onHandleIntent skips
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

}
