/*
 * Background service that loads a saved playlist, expands a loaded playlist from string-array
 * resources, and saves it back to a file, one queued intent at a time on the IntentService worker
 * thread. Each load or expansion that succeeds is put in the static loadedPlaylist, which is how
 * EXPAND and SAVE get their input, so a LOAD must have succeeded earlier in the same process.
 * Progress is kept as a PlaylistStatus, both in a volatile field and in SharedPreferences, so
 * other components can poll it through readStatus. Results go out as local broadcasts, and
 * cancellation arrives on the main thread through onStartCommand while the worker may still be
 * running.
 */
package com.ixlerel.dev6880.app709388;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588143416_9af450daed_PlaylistManager extends IntentService {
    private static final String PACKAGE_PREFIX = "com.ixlerel.dev6880.app709388.Audioplayer_1588143416_9af450daed.PlaylistManager.";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    /**
     * Outgoing actions are sent with LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    public static final String ACTION_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_FILENAME = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds PlaylistStatus.name(), for example "STALE", in both error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.STATUS";

    /**
     * Used only when a LOAD intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 24 hours

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Only ever set to true, so once a cancel arrives every later LOAD or EXPAND handled by this
     * same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and the not-loaded broadcast send this field, so setStatus must run before
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1588143416_9af450daed_PlaylistManager() {
        super("Audioplayer_1588143416_9af450daed_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588143416_9af450daed_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so a playlist from this
        // intent is accepted whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so it exists before the first onHandleIntent call uses it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, playlistLoader holds the writer made in savePlaylist, so it is left alone;
        // otherwise an unfinished load is flagged cancelled. The expander is cancelled whatever
        // the status.
        if(this.status != PlaylistStatus.SAVING) {
            if(this.playlistLoader != null) {
                if(this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                    // stop the unfinished load
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(this.playlistExpander != null) {
            if(this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent would only see it after
        // the current job ends. Flagging the loader and expander lets the checks in onHandleIntent
        // drop a result. The intent still goes to super, so it is queued and later ignored by
        // onHandleIntent.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if(this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
            // LOADING is written first so isLoadingOrExpanding reports true while the file is
            // read.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A missing or empty filename fails at once with ERROR_LOADING; with a null name the
            // error broadcast carries no filename extra.
            if(filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            else {
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Checked after loading finished, so a cancel that arrived meanwhile wins even if
                // a playlist was read; loadedPlaylist then stays unchanged. The expander check can
                // trip on an expander left cancelled by an earlier EXPAND in this instance.
                if(this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if(playlist != null) {
                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver calling
                        // getLoadedPlaylist gets this playlist. Status stays FRESH as set in
                        // loadPlaylist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                else {
                    // EXTRA_STATUS tells the receiver why: STALE, NOT_FOUND or ERROR_LOADING from
                    // loadPlaylist, LOADING if readHeader reported failure without throwing, or
                    // FRESH if readPlaylist returned null.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            }
        }
        else if(ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Needs a playlist from an earlier load or expansion in this process; with none the
            // result is ERROR_EXPANDING with neither filename nor id.
            final Playlist playlist = loadedPlaylist;
            if(playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            else {
                final String playlistId = playlist.id;
                // Each id defaults to 0 when absent, and getStringArray in expandPlaylist throws
                // Resources.NotFoundException for an id that doesn't exist, which nothing here
                // catches, so callers must pass all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs the flag and a non-empty name. A null filename passes this test
                // ("".equals(null) is false) and then ends in ERROR_SAVING inside savePlaylist.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist;
                // Checked before expanding so a cancel that came first skips the work.
                if(this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                }
                else {
                    expandedPlaylist = this.expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                // Checked after expansion ran, so a cancel during addTracks wins over a built
                // result.
                if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if(expandedPlaylist != null) {
                    // AudioService gets the expanded playlist before the broadcast, and
                    // loadedPlaylist is replaced so a later SAVE writes the expanded version.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if(saveAfterExpanding) {
                        // Runs on the same worker thread right away, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
            }
        }
        else if(ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever was last loaded or expanded; if that is null or the filename is
            // empty, savePlaylist reports ERROR_SAVING.
            final Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(playlist, filename);
            return;
        }
        else if(ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    /**
     * A fresh loader is made per call and kept in the field so onStartCommand and onDestroy can
     * cancel it. Each failure returns null with the status already set; the header is read first
     * so a stale file is rejected before its tracks are read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if(this.playlistLoader != null) {
            try {
                // Taken before reading the header, so time spent reading is not counted toward the
                // age.
                final long now = System.currentTimeMillis();
                this.playlistLoader.readHeader(this, filename);
                if(this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
                    return playlist;
                }
                final long age = now - this.playlistLoader.timestamp;
                // With maxAgeMillis 86,400,000 and a timestamp 25 hours old, age is 90,000,000 and
                // the playlist is STALE. A timestamp in the future gives a negative age and is
                // also STALE; a max age of 0 or less skips this test.
                if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.playlistLoader.readPlaylist(this);
            }
            catch(FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch(IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // FRESH is set even when readPlaylist returned null, which onHandleIntent then reports
            // as not loaded.
            this.setStatus(PlaylistStatus.FRESH);
            // A load cancelled meanwhile is dropped by onHandleIntent, so it is not handed over.
            if(!this.cancelled && !this.playlistLoader.isCancelled()) {
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        }
        return playlist;
    }

    /**
     * Builds the expanded playlist from four string arrays read by resource id, keeping the source
     * playlist's id, name, folder and modes. It returns null only when getResources returns null.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        Resources res = this.getResources();
        if(res != null) {
            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if(this.playlistExpander != null) {
                String[] allFiles = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                this.playlistExpander.folder = playlist.folder;
                this.playlistExpander.expandMode = playlist.expandMode;
                this.playlistExpander.shuffleMode = playlist.shuffleMode;
                this.playlistExpander.repeatMode = playlist.repeatMode;
                return this.playlistExpander.addTracks(allFiles, titles, descriptions, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    private void savePlaylist(Playlist pl, String filename) {
        if(pl != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader with a writer wrapping the playlist, which is why onDestroy
            // leaves the loader alone during SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(pl);
            if(this.playlistLoader != null) {
                try {
                    this.playlistLoader.write(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    return;
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on a null playlist, an empty or null filename, or a write IOException; the error
        // broadcast carries the filename when it is not null.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit in writeStatus writes synchronously, so readStatus in another component sees the new
     * value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        // Must match the preferences name in readStatus, or status polling would always see
        // UNKNOWN.
        SharedPreferences sp = this.getSharedPreferences("com.ixlerel.dev6880.app709388.Audioplayer_1588143416_9af450daed.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Static, so it is shared by every instance of this service and by the static accessors, and
     * it lasts as long as the process.
     */
    private static Playlist loadedPlaylist;
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored text
     * matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences("com.ixlerel.dev6880.app709388.Audioplayer_1588143416_9af450daed.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }
}
