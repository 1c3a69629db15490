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

/**
 * An IntentService subclass for loading, expanding and saving {@link Playlist}s asynchronously but in sequence.
 */
public class Audioplayer_1590203610_d16b4d85dc_PlaylistManager extends IntentService
{
	/**
	 * Convenience method for creating an intent to load the specified playlist file.
	 * 
	 * @param context
	 * @param filename
	 * @return an intent to load the specified playlist file
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_LOAD);
		intent.setClass(context, Audioplayer_1590203610_d16b4d85dc_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the freshness check in loadPlaylist, so a file loaded through
		// this helper is read however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Action: Load a playlist.
	 */
	static final String ACTION_LOAD = "com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.action.LOAD";

	/**
	 * Action: Expand the current playlist.
	 */
	static final String ACTION_EXPAND = "com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.action.EXPAND";

	/**
	 * Action: Save the current playlist.
	 */
	static final String ACTION_SAVE = "com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.action.SAVE";

	/**
	 * Action: Cancel any playlist operations currently in progress.
	 */
	static final String ACTION_CANCEL = "com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast: An error occurred.
	 */
	static final String BROADCAST_ERROR = "com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.broadcast.ERROR";

	/**
	 * Broadcast: Playlist was loaded.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast: Playlist was not loaded.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast: Playlist finished expanding.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast: Playlist was saved.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * The filename of the playlist to save or load.
	 */
	static final String EXTRA_FILENAME = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.FILENAME";

	/**
	 * The playlist manager's status.
	 */
	static final String EXTRA_STATUS = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.STATUS";

	/**
	 * Maximum age (in milliseconds) a playlist file is allowed to be in order to
	 * consider it 'fresh'.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * A playlist's id.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The resource id of the playlist's file array.
	 */
	static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The resource id of the playlist's title array.
	 */
	static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The resource id of the playlist's description array.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The resource id of the playlist's track type array.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Whether to save the playlist after expanding it.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age in milliseconds to consider a playlist fresh.
	 */
	static final long MAX_FRESH_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Returns the package-qualified prefix used by this service's constants.
	 * 
	 * @return the package-qualified prefix used by this service's constants
	 */
	public static String getPrefix()
	{
		return "com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.";
	}

	private static Playlist currentPlaylist;

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the playlist manager's status from the app's shared preferences.
	 * 
	 * @param context
	 * @return the playlist manager's status
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Defaults to UNKNOWN when no status has ever been saved.
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		// The status is stored in shared preferences so callers can query it without a reference
		// to the running service instance.
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			loadedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return loadedStatus;
	}

	/**
	 * Set when a cancel request arrives; checked before and after playlist operations.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The current status of this playlist manager instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Can save, load and cancel the current playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Can expand the current playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates an instance.
	 */
	public Audioplayer_1590203610_d16b4d85dc_PlaylistManager()
	{
		super("Audioplayer_1590203610_d16b4d85dc_PlaylistManager");
	}

	/**
	 * @return true if currently expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// These checks read the persisted status, so they can report a state left behind by an
		// instance that has already been destroyed.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if currently loading or expanding the playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if currently saving or expanding the playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Obtains the local broadcast manager used to report results.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any playlist operations that are in progress before attempting to shut down the service.
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, so a half-written playlist file is less likely;
		// only loads are flagged as cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Handles the intent in the background and broadcasts any results when done.
	 * 
	 * @param intent an intent containing information as to what action to perform
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				/*
				 * Remember this (e.g. for onDestroy()).
				 */
				setStatus(PlaylistStatus.LOADING);

				/*
				 * Read the extras.
				 */
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents not built by createLoadIntent fall back to one day (1000 * 60 * 60 * 24
				// = 86,400,000 ms) as the freshness limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_FRESH_AGE_MILLISECS);

				if (!(filename == null || "".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Any of the three cancel signals suppresses the success broadcast, even when
					// a playlist was read.
					if (!this.cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();

							if (playlist != null) {
								broadcastIntent.setAction(Audioplayer_1590203610_d16b4d85dc_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(Audioplayer_1590203610_d16b4d85dc_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is STALE, NOT_FOUND or ERROR_LOADING, as set by
							// loadPlaylist, so receivers can tell why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// A missing extra yields 0, which is not a valid resource id, so
					// getStringArray would throw.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(savePlaylistFileName))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.folder = playlist.folder;
								this.expander.expandMode = playlist.expandMode;
								this.expander.shuffleMode = playlist.shuffleMode;
								this.expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after building, so a cancel that arrives during addTracks discards
					// the result.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(Audioplayer_1590203610_d16b4d85dc_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before receivers
								// are told, so a receiver calling getCurrentPlaylist sees the new
								// list.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							/*
							 * Save the expanded playlist if requested.
							 */
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, savePlaylistFileName);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();

			// Cancel is handled here rather than in onHandleIntent because IntentService queues
			// intents one at a time, and a queued cancel would only run after the work it is meant
			// to stop.
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never reset, so every later request handled by this instance is
				// treated as cancelled until the service is recreated.
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a playlist from the given file.
	 * 
	 * @param filename
	 * @param maxAgeMillis
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.readHeader(this, filename);

				// A cancel that arrives while the file is opening skips the read and returns null.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long ageInMillis = now - loader.timestamp;

					// A positive limit rejects files older than the limit and files whose
					// timestamp lies in the future (negative age); zero or a negative limit
					// accepts any age.
					if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// A load cancelled meanwhile is dropped by onHandleIntent, so it is not
						// handed over.
						if (!cancelled && !loader.isCancelled())
							AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves a playlist to the given file.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// This is reached for null or empty arguments and for write failures alike.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status.
	 * 
	 * @param status the new status
	 * @see PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The status is persisted synchronously with commit() so that readStatus in another
		// component sees it right away.
		saveStatus("STATUS", status);
	}

	/**
	 * Saves a status to app-private shared preferences.
	 * 
	 * @param key a name under which to store the preference
	 * @param value the status to store
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts that an error occurred.
	 * 
	 * @param filename the name of the playlist file that encountered an error
	 * @param playlistId the id of the playlist object that encountered an error
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so the broadcast carries the reason for the
		// error.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that a playlist was saved.
	 * 
	 * @param filename the name of the playlist file that was saved
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

}
