/*
 * Runs an Android service that keeps an in-memory map of cached audio downloads for the currently
 * selected cache file, and hands the actual work to the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Requests arrive as start intents in
 * onStartCommand or as direct calls through the binder. The results come back as local broadcasts
 * to four inner receivers, which update the map, the set of pending downloads, the count of active
 * downloads and the names of the files being saved or loaded. Each state change in the map sets
 * lastChangeTime and is sent on as an AudioCache broadcast; comparing that time with lastSaveTime
 * decides whether a save is started when downloads finish or when the service is destroyed. A
 * static registry maps cache file names to maps so that a map outlives a switch to another file.
 * Foreground mode is held while the counter of downloads started here is above zero.
 */
package com.ixlerel.dev6880.app709388;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages audio cache and foreground download notifications.
 */

public class AudioCacheService extends Service implements CacheConnection
{
    /**
     * Static, so it outlives individual service instances; keys are cache file names and values
     * are their maps. It is created lazily by registerCache and stays null until the first
     * registration, which getCache treats as an empty registry.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose map is held in cacheMap; empty until setCurrentFile is called.
     * The download receivers compare it with the AUDIO_CACHE_FILENAME extra to decide whether a
     * broadcast concerns the current map.
     */
    private String currentFileName = "";
    /**
     * File name to load once the save in progress ends; the saver receiver loads it on SAVED,
     * CANCELLED or ERROR, and loadFile clears it when that file is requested.
     */
    private String pendingFileName = "";
    /**
     * File whose save is in progress, or "" when there is none. It is set by startSave and cleared
     * by the saver receiver, and it both blocks a second save of the same name and filters out
     * saver broadcasts for other names.
     */
    private String savingFileName;
    /**
     * File whose load is in progress, or "" when there is none; loadFile refuses to start a second
     * load of the same name until a loader broadcast clears it.
     */
    private String loadingFileName;
    /**
     * Millisecond wall-clock times. lastChangeTime moves on every state change and after loads,
     * and lastSaveTime takes saveStartTime when a save succeeds. For example, if a save starts at
     * 1000, an item changes at 1500 and the save ends at 2000, then lastSaveTime is 1000, which is
     * less than 1500, so the cache still counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * URLs of downloads that were started here or reported as downloading. It is null rather than
     * empty when no download is pending, and the receivers reset it to null after removing its
     * last entry, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Attached to each map this service makes current. It turns a deletion reported by the map
     * into a DELETED broadcast, or into an ERROR broadcast that carries the localized
     * unable-to-delete message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Built when the instance is constructed, before onCreate runs. onCreate replaces it only if
     * it is null or the EMPTY sentinel, and it is onCreate that attaches the status listener.
     */
    private AudioCacheMap cacheMap =
            new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * The single size value passed to every AudioCacheMap created in this class; its meaning is
     * defined by AudioCacheMap.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Counts a new active download and starts the service
     * in foreground mode with the download notification.
     */
    private void startForegroundNotification(Notification notification) {
        // Called once per download handed to FileDownloader. The receivers decrement the counter
        // and stop foreground mode when it reaches zero, so increments and decrements must stay
        // paired.
        ++activeDownloads;

        // Uses the same notification id as the progress updates, so each progress notification
        // replaces this one instead of adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    public static void registerCache(final String key,
            final AudioCacheMap map) {
        // Null or empty keys are ignored. A null map removes the entry; otherwise the map replaces
        // any map already registered under the same name.
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();

            if (cacheRegistry != null) {
                if (map != null)
                    cacheRegistry.put(key, map);
                else
                    cacheRegistry.remove(key);
            }
        }
    }

    public static AudioCacheMap getCache(final String key) {
        // Returns null for a null or empty key, before the first registration, or when nothing is
        // registered under the key.
        return key != null && key.length() > 0 && cacheRegistry != null ?
                cacheRegistry.get(key) :
            null;
    }

    private static void markNotFound(final Context context,
            final String fileName) {
        // Records a boolean under "notfound_" plus the file name in private preferences named
        // after this class; requestMerge reads the same key to skip that file. Empty names are
        // ignored, and apply writes in the background.
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(
                            "notfound_" + fileName,
                            true);

                    editor.apply();
                }
            }
        }
    }

    // Called from AudioCacheService only:
    private void startSave(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            // Only one saving name is tracked, so starting a save of another file replaces
            // savingFileName, and the saver receiver then ignores the result for the earlier file.
            if (!fileName.equals(savingFileName)) { // not if already saving
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // The map is registered under the file name before the saver is started, so the
                // map is in the registry while the save runs.
                registerCache(fileName, cacheMap);

                intent.putExtra(
                        "com.ixlerel.dev6880.app709388.extra.FILENAME", fileName);

                savingFileName = fileName;
                // Taken before the saver starts; on SAVED it becomes lastSaveTime, so changes made
                // while the save ran still count as unsaved.
                saveStartTime = System.currentTimeMillis();

                // ContextCompat calls startForegroundService on Android O and later and
                // startService on older versions.
                ContextCompat.
                        startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes fileName the current cache. If no map is registered, the in-memory map (a new empty map
     * unless merge is set) is registered and an asynchronous load is started; the loader's LOADED
     * broadcast then calls back here with merge set. If a map exists, the current in-memory entries are merged into it when merge is true
     * and it is a different object.
     */
    private void switchToFile(final String fileName, final boolean merge) {
        AudioCacheMap existingCacheMap = getCache(fileName);

        if (existingCacheMap == null) {
            // With merge set and a map already present, the entries gathered so far are kept and
            // registered under the new name; otherwise a fresh empty map is used.
            if (!merge || cacheMap == null) cacheMap = new AudioCacheMap(
                    getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCache(fileName, cacheMap);

            // The load runs in another service; its LOADED broadcast for this name reaches the
            // loader receiver only while the name is still current.
            loadFile(fileName);
        } else {
            // The listeners are reattached because a registered map may have had them cleared in
            // onDestroy, so its changes and deletions are again reported by this service.
            existingCacheMap.deleteListener = deleteListener;
            existingCacheMap.statusListener = cacheStatusListener;

            if (merge && this.cacheMap != null &&
                    existingCacheMap != this.cacheMap)
                existingCacheMap.merge(this.cacheMap);

            cacheMap = existingCacheMap;
        }

        // Set only after cacheMap has been replaced, so the download receivers match broadcasts
        // against the file name of the map that is actually held.
        currentFileName = fileName;
    }

    private boolean mergeAndDelete(final String fileName) {
        // Handles a LOADED broadcast for another cache file that was loaded for merging. For
        // example, with current file "a" and request "b", the map registered for "b" takes in the
        // entries of the current map and becomes cacheMap under the name "a". Then the saved "b"
        // file is deleted, "notfound_b" is set, and "b" is unregistered. It returns true only if
        // fileName is not the current file and a map is registered for it.
        if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(currentFileName)) {
            AudioCacheMap existingCacheMap = getCache(fileName);

            if (existingCacheMap != null) {
                if (existingCacheMap != null) {
                    existingCacheMap.deleteListener = deleteListener;
                    existingCacheMap.statusListener = cacheStatusListener;

                    if (existingCacheMap != cacheMap && cacheMap != null)
                        existingCacheMap.merge(cacheMap);

                    cacheMap = existingCacheMap;

                    // Keep registry updated to current state
                    registerCache(currentFileName, cacheMap);
                }

                // Delete the saved cache file
                File cacheFile = AudioCacheService.this.
                        getFileStreamPath(fileName);

                // The deletion runs asynchronously and its result is ignored. The not-found flag
                // below is set whether the file existed or not.
                if (cacheFile.exists()) {
                    FileDeleteTask fileRemover = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(
                                        final boolean success) {
                                    // Ignore
                                }
                            });

                    fileRemover.execute(cacheFile.getAbsolutePath());
                }

                // Mark the merged file so it is not merged again
                markNotFound(this, fileName);

                // Unregister cache map (in case it's still in memory):
                if (fileName != null && fileName.length() > 0) {
                    if (cacheRegistry != null)
                        cacheRegistry.remove(fileName);
                }

                return true;
            }
        }

        return false;
    }

    private void saveIfChanged() {
        // Saves under currentFileName; when that name is empty, startSave does nothing.
        if (hasUnsavedChanges()) {
            // Execute saving:
            startSave(currentFileName, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(
            final String fromUri,
            final String toPath) {
        // Tells listeners that a download request was answered from the cache, with the URL and
        // the path of the existing file.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6880.app709388.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev6880.app709388.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        // Both times start at zero, so a new instance reports no unsaved changes until the first
        // state change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns current cache directory.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Returns notification builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and shared, so text and progress set for one notification
        // stay on the builder until they are set again. Its channel id matches the channel created
        // in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private static String getFileName(final String path) {
        // Returns the part after the last '/', or after the last '\' if there is no '/', or else
        // the whole path. For example, "/data/cache/song.mp3" gives "song.mp3", and null gives "".
        if (path == null)
            return "";

        int index = path.lastIndexOf('/');

        if (index < 0)
            index = path.lastIndexOf('\\');

        if (index >= 0)
            return path.substring(index + 1);

        return path;
    }

    /**
     * Asynchronously saves the current cache map as the specified filename.
     * If save operation is already in progress for same filename, does nothing.
     */
    private void saveCache(final String filename) {
        // Saves whatever map is in cacheMap under the given name, so callers that switch files
        // must call this before cacheMap is replaced.
        startSave(filename, cacheMap);
    }

    private void trackPendingDownload(final String url) {
        // Created lazily; an ArraySet keeps each URL once, so repeated DOWNLOADING broadcasts for
        // one URL do not add duplicates.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();

        pendingDownloads.add(url); // add pending download ID.
    }

    /**
     * Request to begin loading specfied cache file.
     * Doesn't execute if already loading specified file.
     * Clears pending load request for the same file.
     */
    /*package*/ final void loadFile(final String filename) {
        // The guard compares only with loadingFileName, which is cleared when a load ends, so the
        // same file can be loaded again later.
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);

            loadIntent.putExtra(
                    "com.ixlerel.dev6880.app709388.extra.FILENAME",
                    filename);

            loadingFileName = filename;

            // Started with plain startService, unlike the saver and the updater.
            startService(loadIntent);

            if (filename.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    public final void setProgress(final String key, final int progress) {
        // These setters do nothing once cacheMap is null, which happens after onDestroy; otherwise
        // they forward to the map, whose status listener then broadcasts the change.
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setProgressAndState(
            final String key,
            final int progress,
            final CacheItem.State state) {
        if (cacheMap != null)
            cacheMap.setProgressAndState(key, progress, state);
    }

    public final void setState(
            final String key,
            final CacheItem.State state) {
        if (cacheMap != null)
            cacheMap.setState(key, state);
    }

    /*package*/ final void broadcastDownloaded(
            final String fromUri,
            final String toPath) {
        // Sent when a download has finished, either directly by the downloader receiver or, for
        // non-current caches, after AudioCacheUpdater reports SAVED.
        Intent i = new Intent();
        i.setAction("com.ixlerel.dev6880.app709388.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI", fromUri);
        i.putExtra("com.ixlerel.dev6880.app709388.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Optional second listener; when it is not null, it receives each state change after the
     * STATUS_CHANGE broadcast.
     */
    private CacheConnection.StatusCallback statusListener;
    /**
     * Installed as the statusListener of the current map. Every state change marks the cache dirty
     * through lastChangeTime and broadcasts STATUS_CHANGE with the state name and the key.
     */
    private CacheConnection.StatusCallback cacheStatusListener =
            new CacheConnection.StatusCallback () {
        @Override
        public final void setState(
                final String key,
                final CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev6880.app709388.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(
                    "com.ixlerel.dev6880.app709388.extra.STATUS",
                    state.name());
            intent.putExtra(
                    "com.ixlerel.dev6880.app709388.extra.FILE",
                    key);

            broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.setState(key, state);
        }
    };

    public final void setDownloaded(
            final String key,
            final boolean value) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, value);
    }

    public final boolean download(final String url) {
        // Shorthand for a download that does not overwrite and does not autoplay.
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when it is already cached with its file
     * present, or when a new download has been started. It returns false when there is no map, the
     * URL is null or empty, or caching is disabled.
     */
    public final boolean startDownload(
            final String url,
            boolean overwrite,
            final boolean autoplay,
            final PendingIntent autoplayIntent) {
        if (isDownloading(url))
            return true;

        // The content text is cleared so that the foreground notification does not show the name
        // of a previous file.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap != null && url != null && url.length() > 0) {
            // The downloaded flag alone is not enough: the file must also exist on disk, or the
            // URL is downloaded again to a newly generated path.
            if (!overwrite && cacheMap.isDownloaded(url)) {
                // Already in cache
                String filePath = cacheMap.getFilePath(url);
                File file = new File(filePath);

                if (file.exists()) {
                    // The url has already downloaded (previously or concurrently)
                    cacheMap.setState(url, CacheItem.State.READY);
                    broadcastAlreadyInCache(url, filePath);

                    return true;
                }
            }

            if (CacheSettings.isEnabled()) {
                // The QUEUED state is set before the downloader is started, so listeners see it
                // through the STATUS_CHANGE broadcast and cancelDownload accepts it.
                cacheMap.setState(url, CacheItem.State.QUEUED);

                File dir = new File(cacheMap.getDirectory());
                // Creates the cache directory if it is missing, before a path inside it is
                // generated.
                dir.mkdirs();
                final String filePath = cacheMap.generateFilePath(url);

                // The path is stored in the map first, and the TO_PATH extra below reads it back
                // from the map.
                cacheMap.setFilePath(url, filePath);

                // Create intent whether autoplay or not:
                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra(
                        "com.ixlerel.dev6880.app709388.extra.FROM_URI",
                        url);

                downloadIntent.putExtra(
                        "com.ixlerel.dev6880.app709388.extra.TO_PATH",
                        cacheMap.getFilePath(url));

                downloadIntent.putExtra(
                        "com.ixlerel.dev6880.app709388.extra.ACCEPT_HEADER",
                        "audio/*");

                downloadIntent.putExtra(
                        "com.ixlerel.dev6880.app709388.extra.AUTOPLAY",
                        autoplay);

                // Records which cache was current when the download started; the downloader
                // receiver compares it with currentFileName when results arrive, to decide between
                // updating this map and handing off to AudioCacheUpdater.
                downloadIntent.putExtra(
                        "com.ixlerel.dev6880.app709388.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);

                downloadIntent.putExtra(
                        "com.ixlerel.dev6880.app709388.extra.TIMESTAMP",
                        System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra(
                            "com.ixlerel.dev6880.app709388.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }

                // Don't overwrite an already downloaded file
                downloadIntent.putExtra(
                        "com.ixlerel.dev6880.app709388.extra.OVERWRITE", false);

                ArrayList<String> badContentTypes = new ArrayList<String>();
                badContentTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.ixlerel.dev6880.app709388.extra.UNACCEPTABLE_MIME_TYPES",
                        badContentTypes);

                // The counter and the foreground notification are set up before the downloader is
                // started, so they are in place before any broadcast for this download can be
                // handled.
                startForegroundNotification(notification);
                startService(downloadIntent);

                // Tracking the URL makes a repeated request for it return true at the top of this
                // method instead of starting a second download.
                trackPendingDownload(url);

                return true;
            }
        }

        return false;
    }

    public final void cancelDownload(final String url) {
        // Sends a cancel request only for items in the QUEUED or DOWNLOADING state. The outcome
        // arrives later as a CANCELLED broadcast, which sets the state and settles the counter.
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.State state = cacheMap.getState(url);

            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.ixlerel.dev6880.app709388.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);

                intent.putExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI", url);
                intent.putExtra("com.ixlerel.dev6880.app709388.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev6880.app709388.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Deletes the cached file of the specified url.
     * Returns false if the url is not cached or caching is disabled.
     */
    public final boolean deleteCached(final String url) {
        // Returns true whenever these checks pass, even if the stored path is empty and nothing
        // changes. Whether the deletion succeeded is reported later by a DELETED or ERROR
        // broadcast.
        if (cacheMap != null && url != null && url.length() > 0 &&
                CacheSettings.isEnabled() && cacheMap.isDownloaded(url)) {
            final String filePath = cacheMap.getFilePath(url);

            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);

                if (file.exists()) {
                    FileDeleteTask fileRemover = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(
                                        final boolean success) {
                                    if (success) {
                                        cacheMap.setDownloaded(url, false);
                                        cacheMap.setState(url, CacheItem.State.READY);

                                        broadcastDeleted(url, filePath);
                                    } else {
                                        broadcastErrorMessage(url,
                                                getString(R.string.unable_to_delete_file,
                                                        filePath));
                                    }
                                }
                            });

                    fileRemover.execute(filePath);
                } else {
                    // If the file is already gone, the item is reset at once and no broadcast is
                    // sent.
                    cacheMap.setDownloaded(url, false);
                    cacheMap.setState(url, CacheItem.State.READY);
                }
            }

            return true;
        }

        return false;
    }

    final boolean isDownloading(final String url) {
        // True only for URLs in pendingDownloads; the null checks cover both an empty set and a
        // null URL.
        return pendingDownloads != null && url != null &&
                pendingDownloads.contains(url);
    }

    public final CacheItem getCacheItem(final String url) {
        // With no map, it returns CacheItem.empty() instead of null.
        return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
    }

    /**
     * Returns true if the current cache has an item for the specified url.
     */
    public final boolean isCached(final String url) {
        return cacheMap != null ? cacheMap.hasItem(url) : false;
    }

    /**
     * Returns true if file is locally present in the cache.
     */
    public final boolean hasFile(final String url) {
        return cacheMap != null ? cacheMap.isDownloaded(url) : false;
    }

    public final String getFilePath(final String url) {
        return cacheMap != null ? cacheMap.getFilePath(url) : "";
    }

    public final String getCacheKey(final String url) {
        return cacheMap != null ? cacheMap.getCacheKey(url) : "";
    }

	public final void setCurrentFile(final String fileName) {
		// fileName must not be null, because its length is read first. For example, with current
		// "a" and request "b", the current map is registered under "a", a save of "a" is started,
		// and then a fresh map for "b" is made current and loaded. A request for the current name
		// does nothing.
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFileName))
					return;
				else if (currentFileName != null &&
						currentFileName.length() > 0) {
					registerCache(currentFileName, cacheMap);

					// The save is started before switchToFile, because saveCache saves whatever
					// map cacheMap holds and switchToFile replaces it.
					saveCache(currentFileName);

					switchToFile(fileName, false);
				} else {
					// Just try to load first/new cache file
					switchToFile(fileName, true);
				}
			} else {
				// After onDestroy the map is null, so the switch starts from a fresh map.
				switchToFile(fileName, false);
			}
		}
	}

	public final void requestMerge(final String fileName) {
		// Asks the loader to read another cache file with MERGE_AND_DELETE set, and the loader
		// receiver passes the result to mergeAndDelete. Files already flagged as not found, and
		// the current file, are skipped.
		if (fileName.length() > 0) {
		    boolean skip = false;

            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

                if (prefs != null) {
                    skip = prefs.getBoolean(
                            "notfound_" + fileName,
                            false);
                }
            }

			if (!skip && !fileName.equals(currentFileName)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);

				loadIntent.putExtra(
						"com.ixlerel.dev6880.app709388.extra.FILENAME",
						fileName);

				loadIntent.putExtra(
						"com.ixlerel.dev6880.app709388.extra.MERGE_AND_DELETE",
						true);

				startService(loadIntent);
			}
		}
	}

	/*package*/ final void broadcastDeleted(
			final String url,
			final String filePath) {
		Intent i = new Intent();
		i.setAction("com.ixlerel.dev6880.app709388.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI", url);
		i.putExtra("com.ixlerel.dev6880.app709388.extra.TO_PATH", filePath);

		broadcastManager.sendBroadcast(i);
	}

	/*package*/ final void broadcastError() {
		// Sends an ERROR with an empty FILE extra and no message, for failures not tied to one
		// item.
		Intent i = new Intent();
		i.setAction("com.ixlerel.dev6880.app709388.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixlerel.dev6880.app709388.extra.FILE", "");

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Broadcasts an error with a message for the specified file.
	 */
	/*package*/ final void broadcastErrorMessage(
			final String fileName,
			final String errorMessage) {
		Intent i = new Intent();
		i.setAction("com.ixlerel.dev6880.app709388.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlerel.dev6880.app709388.extra.ERROR_MESSAGE", errorMessage);
		i.putExtra("com.ixlerel.dev6880.app709388.extra.FILE", fileName);

		broadcastManager.sendBroadcast(i);
	}

	/*package*/ final void broadcastLoaded(
			final String fileName) {
		Intent i = new Intent();
		i.setAction("com.ixlerel.dev6880.app709388.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixlerel.dev6880.app709388.extra.FILENAME", fileName);

		broadcastManager.sendBroadcast(i);
	}

	/*package*/ final void broadcastCancelled(final String fileName) {
		Intent i = new Intent();
		i.setAction("com.ixlerel.dev6880.app709388.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixlerel.dev6880.app709388.extra.FILENAME", fileName);

		broadcastManager.sendBroadcast(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder that wraps this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

    /**
     * Set in onCreate; every broadcast sent or received here stays within the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Incremented once for each download started in startDownload and decremented by the
     * receivers. It is held at zero, and reaching zero triggers a save of unsaved changes and
     * stopForeground.
     */
    private int activeDownloads;

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must be set before the receivers are registered and before any
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(
                        Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. This channel's id matches the
        // builder's, and it is low importance, hidden on the lock screen, with no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(
                    R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map only when it is null or the EMPTY sentinel, so a map set up before
        // onCreate is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		    cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

		cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev6880.app709388.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev6880.app709388.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev6880.app709388.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev6880.app709388.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev6880.app709388.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev6880.app709388.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev6880.app709388.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev6880.app709388.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // Cleared when the receiver is registered, so a new instance never treats a save
                // as already running.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev6880.app709388.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev6880.app709388.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev6880.app709388.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev6880.app709388.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // Cleared in the same way, so loadFile is not blocked by a load from an earlier
                // instance.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev6880.app709388.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev6880.app709388.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev6880.app709388.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        // Dispatches on the intent action; the intent and its action must not be null. Every
        // branch returns START_NOT_STICKY, so the system does not restart the service with a null
        // intent after killing it.
        final String action = intent.getAction();

        if (action.equals("com.ixlerel.dev6880.app709388.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.ixlerel.dev6880.app709388.AudioCache.action.SAVE_CACHE")) {
            final String fileName =
                    intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFileName when that is set.
            final String filenameToSave =
                    (fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0 ?
                            currentFileName : fileName;

            // With ONLY_IF_CHANGED set, the save runs only if a state change happened after the
            // last save began.
            if (!intent.getBooleanExtra("com.ixlerel.dev6880.app709388.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges())
                saveCache(filenameToSave);
        } else if (action.equals("com.ixlerel.dev6880.app709388.AudioCache.action.LOAD_CACHE")) {
            final String fileName =
                    intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FILENAME");
            final String filenameToLoad =
                    (fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0 ?
                            currentFileName : fileName;

            loadFile(filenameToLoad);
        } else if (action.equals("com.ixlerel.dev6880.app709388.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.ixlerel.dev6880.app709388.AudioCache.action.DOWNLOAD")) {
            // The same path as a bound call to startDownload, including the early return for
            // pending URLs.
            startDownload(
                    intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI"),
                    intent.getBooleanExtra("com.ixlerel.dev6880.app709388.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ixlerel.dev6880.app709388.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.ixlerel.dev6880.app709388.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.ixlerel.dev6880.app709388.AudioCache.action.DELETE")) {
            deleteCached(
                    intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so this instance gets no result
        // for it. savingFileName is cleared first, so that save is not skipped as already running.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null, because it saves that map under
        // currentFileName.
        saveIfChanged(); // ensure saving of unsaved changes

        // Detach listeners from the cache map:
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // With the map gone, the public setters and queries fall back to their null branches.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind for later bindings instead of onBind.
		return true; // ensure onRebind() gets called next time
	}

	/**
	 * Applies FileDownloader results to the current map. A result counts when it was started for
	 * the current cache file or when the map already has the URL. Finished downloads for other
	 * caches are passed on to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// Set when the download was started while the current cache file was the same one as
			// now.
			boolean mainFile = false;
            final String audioCacheFileName =
                    intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.AUDIO_CACHE_FILENAME");
			if (audioCacheFileName != null &&
					audioCacheFileName.equals(currentFileName)) {
				mainFile = true;
			}

			if ("com.ixlerel.dev6880.app709388.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri =
						intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					// cacheMap is not null here, because onDestroy unregisters this receiver
					// before it clears the map.
					if (mainFile || cacheMap.hasItem(fromUri)) {
						String filePath = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.TO_PATH");

						cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);

						// Also tracks downloads it did not start itself, so later results are
						// matched by isDownloading.
						trackPendingDownload(fromUri); // add pending download ID.

						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.ixlerel.dev6880.app709388.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.ixlerel.dev6880.app709388.extra.TO_PATH", filePath);

						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			// A plain if rather than else-if; the actions are distinct, so at most one branch runs
			// for each broadcast.
			if ("com.ixlerel.dev6880.app709388.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri =
						intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (mainFile || cacheMap.hasItem(fromUri)) {
						String filePath = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.TO_PATH");

						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);

						if (intent.getBooleanExtra(
								"com.ixlerel.dev6880.app709388.extra.AUTOPLAY", false)) {
							// The autoplay PendingIntent travels with the download and is sent
							// once the file is present. A cancelled PendingIntent is ignored.
							PendingIntent autoplay = intent.
									getParcelableExtra(
											"com.ixlerel.dev6880.app709388.extra.AUTOPLAY_INTENT");

							if (autoplay != null) {
								try {
									autoplay.send();
								} catch (PendingIntent.CanceledException ex) {
									;
								}
							}
						}

						// For non-current caches there is no download counter:
						boolean activeDownload =
								mainFile ||
								isDownloading(fromUri);

						// activeDownload is read before this removal, because isDownloading would
						// be false afterwards.
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, filePath);

						if (activeDownload) {
							--activeDownloads;

							if (activeDownloads <= 0) {
								activeDownloads = 0;

								// The save is started before foreground mode ends, so the map
								// holds all finished downloads when it is saved.
								saveIfChanged();

								stopForeground(true);
							}
						}
					}

                    // Handle non-current file download notification:
                    if (!mainFile) {
                        // Runs even when the current map matched the URL. The updater gets all the
                        // original extras plus the cache file name, key and path, and its SAVED
                        // broadcast later reaches AudioCacheUpdaterReceiver.
                        final String filePath =
                                intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.TO_PATH");

                        if (audioCacheFileName != null &&
                                !audioCacheFileName.isEmpty() &&
                                filePath != null &&
                                !filePath.isEmpty() &&
                                fromUri != null &&
                                !fromUri.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.ixlerel.dev6880.app709388.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra(
                                    "com.ixlerel.dev6880.app709388.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFileName);

                            updateIntent.putExtra(
                                    "com.ixlerel.dev6880.app709388.extra.KEY",
                                    fromUri);

                            updateIntent.putExtra(
                                    "com.ixlerel.dev6880.app709388.extra.PATH",
                                    filePath);

                            ContextCompat.
                                    startForegroundService(AudioCacheService.this,
                                            updateIntent);
                        }
                    }
				}
			} else if ("com.ixlerel.dev6880.app709388.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri =
						intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (mainFile || cacheMap.hasItem(fromUri)) {
						long downloaded = intent.getLongExtra(
								"com.ixlerel.dev6880.app709388.extra.PROGRESS_BYTES", 0L);
						long total = intent.getLongExtra(
								"com.ixlerel.dev6880.app709388.extra.TOTAL_BYTES", 0L);

						String filePath = intent.
								getStringExtra("com.ixlerel.dev6880.app709388.extra.TO_PATH");

						// The notification shows only the file name, not the whole path.
						String filename = filePath != null ?
								getFileName(filePath) :
								"";

						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int)total, (int)downloaded, false)
								.build();

						// Reuses the foreground notification id, so the ongoing notification is
						// updated in place.
						notificationManager.notify(
								R.id.audio_download_notification,
								notification);
					}
				}
			} else if ("com.ixlerel.dev6880.app709388.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri =
						intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (mainFile || cacheMap.hasItem(fromUri)) {
						// Cancelling sets the state only; the file and the downloaded flag are
						// left as they are.
						cacheMap.setState(fromUri, CacheItem.State.CANCELLED);

						// For non-current caches there is no download counter:
						if (mainFile || isDownloading(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);

								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							// As with DOWNLOADED, the counter drops for a download of the current
							// cache or one still tracked as pending.
							--activeDownloads;

							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.ixlerel.dev6880.app709388.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri =
						intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
                    if (mainFile || cacheMap.hasItem(fromUri)) {
						cacheMap.setState(fromUri, CacheItem.State.ERROR);

                        String errorMessage = intent.
                                getStringExtra("com.ixlerel.dev6880.app709388.extra.ERROR_MESSAGE");

                        // A non-empty downloader message is sent on in its own ERROR broadcast,
                        // and otherwise the generic broadcastError is used.
                        if (errorMessage != null &&
                                errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixlerel.dev6880.app709388.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixlerel.dev6880.app709388.extra.FILE", errorMessage);

                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

						// For non-current caches there is no download counter:
						if (mainFile || isDownloading(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);

								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							--activeDownloads;

							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results only for the name in savingFileName. Each of its three
	 * outcomes clears that name and then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixlerel.dev6880.app709388.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					// Marks the cache clean as of the save's start, so changes made during the
					// save are still unsaved.
					lastSaveTime = saveStartTime;

					Intent i = new Intent();
					i.setAction("com.ixlerel.dev6880.app709388.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.ixlerel.dev6880.app709388.extra.FILENAME", fileName);

					broadcastManager.sendBroadcast(i);

					savingFileName = "";

					if (pendingFileName != null &&
							pendingFileName.length() > 0) {
						// A load held back during the save starts only after the save ends, so the
						// two do not run on the current map at the same time.
						loadFile(pendingFileName);

						pendingFileName = "";
					}
				}
			} else if ("com.ixlerel.dev6880.app709388.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);

					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);

						pendingFileName = "";
					}
				}
			} else if ("com.ixlerel.dev6880.app709388.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();

					savingFileName = "";

					if (pendingFileName != null &&
							pendingFileName.length() > 0) {
						loadFile(pendingFileName);

						pendingFileName = "";
					}
				}
			}
		}
	}



	/**
	 * Handles AudioCacheLoader results. Results for merge requests go to mergeAndDelete or set the
	 * not-found flag, and other results are matched against the current or loading file name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixlerel.dev6880.app709388.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FILENAME");

				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("com.ixlerel.dev6880.app709388.extra.MERGE_AND_DELETE", false)) {
						// A merge counts as a change, so the merged map will be saved under the
						// current name.
						if (mergeAndDelete(fileName)) {
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(fileName);
						}
					} else {
						// A LOADED for a file that is no longer current changes nothing here.
						if (fileName.equals(currentFileName)) {
							// The loaded file is current, so its registered map replaces cacheMap,
							// with entries gathered while loading merged into it.
							switchToFile(fileName, true);

							if (fileName.equals(pendingFileName))
								pendingFileName = "";

							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(fileName);

							loadingFileName = "";
						}
					}
				}
			} else if ("com.ixlerel.dev6880.app709388.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);

					loadingFileName = "";
				}
			} else if ("com.ixlerel.dev6880.app709388.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra(
						"com.ixlerel.dev6880.app709388.extra.FILENAME");

				if (intent.getBooleanExtra("com.ixlerel.dev6880.app709388.extra.MERGE_AND_DELETE", false)) {
					// Flags the file so that requestMerge does not ask to merge it again.
					markNotFound(
							AudioCacheService.this,
							fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();

						loadingFileName = "";
					}
				}
			} else if ("com.ixlerel.dev6880.app709388.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.FILENAME");

				// Errors from merge loads are not reported to listeners.
				if (!intent.getBooleanExtra("com.ixlerel.dev6880.app709388.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null &&
							fileName.equals(loadingFileName)) {
						broadcastError();

						loadingFileName = "";
					}
				}
			}
		}
	}

    /**
     * Handles AudioCacheUpdater results for downloads that finished for a non-current cache file,
     * settling the pending set and the counter for URLs still tracked here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev6880.app709388.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.KEY");

                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.PATH");

                    if (intent.getBooleanExtra("com.ixlerel.dev6880.app709388.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.
                                getParcelableExtra(
                                        "com.ixlerel.dev6880.app709388.extra.AUTOPLAY_INTENT");

                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ex) {
                                //
                            }
                        }
                    }

                    // For non-current caches there is no download counter:
                    if (isDownloading(key)) {
                        // Runs only for keys still pending, so an update for a download started by
                        // an earlier instance does not change the counter.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        // Listeners get the DOWNLOADED broadcast even when the key was not pending
                        // here.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixlerel.dev6880.app709388.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.KEY");

                if (key != null && key.length() > 0) {
                    // For non-current caches there is no download counter:
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // A cancelled update releases the download slot but sends no broadcast.
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev6880.app709388.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.KEY");

                if (key != null && key.length() > 0) {
                    // For non-current caches there is no download counter:
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // A failed update also releases the slot without a broadcast; the error
                        // itself is not reported from here.
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
}
