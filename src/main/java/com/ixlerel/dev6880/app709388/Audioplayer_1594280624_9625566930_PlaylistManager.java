/*
 * A background IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, or saves it, handling one queued intent at a time on a worker thread.
 * Each step writes a PlaylistStatus both to a volatile field and to shared preferences, so the
 * static is…/readStatus helpers can query progress without a service instance. Results go out as
 * local broadcasts, and loaded or expanded playlists become the static currentPlaylist, which
 * later EXPAND and SAVE intents read. CANCEL is acted on in onStartCommand on the main thread, so
 * it reaches a job that is already running rather than waiting in the queue.
 */
package com.ixlerel.dev6880.app709388;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, saving and expanding of playlists on a background thread
 * and sends a local broadcast once finished.
 */
public class Audioplayer_1594280624_9625566930_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.STATUS";

    /**
     * Static, so it is shared across service instances. It is set when a load or expansion is
     * broadcast and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the persisted status and is what the error and not-loaded broadcasts report, so it
     * must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand, and only ever to true, then read on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1594280624_9625566930_PlaylistManager() {
        super("Audioplayer_1594280624_9625566930_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
     * positive age. Intents built elsewhere without this extra get one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594280624_9625566930_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**************************************************************************************
     ************************************** LOADING ***************************************
     **************************************************************************************/

    /**
     * Handle action load playlist in the provided background thread.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before the header is read, so the age compares the header timestamp
                // against the start of the load.
                long time = System.currentTimeMillis();
                loader.readHeader(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) { // only if loading was neither cancelled nor failed
                    long diff = time - loader.timestamp;

                    // Example with one day (86,400,000 ms): a timestamp two days old gives diff
                    // 172,800,000, which exceeds the limit, so the result is STALE and null, and
                    // onHandleIntent sends NOT_LOADED with that status. A negative diff (a
                    // timestamp in the future) also counts as stale.
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                        // this revision of the playlist is too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // The playlist is handed over only after the status has been set to FRESH, so
                    // anything reading the status from preferences already sees FRESH. A load
                    // cancelled meanwhile is dropped by onHandleIntent, so it is not handed over.
                    if (!cancelled && !loader.isCancelled()) {
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so any context can ask without holding the
     * service. UNKNOWN is returned when nothing has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the key prefix minus its trailing dot, and it must match
        // the name used in writeStatusPref.
        SharedPreferences pref = context.getSharedPreferences(getKeyPrefix().substring(0, getKeyPrefix().length() - 1), Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getKeyPrefix() {
        return "com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING and an error broadcast. Only a successful write returns early, after SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loading loader with one that writes this playlist. onDestroy leaves it
            // alone while the status is SAVING, so the write can finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent local = new Intent();
        local.setAction(BROADCAST_PLAYLIST_SAVED);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(local);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(getKeyPrefix().substring(0, getKeyPrefix().length() - 1), Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so a readStatus on another thread sees the new
                // value once setStatus returns.
                edit.commit();
            }
        }
    }

    /**
     * The status sent is the field as it stands now, which is why every caller sets the status
     * first. A null filename or id is simply left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent local = new Intent();
        local.setAction(BROADCAST_ERROR);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            local.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            local.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(local);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the two helpers below test the persisted status, so they reflect the last step any
     * instance recorded.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onHandleIntent runs, because every broadcast method depends on
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled on shutdown unless a save is underway. An
        // expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day is treated as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins even when a playlist was read. The expander test also catches
                // an expansion that this instance ran earlier and that was cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlayListLoaded(filename, playlist);
                } else {
                    broadcastPlayListNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot, so a change to the static field during expansion does not
                // affect this run.
                final Playlist sourcePl = currentPlaylist;

                if (sourcePl != null) {
                    final String sourcePlId = sourcePl.id;
                    Playlist expandedPlaylist = null;

                    // All four extras must be valid string-array resource ids, because a missing
                    // one reads as 0 and getStringArray has no array to return for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlId);
                        return;
                    }

                    else if (sourcePl != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePl.id, sourcePl.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descrs = resources.getStringArray(descrsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // The expanded playlist keeps the source's folder and its expand,
                                // shuffle and repeat modes.
                                expander.folder = sourcePl.folder;
                                expander.expandMode = sourcePl.expandMode;
                                expander.shuffleMode = sourcePl.shuffleMode;
                                expander.repeatMode = sourcePl.repeatMode;
                                expandedPlaylist = expander.addTracks(files, titles, descrs, types).build();
                            }
                        }
                    }

                    // The expander can be cancelled from onStartCommand or onDestroy while
                    // addTracks runs. That case reports CANCELLED_EXPANDING rather than an error.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The broadcast that follows makes the expanded playlist the current one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlayListExpanded(expandedPlaylist);

                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else { // couldn't expand playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlId);
                    }
                }
                else { // sourcePl is null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist this ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {}
        }
    }

    private void broadcastPlayListLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent local = new Intent();
            local.setAction(BROADCAST_PLAYLIST_LOADED);
            local.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
            Audioplayer_1594280624_9625566930_PlaylistManager.setCurrentPlaylist(playlist);

            local.putExtra(EXTRA_FILENAME, filename);
            local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(local);
        }
    }

    private void broadcastPlayListExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent local = new Intent();
            local.setAction(BROADCAST_PLAYLIST_EXPANDED);
            local.addCategory(Intent.CATEGORY_DEFAULT);

            Audioplayer_1594280624_9625566930_PlaylistManager.setCurrentPlaylist(playlist);

            local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(local);
        }
    }

    private void broadcastPlayListNotLoaded(String filename) {
        Intent local = new Intent();
        local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_STATUS, status.name());
        local.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(local);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so the running load or
        // expansion sees the flags without waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // This asks the service to stop, and onDestroy then also cancels whatever is still
            // running. The intent is still passed to super, which queues it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
