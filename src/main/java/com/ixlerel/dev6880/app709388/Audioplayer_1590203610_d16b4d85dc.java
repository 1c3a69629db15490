/*
 * Drives an audio player screen that lists a playlist's tracks, controls playback through a bound
 * AudioService and manages offline copies through a bound AudioCacheService. The playlist comes
 * from one of two paths. When no track is expandable it is built in onCreate straight from
 * resource arrays. Otherwise a playlist manager service loads or expands it and broadcasts the
 * result, and PlaylistManagerReceiver adopts that result. The playlist field, the audioService
 * reference and the pending-autoplay fields are shared across the service connection callback, the
 * broadcast receivers and the track list callbacks. onStart binds both services and registers
 * three local receivers, and onStop undoes each of those steps. Row context menus pass the row
 * position as the menu item id and the chosen action as the group id, and onContextItemSelected
 * decodes that pair.
 */
package com.ixlerel.dev6880.app709388;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every transport button and as both track list callbacks. The
 * TrackListAdapter built in refreshTrackList reports row taps and row context menu requests back
 * here with the row position.
 */
public class Audioplayer_1590203610_d16b4d85dc extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

    // PRIVATE CONSTS --------------------------------------------------------------------------------------------------------------------------------- CONSTS ---- PRIVATE

    private static final String PLAYLIST_FOLDER = "Audioplayer_1590203610_d16b4d85dc/playlist_1";
    /**
     * The same file name goes into the save, load and expand intents and into the load intent
     * attached to download-and-play requests. A playlist saved under one name can therefore be
     * reloaded by each of those paths.
     */
    private static final String PLAYLIST_SAVED_FILE_NAME_TAG = "Audioplayer_1590203610_d16b4d85dc_playlist.json";

    /**
     * Every intent built here sets this extra to 0. playerType itself comes from
     * PodcastPreferences in onStart.
     */
    private static final String PLAYER_TYPE_KEY = "com.ixlerel.dev6880.app709388.extra.PLAYER_TYPE";

    /**
     * These four keys pair with the puts in onSaveInstanceState and the reads in onCreate. A key
     * missing from the bundle reads back as null or false.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Stores refreshAnimating, which records a spinner request made before the refresh menu item
     * existed, so the spinner can resume once the menu is rebuilt.
     */
    private static final String REFRESH_FLAG_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Keys in the activity's own getPreferences file. saveListPosition writes all three, and
     * restoreListPosition reads INDEX_KEY to scroll back to the first visible row.
     */
    private static final String INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    private static final String AUTOPLAY_INTENT = "com.ixlerel.dev6880.app709388.extra.AUTOPLAY_INTENT";

    /**
     * Passed as the flags argument of PendingIntent.getService. Zero selects no special update or
     * cancel behaviour.
     */
    private static final int FLAG_NONE = 0;

    // One day.
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. Showing the
     * progress dialog is what starts a track info lookup.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;
    /**
     * Milliseconds between progressUpdater runs, so the seek bar and current time advance about
     * once a second.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 1000;

    /**
     * The three permission type codes also serve as request codes for
     * ActivityCompat.requestPermissions. onRequestPermissionsResult therefore switches on them
     * directly.
     */
    private static final int PERMISSION_CHANGE_RINGTONE = 1;
    private static final int PERMISSION_CHANGE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_CHANGE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it, and it stays
     * apart from the 1 to 3 permission codes above.
     */
    private static final int PERMISSION_REQUEST_CODE = 50;

    /**
     * Context menu group ids. Each menu item's own id is the track position, and
     * onContextItemSelected switches on the group id. Values 1 to 4 overlap the permission codes,
     * but the two sets are never compared with each other.
     */
    private static final int CACHE_PLAY_GROUP_ID = 11;
    private static final int CACHE_DOWNLOAD_GROUP_ID = 12;
    private static final int CACHE_CANCEL_GROUP_ID = 13;
    private static final int PLAY_TRACK_GROUP_ID = 14;
    private static final int PLAY_CACHED_TRACK_GROUP_ID = 15;
    private static final int IMMEDIATE_PAUSE_GROUP_ID = 16;
    private static final int IMMEDIATE_STOP_GROUP_ID = 17;
    private static final int IMMEDIATE_RESTART_GROUP_ID = 18;
    private static final int CACHE_DELETE_GROUP_ID = 19;
    /**
     * Groups 6 and 1 to 4 are the info, ringtone, notification, alarm and share entries added by
     * onCreateTrackMenu.
     */
    private static final int INFO_GROUP_ID = 6;
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_TRACK_GROUP_ID = 4;

    // PRIVATE NON-CONFIG FIELDS -------------------------------------------------------------------------------------------------------- FIELDS ---- PRIVATE

    private static boolean sFirstRun = true;

    /**
     * A static instance shared by every instance of this activity and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet chosen. onCreate replaces it with StationNames.getDefaultIndex, and share
     * text falls back to StationNames.getName with this value when there is no track title.
     */
    int themeColor = -1;

    /**
     * Set only when onToolbarSwatchReady receives a real colour, and used as the music controls
     * background.
     */
    private int toolbarColor;

    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing. It is
     * saved across recreation and compared with the no_track string to decide whether a title may
     * be replaced or blanked.
     */
    private String statusText;

    // AUDIO SERVICE FIELDS

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Together these hold one permission request across the dialogs, the settings screen and the
     * permission callback. -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Overwritten from PodcastPreferences on every onStart, so this default only covers the time
     * before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. bindPending is true from bindService until
     * onStop, so a second onStart does not bind twice while the first connection is still in
     * flight.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Receives the AudioService binder and reconciles the activity's playlist with the one the
     * service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // The service is reached through the binder's serviceReference, and later steps
            // null-check audioService in case the reference yields null.
            audioService = (AudioService) serviceBinder.serviceReference.get();

            serviceBound = true;

            // Now that the service is known, the seek bar, title, time labels and play or pause
            // button can reflect what it is actually doing.
            refreshPlaybackUi();

            // A service already paused on this activity's list resumes the blinking time display
            // that marks the paused state.
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist _servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives the activity's playlist with
                // autoplay off, so binding alone never starts sound.
                if (_servicePlaylist == null || _servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackIndex = 0;
                    audioService.setAutoplay(false);
                } else {
                    // When the service already plays an equivalent list, the activity adopts the
                    // service's own instance and points the adapter at it. Index and state changes
                    // made by the service then show in the rows.
                    if (playlist.isSameAs(_servicePlaylist)) {
                        playlist = _servicePlaylist;
                        audioService.playbackIndex = 0;
                        audioService.setAutoplay(false);

                        TrackListAdapter _listAdapter = (TrackListAdapter) trackList.getAdapter();
                        if (_listAdapter != null) {
                            _listAdapter.setPlaylist(_servicePlaylist);
                        }
                    }
                }

                // pendingAutoPlayTrack comes from the AutoPlayTrack intent extra and is consumed
                // here once, then reset to -1. Otherwise autoPlayOnLoad starts the first track.
                // Both wait until a playlist exists, and refreshTrackList offers the same autoplay
                // once a loaded list arrives.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrackAt(0);
                    autoPlayOnLoad = false;
                }
            }

            // The indicators read the saved modes, which may differ from what the service held
            // before connecting.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy nulls it.
            serviceBound = false;
        }
    };

    // AUDIO PLAYER FIELDS

    private int primaryTint = -536870913;
    /**
     * Initial tint values. applyThemeColors overwrites both, deriving secondaryTint from
     * primaryTint when the toolbar theme exists.
     */
    private int secondaryTint = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;

    /**
     * Each tick flips the current time label between visible and invisible to mark a paused track.
     * stopTimeBlink stops the blinker and forces the label visible again.
     */
    private TimedBlinker blinker = new TimedBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private boolean timeBlinkOn = false;

    /**
     * Runs on the seek bar's handler and reposts itself every PROGRESS_UPDATE_INTERVAL while the
     * service reports playing. The chain ends once playback stops, and refreshPlaybackUi starts it
     * again. A position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int _position = audioService.getPosition();
                if (_position != -1) {
                    seekBar.setProgress(_position);
                    setCurrentTimeText(TimeFormatter.format(_position));
                } else {
                    seekBar.setProgress(_position);
                    setCurrentTimeText( "0:00" );
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
            }
        }
    };

    // MEDIA FOLDER FIELDS

    protected RecyclerView trackList;
    /**
     * trackList and layoutManager are set once in onCreate. saveListPosition and
     * restoreListPosition use layoutManager to keep the scroll position across visits.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Created when the cache service connects and cancelled in onStop, so a reconciliation pass
     * never outlives the visible activity.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and also whenever needRefreshAction
     * removed it. The spinner methods fall back to the refreshAnimating flag in that case.
     */
    private MenuItem refreshMenuItem;

    private Playlist playlist;
    /**
     * autoPlayOnLoad is reset to false in onCreate and cleared after one use. pendingAutoPlayTrack
     * uses -1 for none.
     */
    private boolean autoPlayOnLoad;
    private int pendingAutoPlayTrack = -1;
    /**
     * needRefreshAction decides whether the refresh menu item exists. It is true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean refreshAnimating;
    private boolean retainingConfig;

    /**
     * True when the track type and file resources contain expandable entries. It routes the
     * playlist through the manager service and triggers a save in onStop.
     */
    private boolean playlistExpandable;

    // SERVICE FIELDS

    private boolean cacheBound;
    /**
     * cacheBound takes the result of bindService in onStart and is set again on connection.
     * cacheService stays null until connection and is cleared on unbind.
     */
    private AudioCacheService cacheService;
    private CacheConnection cacheConnectionRef;

    /**
     * On connection it points the cache service at the audio service's cache file, asks it to
     * merge this player's own data file, and then starts a CacheUpdateTask to reconcile cache
     * records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile(AudioService.CACHE_FILE);
            cacheService.requestMerge("Audioplayer_1590203610_d16b4d85dc_cache.dat");

            cacheTask = new CacheUpdateTask();
            // owner must be set before execute because doInBackground reads the playlist and both
            // services through it.
            cacheTask.owner = Audioplayer_1590203610_d16b4d85dc.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectionRef = null;
        }
    };

    // TRACK INFO FIELDS

    private View trackInfoView;
    /**
     * The dialog's text and scroll offset live in fields so onSaveInstanceState can store them and
     * onPrepareDialog can redraw the dialog after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The running lookup task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info is being fetched. It is saved in the bundle, and onCreate treats its
     * presence as a pending lookup.
     */
    AudioItem pendingInfoItem;
    /**
     * A live stream url matching this value is not queried again, and an empty result is shown
     * instead. It is volatile so a write from another thread is seen here, and it is saved in the
     * bundle.
     */
    volatile String lastBadHtml;

    // PREFERENCE FIELDS

    private boolean ringtoneEnabled = true;
    /**
     * These flags gate which context menu entries are offered and whether the share action is
     * shown. In this class they keep their true defaults.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    // GENERAL FIELDS

    private Toast toast = null;
    /**
     * Created while the activity is constructed, so posted work runs on that thread. showTrackInfo
     * and the lookup error paths use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Records the display rotation at creation.
     */
    private int displayRotation = -1;


    // ****************************************************************************************************[ LIFECYCLE ]**************************************************************** **

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // Builds the controls and the list, restores saved dialog and spinner state, then chooses
        // the playlist path. Either the manager service is asked to load or is already busy, or
        // the list is built in place from resources.
        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle(R.string.Audioplayer_1590203610_d16b4d85dc_activity_title);

        // The music controls live in a ViewStub. It is inflated here with View.NO_ID, so the
        // inflated root keeps the id from its own layout. If nothing inflates, the stub is hidden.
        ViewStub _playerViewStub = findViewById(R.id.music_controls);
        if (_playerViewStub != null) {
            _playerViewStub.setLayoutResource(R.layout.music_controls);
            _playerViewStub.setInflatedId(View.NO_ID);
            View _musicControls = _playerViewStub.inflate();
            if (_musicControls == null) {
                _playerViewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other buttons only need a listener.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton _prevButton = findViewById(R.id.prev);
        if (_prevButton != null) {
            _prevButton.setOnClickListener(this);
        }

        ImageButton _nextButton = findViewById(R.id.next);
        if (_nextButton != null) {
            _nextButton.setOnClickListener(this);
        }

        ImageButton _shuffleButton = findViewById(R.id.indicator_shuffle);
        if (_shuffleButton != null) {
            _shuffleButton.setOnClickListener(this);
        }

        ImageButton _repeatButton = findViewById(R.id.indicator_repeat);
        if (_repeatButton != null) {
            _repeatButton.setOnClickListener(this);
        }

        // Assumes the layout contains the recycler. setHasFixedSize tells RecyclerView that
        // content changes never resize the list itself.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager( this );
        trackList.setLayoutManager( layoutManager );

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        boolean _trackInfoPending;

        if (savedInstanceState != null) {
            // A dialog on screen, or a lookup still in progress, counts as pending. That choice
            // later shortens the saved playlist's allowed age to 0.
            _trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = _trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                _trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString( STATUS_TEXT_KEY );
            // Puts the title text back on screen before any service state is known.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean( REFRESH_FLAG_KEY );
            needRefreshAction = savedInstanceState.getBoolean( NEED_REFRESH_KEY );
            // playlistExpandable is restored here because the busy-manager branch below only
            // recomputes it on a fresh start.
            playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_EXPANDABLE_KEY );
        } else {
            _trackInfoPending = false;
        }

        final Intent _intent = getIntent();

        if (_intent != null) {
            // A non-negative AutoPlayTrack extra asks for that track to start once the service and
            // the list are both ready.
            pendingAutoPlayTrack = _intent.getIntExtra("AutoPlayTrack", -1);
            _intent.getBooleanExtra( "fromNotification", false );
        }

        autoPlayOnLoad = false;

        // When the manager is idle, expandable playlists are loaded from the saved file, and the
        // manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Other playlists are built
        // here from the resource arrays and shown at once.
        if (!Audioplayer_1590203610_d16b4d85dc_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audioplayer_1590203610_d16b4d85dc_track_types, R.array.Audioplayer_1590203610_d16b4d85dc_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFromFile(!showingTrackInfo && !_trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // The resource expander uses the same folder, modes and id as expandPlaylist, so
                // both paths produce lists that isSameAs can match.
                Playlist.PlaylistExpander _expander = new Playlist.PlaylistExpander(this);
                _expander.folder = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander _resourceExpander = _expander.withResources(this, R.array.Audioplayer_1590203610_d16b4d85dc_track_files, R.array.Audioplayer_1590203610_d16b4d85dc_track_titles, R.array.Audioplayer_1590203610_d16b4d85dc_track_descriptions, R.array.Audioplayer_1590203610_d16b4d85dc_track_types);
                _resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                _resourceExpander.shuffleMode = getEffectiveShuffleMode();
                _resourceExpander.repeatMode = getEffectiveRepeatMode();
                // The class name serves as the playlist id. It is compared across the activity,
                // the service and the manager.
                _resourceExpander.id = getClass().getName();
                playlist = _resourceExpander.build();
                refreshTrackList();
            }

        } else {
            // While the manager is busy, the result arrives later through playlistReceiver, which
            // onStart registers. Only a fresh start needs the expandable flags computed here. The
            // spinner shows only while the manager is expanding, not while it is loading.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audioplayer_1590203610_d16b4d85dc_track_types, R.array.Audioplayer_1590203610_d16b4d85dc_track_files);
            }
            if (Audioplayer_1590203610_d16b4d85dc_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch, so the colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saved state is read in onCreate instead, so nothing extra happens here.
     */
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Returning from the stopped state re-checks the manager's status for expandable playlists.
     * EXPANDED triggers a fresh expansion and SAVED reloads the file with a one-day age limit. Any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus _playlistStatus = Audioplayer_1590203610_d16b4d85dc_PlaylistManager.readStatus(this);

            if (_playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (_playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    /**
     * Each step is guarded so that repeated starts without a stop never double-bind or
     * double-register. onStop clears the guards again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start audio service
        if ( !serviceBound && !bindPending ) {
            // Set before bindService so a second onStart arriving before onServiceConnected skips
            // binding.
            bindPending = true;

            // The START action intent is used only for binding here, and BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent _startIntent = new Intent( "com.ixlerel.dev6880.app709388.audio.action.START", null, this, AudioService.class );
            _startIntent.putExtra(PLAYER_TYPE_KEY, 0);
            bindService( _startIntent, audioConnection, Context.BIND_AUTO_CREATE );
        }
        if ( !cacheBound ) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // start.
            cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        // Broadcast receivers
        if ( audioServiceReceiver == null ) {
            // One receiver on the local broadcast manager handles state, now-playing text,
            // position, track change and error broadcasts from the audio service.
            IntentFilter _stateIntentFilter = new IntentFilter( "com.ixlerel.dev6880.app709388.broadcast.STATE_CHANGED" );
            _stateIntentFilter.addAction( "com.ixlerel.dev6880.app709388.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            _stateIntentFilter.addAction( "com.ixlerel.dev6880.app709388.broadcast.POSITION_CHANGED" );
            _stateIntentFilter.addAction( "com.ixlerel.dev6880.app709388.broadcast.TRACK_CHANGED" );
            _stateIntentFilter.addAction( "com.ixlerel.dev6880.app709388.broadcast.ERROR" );
            _stateIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, _stateIntentFilter);
        }

        // The ringtone service reports success or failure on these two actions.
        if ( ringtoneReceiver == null ) {
            IntentFilter _stateIntentFilter = new IntentFilter( "com.ixlerel.dev6880.app709388.SetRingtoneService.RINGTONE_SET" );
            _stateIntentFilter.addAction("com.ixlerel.dev6880.app709388.SetRingtoneService.ERROR");
            _stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, _stateIntentFilter);
        }

        // The playlist manager reports load, save, expand and error outcomes. This receiver is how
        // the loaded or expanded list reaches this activity.
        if (playlistReceiver == null) {
            IntentFilter _statusIntentFilter = new IntentFilter("com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.broadcast.PLAYLIST_LOADED");
            _statusIntentFilter.addAction("com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            _statusIntentFilter.addAction("com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.broadcast.PLAYLIST_SAVED");
            _statusIntentFilter.addAction("com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            _statusIntentFilter.addAction("com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.broadcast.ERROR");
            _statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, _statusIntentFilter);
        }

        // Refreshes once more in case the service is already bound and playing.
        refreshPlaybackUi();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590203610_d16b4d85dc_activity_title);
    }

    /**
     * The parent activities come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Items not handled here fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean _handled = false;

        switch (item.getItemId()) {

            // This entry only shows a toast saying there is no current track. It does not scroll
            // the list.
            case R.id.goto_current_track:

                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                _handled = true;
                break;
            case R.id.refresh:
                // Stores the scroll position before refreshing, so the list can return to it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                _handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist. Without one they leave _handled false.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    _handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    _handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    _handled = true;
                }
                break;
            case R.id.stop:
                // Stopping goes through a service intent with the service's stop action, not a
                // direct method call.
                if (audioService != null) {
                    Intent _stopIntent = new Intent(audioService.getStopAction(),null, this, audioService.getClass() );
                    startService(_stopIntent);
                }
                _handled = true;
                break;
            case R.id.share:
                String _text = "";

                // The share text is chosen in order: the service's track title, unless blank or
                // equal to no_track, plus its url when the item has a location. Failing that, the
                // activity list's current item is used. The last fallback is the station name. For
                // example, title T with url u gives the formatted listening text for T, a space,
                // then u.
                if (audioService != null && audioService.hasTrack()) {
                    String _trackTitle = audioService.getTrackTitle();
                    if (_trackTitle != null && _trackTitle.length() > 0 && !_trackTitle.equals(getString(R.string.no_track))) {
                        _text = getString(R.string.listening_to, _trackTitle);
                    }
                    AudioItem _currentItem = audioService.getCurrentItem();
                    if (_currentItem != null && _currentItem.hasLocation()) {
                        if (_text.length() > 0) {
                            _text += " ";
                        }
                        _text += _currentItem.url;
                    }
                } else if (playlist != null) {
                    // A current index of -1 means no track is selected, and the text then stays
                    // empty.
                    if (playlist.getCurrentIndex() != -1) {
                        _text = buildTrackDescription(playlist.getCurrentItem());
                    }
                }

                if (_text.length() == 0) {
                    _text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }

                Intent _shareIntent = new Intent(Intent.ACTION_SEND);
                _shareIntent.setType( "text/plain" );
                _shareIntent.putExtra( Intent.EXTRA_TEXT, _text);
                startActivity( _shareIntent );

                _handled = true;
                break;
        }

        return _handled || super.onOptionsItemSelected( item );
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        // The item is only stored when a lookup is pending. onCreate infers a pending lookup from
        // its presence.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString( "LastBad7Html", lastBadHtml );

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View _scrollView = trackInfoView.findViewById( R.id.scrollview );
            if (_scrollView != null) {
                trackInfoScrollY = _scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        // These flags let onCreate restore the spinner and menu state without asking the manager
        // again.
        outState.putBoolean( REFRESH_FLAG_KEY, refreshAnimating );
        outState.putBoolean( NEED_REFRESH_KEY, needRefreshAction );
        outState.putBoolean( PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString( STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Writes the first visible row, the playback state and the current index each time the
        // activity leaves the foreground.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are saved on stop, unless the manager is already saving or expanding,
        // so two writers never overlap.
        if (playlistExpandable && !Audioplayer_1590203610_d16b4d85dc_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interruption stops the reconciliation loop, and onPostExecute skips the
        // redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is unbound too. Clearing bindPending as well lets the next onStart
        // bind again.
        if ( serviceBound || bindPending ) {
            unbindService( audioConnection );
            serviceBound = false;
            bindPending = false;
        }
        // cacheService is cleared with the binding, so cache menu entries and actions fall back to
        // startService intents.
        if ( cacheBound ) {
            unbindService( cacheConnection );
            cacheBound = false;
            cacheService = null;
        }

        // Each receiver field is nulled after unregistering so that onStart registers a fresh one.
        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these view references makes setTrackTitle and refreshPlaybackUi look the views
        // up again. A null trackTitleView also lets refreshPlaybackUi replace the title with the
        // service's.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears refreshAnimating. onCreate restarts it if the manager
        // is still expanding.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels the lookup so its callback does not run after the activity is gone.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks the activity as retained across a configuration change. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows share as an action when enabled and keeps the refresh item only for expandable
     * playlists.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if (shareActionEnabled) {
            MenuItem _shareItem = menu.findItem(R.id.share);
            if (_shareItem != null) {
                _shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if (_shareItem != null) {
                    _shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    _shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If a spinner was requested before the menu existed, refreshAnimating is true and the
        // spinner starts now. For example, onCreate during an expansion sets the flag because
        // refreshMenuItem is still null, and this call then expands the action view and clears the
        // flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat sub-menu items that match the effective modes, so reopening
     * the menu shows current settings.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem _shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (_shuffleMenu != null) {
            SubMenu _subMenu = _shuffleMenu.getSubMenu();
            if (_subMenu != null) {
                int _id = getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem _ShuffleModeItem = _subMenu.findItem(_id);
                if (_ShuffleModeItem != null) {
                    _ShuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem _repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (_repeatMenuItem != null) {
            SubMenu _subMenu = _repeatMenuItem.getSubMenu();
            if (_subMenu != null) {
                int _id;
                switch (getEffectiveRepeatMode()) {
                    case ONE_TRACK: _id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: _id = R.id.repeat_mode_all; break;
                    default: _id = R.id.repeat_mode_off; break;
                }
                MenuItem _repeatModeItem = _subMenu.findItem(_id);
                if (_repeatModeItem != null) {
                    _repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch. The controls keep their background, but the text colour still goes
        // to applyThemeColors.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout _musicLayout = findViewById(R.id.music_controls);
            if (_musicLayout != null) {
                _musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    // ****************************************************************************************************[ ACTIVITY RESULT ]**************************************************************** **

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Returning from the system write-settings screen resumes the stored request at the
        // storage permission step when the grant now holds. Otherwise the pending request is
        // dropped.
        if ( requestCode == PERMISSION_REQUEST_CODE ) {
            if ( canWriteSettings() ) {
                if ( pendingPermissionType != -1 && pendingPermissionTrack != -1 ) checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // ****************************************************************************************************[ EVENTS ]**************************************************************** **

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        // The item id carries the track position. An id of -1 has no track and goes to the
        // superclass.
        int _id = item.getItemId();

        if (_id == -1) return super.onContextItemSelected(item);

        switch ( item.getGroupId() ) {

            // Storing the item and then showing the progress dialog starts the lookup, because
            // onPrepareDialog starts the task for pendingInfoItem.
            case INFO_GROUP_ID:

                // Track info
                if (playlist != null) {
                    AudioItem _selection = playlist.getItem(_id);
                    if (_selection != null) {
                        pendingInfoItem = _selection;
                        showDialog( PROGRESS_DIALOG_ID );
                    }
                }

                break;

            case SHARE_TRACK_GROUP_ID:

                // Share track
                if (shareEnabled) {
                    // The share intent is built only for an existing item. Missing items or a
                    // missing playlist each get their own toast.
                    Intent _shareIntent = null;
                    if (playlist != null) {
                        AudioItem _selection = playlist.getItem(_id);
                        if (_selection != null) {
                            String _text = buildTrackDescription(_selection);

                            if (_text.length() == 0) {
                                _text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            }

                            _shareIntent = new Intent( android.content.Intent.ACTION_SEND );
                            _shareIntent.setType( "text/plain" );
                            _shareIntent.putExtra( Intent.EXTRA_TEXT, _text );
                        } else {
                            Toast.makeText( Audioplayer_1590203610_d16b4d85dc.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    } else {
                        Toast.makeText( Audioplayer_1590203610_d16b4d85dc.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if (_shareIntent != null) {
                        startActivity( _shareIntent );
                    }

                }

                break;

            // Setting a system sound needs two grants. Write-settings comes first and storage
            // second. Without write-settings, the request is stored and the settings screen is
            // offered, and onActivityResult continues it.
            case RINGTONE_GROUP_ID:

                // Ringtone
                if ( ringtoneEnabled ) {
                    if ( canWriteSettings() ) {
                        checkStoragePermission(PERMISSION_CHANGE_RINGTONE, _id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_CHANGE_RINGTONE, _id);
                    }
                }

                break;

            case NOTIFICATION_GROUP_ID:

                // Notification
                if ( notificationEnabled ) {
                    if ( canWriteSettings() ) {
                        checkStoragePermission(PERMISSION_CHANGE_NOTIFICATION_SOUND, _id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_CHANGE_NOTIFICATION_SOUND, _id);
                    }
                }

                break;

            case ALARM_GROUP_ID:

                // Alarm
                if ( alarmEnabled ) {
                    if ( canWriteSettings() ) {
                        checkStoragePermission(PERMISSION_CHANGE_ALARM_SOUND, _id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_CHANGE_ALARM_SOUND, _id);
                    }
                }

                break;

            // Download-and-play builds a PLAY intent for the track and attaches a PendingIntent
            // that reloads the saved playlist through the manager. It wraps both in PendingIntents
            // and hands them to the cache service to fire when the download completes.
            case CACHE_PLAY_GROUP_ID:

                // Cache play
                if (playlist != null) {
                    AudioItem _selection = playlist.getItem(_id);
                    // Only cacheable tracks that are not live streams can be downloaded.
                    if (_selection != null && _selection.isCacheable() && !_selection.type.isLive()) {

                        // Request cache item play
                        int _intentCode = RequestCodeGenerator.next();

                        // The track title is added to the play intent only when non-empty.
                        String _itemTitle = _selection.title;

                        Intent _playIntent = new Intent("com.ixlerel.dev6880.app709388.audio.action.PLAY", null, this, AudioService.class);
                        _playIntent.putExtra("com.ixlerel.dev6880.app709388.extra.TRACK_INDEX", _id);
                        _playIntent.putExtra(PLAYER_TYPE_KEY, 0);
                        if (playlist != null) {
                            _playIntent.putExtra("com.ixlerel.dev6880.app709388.extra.PLAYLIST_ID", playlist.id);
                        }
                        _playIntent.putExtra("com.ixlerel.dev6880.app709388.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590203610_d16b4d85dc_PlaylistManager.getPrefix());
                        if (_itemTitle != null && !_itemTitle.isEmpty()) {
                            _playIntent.putExtra("com.ixlerel.dev6880.app709388.extra.TITLE", _itemTitle);
                        }

                        Intent _loadIntent = Audioplayer_1590203610_d16b4d85dc_PlaylistManager.createLoadIntent(this, PLAYLIST_SAVED_FILE_NAME_TAG);

                        // Each PendingIntent gets a fresh request code. PendingIntent matching
                        // ignores extras, so reusing a code could return an older intent with
                        // stale extras.
                        int _loadCode = RequestCodeGenerator.next();
                        PendingIntent _loadPendingIntent = PendingIntent.getService(this, _loadCode , _loadIntent, FLAG_NONE);
                        _playIntent.putExtra("com.ixlerel.dev6880.app709388.extra.PLAYLIST_LOAD_INTENT", _loadPendingIntent);

                        PendingIntent _pendingIntent = PendingIntent.getService(this, _intentCode, _playIntent, FLAG_NONE);
                        if (_pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the play PendingIntent to a
                            // started service.
                            if (cacheService != null) {
                                cacheService.startDownload(_selection.url, false, true, _pendingIntent);
                            } else {
                                Intent _serviceIntent = new Intent("com.ixlerel.dev6880.app709388.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                _serviceIntent.putExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI", _selection.url);
                                _serviceIntent.putExtra("com.ixlerel.dev6880.app709388.extra.AUTOPLAY", true);
                                _serviceIntent.putExtra(AUTOPLAY_INTENT, _pendingIntent);
                                startService(_serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CACHE_DOWNLOAD_GROUP_ID:

                // Cache download
                if (playlist != null) {
                    AudioItem _selection = playlist.getItem(_id);
                    if (_selection != null && _selection.isCacheable() && !_selection.type.isLive()) {
                        // Like download-and-play, but with AUTOPLAY false and no PendingIntent, so
                        // the file is only stored.
                        if (cacheService == null) {
                            Intent _downloadIntent = new Intent("com.ixlerel.dev6880.app709388.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            _downloadIntent.putExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI", _selection.url);
                            _downloadIntent.putExtra("com.ixlerel.dev6880.app709388.extra.AUTOPLAY", false);
                            startService(_downloadIntent);
                        } else {
                            cacheService.download(_selection.url);
                        }
                    }
                }
                break;

            case CACHE_CANCEL_GROUP_ID:

                // Cache cancel
                if (playlist != null && cacheService != null) {
                    AudioItem _selectedItem = playlist.getItem(_id);
                    if (_selectedItem != null) {
                        cacheService.cancelDownload(_selectedItem.url);
                    }
                }
                break;

            case PLAY_TRACK_GROUP_ID:
            case PLAY_CACHED_TRACK_GROUP_ID:

                playTrackAt(_id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case IMMEDIATE_PAUSE_GROUP_ID:

                // Pause and stop act only on a playable track of the list the service is actually
                // playing, and they go through service intents.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(_id)) {
                    audioService.playbackIndex = 0;
                    audioService.setAutoplay(false);

                    Intent _pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(_pauseIntent);
                }

                break;

            case IMMEDIATE_STOP_GROUP_ID:

                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(_id)) {
                    audioService.playbackIndex = 0;
                    audioService.setAutoplay(false);

                    Intent _stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(_stopIntent);
                }

                break;

            case IMMEDIATE_RESTART_GROUP_ID:

                // Restart rewinds the service when it plays this list and resets the stored cache
                // progress for the track's uri. On another list only the stored progress resets.
                // Rows redraw when anything changed.
                if (audioService != null && playlist != null) {
                    boolean _changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(_id)) {
                        audioService.playbackIndex = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(_id), 0);
                        }
                        _changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(_id), 0);
                        _changed = true;
                    }

                    if (_changed) {
                        RecyclerView.Adapter _listAdapter = trackList.getAdapter();
                        if (_listAdapter != null) {
                            _listAdapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case CACHE_DELETE_GROUP_ID:

                // Cache delete
                if (playlist != null) {
                    AudioItem _selection = playlist.getItem(_id);
                    if (_selection != null) {
                        // Deleting a cached copy uses the bound service when present, and
                        // otherwise a DELETE intent to a started service.
                        if (cacheService == null) {
                            Intent _deleteIntent = new Intent("com.ixlerel.dev6880.app709388.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            _deleteIntent.putExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI", _selection.url);
                            startService(_deleteIntent);
                        } else {
                            cacheService.deleteCached(_selection.url);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass. Every handled group returns true.
            default:
                return super.onContextItemSelected( item );
        }

        return true;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION which is -1, are ignored.
        if (position < 0) return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Builds the row's context menu. Every entry uses the row position as its item id so
        // onContextItemSelected can look the track up again.
        if (playlist == null) return;

        if (playlist.isValidIndex(position)) {

            AudioItem _item = playlist.getItem(position);
            if (_item != null) {
                menu.setHeaderTitle(_item.title);

                // Add info item.
                menu.add(INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the ringtone choice items.
            if (ringtoneEnabled && hasPhoneService()) {
                // The ringtone entry is offered only when the device reports a phone type.
                menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }

            // Cache entries, offered where their handlers in onContextItemSelected act.
            if (_item != null && _item.isCacheable() && !_item.type.isLive()) {
                // Without a bound cache service the state counts as NONE. A stored file offers
                // play offline and remove. A queued or downloading track offers cancel. Anything
                // else offers download and download-and-play.
                CacheItem.State _state = cacheService != null ? cacheService.getCacheItem(_item.url).state : CacheItem.State.NONE;
                if (cacheService != null && cacheService.hasFile(_item.url)) {
                    menu.add(PLAY_CACHED_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_play_offline);
                    menu.add(CACHE_DELETE_GROUP_ID, position, 0, R.string.audio_context_menu_remove_from_cache);
                } else if (_state == CacheItem.State.QUEUED || _state == CacheItem.State.DOWNLOADING) {
                    menu.add(CACHE_CANCEL_GROUP_ID, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(CACHE_DOWNLOAD_GROUP_ID, position, 0, R.string.audio_context_menu_download);
                    menu.add(CACHE_PLAY_GROUP_ID, position, 0, R.string.audio_context_menu_download_and_play);
                }
            }
            // Restart resets cached progress, so it is offered only while the cache service is
            // bound.
            if (cacheBound) {
                menu.add(IMMEDIATE_RESTART_GROUP_ID, position, 0, R.string.audio_context_menu_restart);
            }
            // Pause and stop are offered only on the row that is current in the list the service
            // is playing.
            if (isPlaylistActive() && position == playlist.getCurrentIndex()) {
                menu.add(IMMEDIATE_PAUSE_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
                menu.add(IMMEDIATE_STOP_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
            }
        }
    }

    @Override
    public void onClick( View v ) {
        if (v == null) return;

        final int id = v.getId();

        // Play hands the activity's list to the service and starts playback at the list's current
        // index, or at 0 without a list. The service decides between starting and resuming.
        if ( id == R.id.play ) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playbackIndex = 0;

                // play / resume
                Intent _playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                _playIntent.putExtra("com.ixlerel.dev6880.app709388.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                _playIntent.putExtra(PLAYER_TYPE_KEY, 0);
                startService(_playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if ( id == R.id.pause ) {
            if (audioService != null) {
                Intent _pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(_pauseIntent);
            }
        } else if ( id == R.id.stop ) {
            if (audioService != null) {
                Intent _stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(_stopIntent);
            }
        } else if ( id == R.id.prev ) {
            // When the service plays this list, previous and next go to it as intents. Otherwise
            // they only move the list's own cursor and redraw rows, with no playback.
            if (isPlaylistActive()) {
                Intent _previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(_previousIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter _listAdapter = trackList.getAdapter();
                    if (_listAdapter != null) {
                        _listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        } else if ( id == R.id.next ) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter _listAdapter = trackList.getAdapter();
                    if (_listAdapter != null) {
                        _listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new mode.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each.
            Playlist.RepeatMode _repeatMode = getEffectiveRepeatMode();
            switch (_repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // ****************************************************************************************************[ PREFERENCES ]**************************************************************** **

    private void checkStoragePermission(int type, int itemId) {
        // The pending fields are set first so that the permission callback or the dialog handlers
        // can finish or clear the request.
        pendingPermissionType = type;
        pendingPermissionTrack = itemId;

        // With storage already granted, the sound is set immediately and the pending request is
        // cleared.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case PERMISSION_CHANGE_RINGTONE:
                    setSystemSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_CHANGE_NOTIFICATION_SOUND:
                    setSystemSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_CHANGE_ALARM_SOUND:
                    setSystemSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;

            return;
        }

        // When Android advises a rationale, the dialog explains first and asks on OK. Otherwise
        // the request goes straight out. Either way the permission type is the request code.
        boolean _showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (_showRationale) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audioplayer_1590203610_d16b4d85dc.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });

        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    private void requestWriteSettingsPermission(int permissionType, int itemId) {
        // Stores the request, then offers the system write-settings screen for this package. The
        // answer comes back through onActivityResult with PERMISSION_REQUEST_CODE.
        pendingPermissionType = permissionType;
        pendingPermissionTrack = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent _intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                _intent.setData(Uri.parse("package:com.ixlerel.dev6880.app709388"));
                                startActivityForResult(_intent, PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the permission type, and only the first result is checked because
        // one permission is requested. The pending request is cleared whatever the outcome.
        switch (requestCode) {
            case PERMISSION_CHANGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_CHANGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_CHANGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    // PRIVATE ---------------------------------------------------------------------------------------------------------------------------------- FUNCTIONS ---- PRIVATE

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A private preferences file holds the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE, and setShuffleMode and setRepeatMode write them.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences( "com.ixlerel.dev6880.app709388.AudioActivity", MODE_PRIVATE );
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // The saved preference wins. The playlist, the service and the SEQUENTIAL default are used
        // only when the loader returns null.
        Playlist.ShuffleMode _shuffleMode = loadSavedShuffleMode();
        if (_shuffleMode == null) {
            if (playlist != null) {
                _shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                _shuffleMode = audioService.getShuffleMode();
            } else {
                _shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return _shuffleMode;
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode _repeatMode = loadSavedRepeatMode();
        if (_repeatMode == null) {
            if (playlist != null) {
                _repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                _repeatMode = audioService.getRepeatMode();
            } else {
                _repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return _repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        String _shuffleMode;
        SharedPreferences _playerPrefs = getPlayerPrefs();
        if (_playerPrefs != null) {
            // A missing key reads as SEQUENTIAL, so null comes back only when the preferences
            // object is null. valueOf throws IllegalArgumentException for an unknown stored name.
            _shuffleMode = _playerPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(_shuffleMode);
        }
        return null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences _playerPrefs = getPlayerPrefs();
        if (_playerPrefs != null) {
            // Same scheme as the shuffle mode, with OFF as the default for a missing key.
            String _repeatMode = _playerPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(_repeatMode);
        }
        return null;
    }

    /**
     * onPrepareDialog uses this to decide whether a live stream's details are worth fetching.
     */
    private boolean differsFromLastBadHtml(String url) {
        // A null url never counts as different.
        return url != null && !url.equals( lastBadHtml );
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * the file at the path the cache service reports.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void applyThemeColors(int swatchColor) {
        // With -1, primaryTint comes from the toolbar theme's default colour. If that theme
        // resource is 0, primaryTint keeps its previous value.
        if (swatchColor == -1) {
            int _themeResId = ThemeAttributes.getThemeRes(this, R.attr.toolbar_theme);
            if (_themeResId != 0) {
                Context _themeContext = ThemeAttributes.getThemeContext(this, _themeResId);
                swatchColor = ThemeAttributes.getDefaultColor(_themeContext);
                primaryTint = swatchColor;
            }
        } else {
            primaryTint = swatchColor;
        }

        // secondaryTint equals primaryTint unless the toolbar theme supplies a secondary colour
        // derived from it.
        secondaryTint = primaryTint;

        int _themeResId = ThemeAttributes.getThemeRes(this, R.attr.toolbar_theme);
        if (_themeResId != 0) {
            Context _themeContext = ThemeAttributes.getThemeContext(this, _themeResId);
            secondaryTint = ThemeAttributes.getSecondaryColor(_themeContext, primaryTint);
        }

        // Play, pause, previous, next and the time and title text take the primary tint. The
        // shuffle and repeat indicators take the secondary tint.
        ImageView _playView = findViewById(R.id.play);
        if (_playView != null) _playView.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );

        ImageView _pauseView = findViewById(R.id.pause);
        if (_pauseView != null) _pauseView.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );

        TextView _titleView = findViewById(R.id.track_title);
        if (_titleView != null) _titleView.setTextColor( primaryTint );

        TextView _timeView = findViewById(R.id.time_current);
        if (_timeView != null) _timeView.setTextColor( primaryTint );

        ImageView _prevView = findViewById(R.id.prev);
        if (_prevView != null) _prevView.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );

        ImageView _nextView = findViewById(R.id.next);
        if (_nextView != null) _nextView.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );

        ImageView _shuffleView = findViewById(R.id.indicator_shuffle);
        if (_shuffleView != null) _shuffleView.setColorFilter( secondaryTint, PorterDuff.Mode.SRC_IN );

        ImageView _repeatView = findViewById(R.id.indicator_repeat);
        if (_repeatView != null) _repeatView.setColorFilter( secondaryTint, PorterDuff.Mode.SRC_IN );

        TextView _totalTimeView = findViewById(R.id.time_total);
        if (_totalTimeView != null) _totalTimeView.setTextColor( primaryTint );
    }

    private void restoreListPosition() {
        SharedPreferences _prefs = getPreferences(MODE_PRIVATE);
        if (_prefs != null) {
            // Scrolls back to the saved first visible row, defaulting to 0.
            int index = _prefs.getInt(INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is saved as 0. commit writes synchronously,
            // before onPause returns.
            int _positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (_positionIndex == -1) {
                _positionIndex = 0;
            }

            SharedPreferences _prefs = getPreferences( MODE_PRIVATE );
            if (_prefs != null) {
                SharedPreferences.Editor _editor = _prefs.edit();
                if (_editor != null) {
                    _editor.putInt(INDEX_KEY, _positionIndex);
                    if (playlist != null) {
                        _editor.putString( PLAYER_STATE_KEY, playlist.playbackState.name() );
                        _editor.putInt( CURRENT_TRACK_KEY, playlist.getCurrentIndex() );
                    }
                    _editor.commit();
                }
            }
        }
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The list's current index changes even when the item lookup or the service is missing
            // below.
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so a position beyond the adapter's rows is rejected.
        TrackListAdapter _listAdapter = (TrackListAdapter) trackList.getAdapter();
        AudioItem _audioItem = _listAdapter != null ? (AudioItem) _listAdapter.getItem(position) : null;

        // Do nothing if there is no item at this position or the service is not connected.
        if (_audioItem == null || audioService == null) return;

        // The service receives this list with autoplay off. It then gets an explicit PLAY intent
        // with the track index.
        audioService.setPlaylist(playlist);
        audioService.playbackIndex = 0;
        audioService.setAutoplay(false);

        Intent _playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        _playIntent.putExtra("com.ixlerel.dev6880.app709388.extra.TRACK_INDEX", position);
        startService(_playIntent);
        // Clearing trackTitleView lets refreshPlaybackUi put the service's title in place of the
        // old one.
        trackTitleView = null;

        // An unbound service is bound with the play intent. Once bound, the UI refreshes through
        // onServiceConnected.
        if (!serviceBound) {
            bindPending = true;
            bindService(_playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void startRefreshSpinner() {
        // Without a menu item yet, only refreshAnimating records the request, and
        // onCreateOptionsMenu honours it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * True only when the service exists and its list isSameAs the activity's. Seek, pause and
     * button state depend on this.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on each call because onStop drops the reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // With no service, or a service playing another list, the controls reset to "0:00" and
        // no_track, blinking stops and rows redraw.
        if (audioService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText( "0:00" );
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            // Update the list item views.
            RecyclerView.Adapter _listAdapter = trackList.getAdapter();
            if (_listAdapter != null) {
                _listAdapter.notifyDataSetChanged();
            }

            return;
        }

        // Enable the seekbar and start updating...
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {

            // The seek bar range is the track duration, so progress values are positions in the
            // same unit the service reports.
            seekBar.setMax(audioService.getDuration());

            // The service's title replaces the shown one only when the view was dropped, or the
            // shown title is empty or no_track. A status or error text set by a broadcast
            // otherwise stays.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTrackTitle());
            }

            int _position = audioService.getPosition();

            if (_position != -1) {
                seekBar.setProgress(_position);
                setCurrentTimeText( TimeFormatter.format(_position) );
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText( "0:00" );
            }

            int _duration = audioService.getDuration();
            if (_duration != -1) {
                setTotalTimeText(TimeFormatter.format(_duration));
            } else {
                setTotalTimeText("0:00");
            }

            // The progress chain restarts only while playing. progressUpdater stops reposting once
            // playback ends.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
            }

        } else {

            seekBar.setProgress(0);

        }

        // A new listener is installed on each refresh. It seeks only for user drags, and only
        // while this list is the active one, and it updates the time label as the thumb moves.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlaylistActive()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        });

        // The play and pause visibility reflects the service's current playing state.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private void setSystemSound(int itemId, int type) {
        // The checks run in order, each ending with a toast: storage mounted, a playlist present,
        // a valid item, not a live stream, and a phone for ringtones. Only then does
        // SetRingtoneService receive the item, the folder and the sound type.
        if (!isExternalStorageMounted()) {
            String _message = getString( R.string.unable_to_set_no_external_storage, getSoundTypeName(type) );
            Toast.makeText(this, _message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText( Audioplayer_1590203610_d16b4d85dc.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }

        AudioItem _selection = null;
        if (playlist.isValidIndex(itemId)) {
            _selection = playlist.getItem(itemId);
        }

        if (_selection == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (_selection.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Devices without a phone type cannot take a ringtone, but notification and alarm sounds
        // still pass.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audioplayer_1590203610_d16b4d85dc.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The result comes back as RINGTONE_SET or ERROR broadcasts to ringtoneReceiver.
        Intent _setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        _setRingtoneIntent.putExtra("com.ixlerel.dev6880.app709388.SetRingtoneService.AUDIO_ITEM", _selection);
        _setRingtoneIntent.putExtra("com.ixlerel.dev6880.app709388.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        _setRingtoneIntent.putExtra("com.ixlerel.dev6880.app709388.SetRingtoneService.RINGTONE_TYPE", type);
        startService(_setRingtoneIntent);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other type.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager _manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony manager counts as having phone service.
        return _manager == null || _manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from Android M. Earlier versions grant the permission at
     * install, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Cancelling the
     * dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The views are found lazily and cached in fields. A missing view makes each call a no-op
     * apart from the statusText update in setTrackTitle.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title can be saved and shown
     * again after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing on the active list, and exactly one of the two
        // buttons is visible otherwise.
        boolean _active = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (_active) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (_active) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        // One Toast is reused, so rapid mode toggles replace the message instead of queueing
        // several toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static setCurrentPlaylist, not through the
        // intent. The intent only carries the file name.
        Intent _saveIntent = new Intent("com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.action.SAVE", null, this, Audioplayer_1590203610_d16b4d85dc_PlaylistManager.class);
        _saveIntent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.FILENAME", PLAYLIST_SAVED_FILE_NAME_TAG);
        Audioplayer_1590203610_d16b4d85dc_PlaylistManager.setCurrentPlaylist(playlist);
        startService(_saveIntent);
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track and state where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist _currentPlaylist = audioService.getPlaylist();
            if (_currentPlaylist != null) {
                // If the service's list equals the new one, only the playback state is copied. A
                // different list that is not isSameAs the new one means another player owns the
                // service, so nothing changes.
                if (!_currentPlaylist.isEqualTo(playlist)) {
                    if (!_currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item at that index is the item
                    // the service is playing. Otherwise the current item is found in the new list,
                    // first by item and then by url. For example, a track at index 3 that moves to
                    // 4 after expansion is found at 4.
                    int _currentIndex = _currentPlaylist.getCurrentIndex();
                    if (_currentIndex == -1 || !AudioItem.isSameItem(_currentPlaylist.getItem(_currentIndex), audioService.getCurrentItem())) {
                        AudioItem _audioItem = audioService.getCurrentItem();
                        if (_audioItem != null) {
                            _currentIndex = newPlaylist.indexOf(_audioItem);
                            if (_currentIndex == -1) {
                                _currentIndex = newPlaylist.indexOfUrl(_audioItem.url);
                            }
                        } else {
                            _currentIndex = -1;
                        }
                    }

                    // An index that stays -1, or is out of range, leaves the new list's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(_currentIndex)) {
                        newPlaylist.setCurrentIndex(_currentIndex);
                    }
                }
                // The new list takes the service's playback state, so rows show playing or paused
                // correctly after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playbackIndex = 0;
        }
    }

    /**
     * These package-private helpers reset lookup state from outside the activity's private
     * methods.
     */
    void clearPendingInfoItem() {
        pendingInfoItem = null;
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the task and pending item, then on the handler's thread removes the progress dialog,
     * fills the info fields from the item and the optional result, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog( PROGRESS_DIALOG_ID );

                    // LoadResult.empty() is compared by reference, so only that exact instance
                    // counts as no result. A result with a station name puts it under the title
                    // after a blank line.
                    if (loadResult != null && loadResult != LoadResult.empty()) {
                        String _lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = loadResult.getStationName().length() > 0 ? audioItem.title + _lineSeparator + _lineSeparator + loadResult.getStationName() : audioItem.title;
                        // The trackInfoShoutcast text joins online status, current and unique
                        // listeners, peak, maximum and bitrate, one per line. Sections left empty
                        // are hidden by onPrepareDialog.
                        trackInfoShoutcast = getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + _lineSeparator;
                        trackInfoShoutcast += getString( R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners ) + _lineSeparator;
                        trackInfoShoutcast += getString( R.string.metadata_peak_listeners, loadResult.peakListeners ) + _lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, loadResult.maxListeners) + _lineSeparator;
                        trackInfoShoutcast += getString( R.string.metadata_bitrate, loadResult.bitrate );
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so those sections stay hidden. The
                    // description comes from the item, and the scroll offset starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( TRACK_INFO_DIALOG_ID );

                    differsFromLastBadHtml(audioItem.url);
                }
            });
        }
    }

    // ****************************************************************************************************[ PRIVATE DIALOGS ]**************************************************************** **
    @Override
    protected Dialog onCreateDialog( int id ) {
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset. OK or cancel clears showingTrackInfo.
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater _inflater = LayoutInflater.from( this );

                trackInfoView = _inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder( this ).setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            showingTrackInfo = false;
                        }
                    } ).setOnCancelListener( new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            showingTrackInfo = false;
                        }
                    } ).create();
            }

            // Cancelling the progress dialog cancels a running lookup and removes the dialog, so
            // the next showDialog builds a fresh one.
            case PROGRESS_DIALOG_ID: {
                ProgressDialog _progressDialog = new ProgressDialog( this );
                _progressDialog.setMessage( getString( R.string.getting_track_info ) );
                _progressDialog.setIndeterminate( true );
                _progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( final DialogInterface dialog ) {
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog( PROGRESS_DIALOG_ID );
                        }
                    }
                } );
                return _progressDialog;
            }
        }

        return super.onCreateDialog( id );
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        // The progress dialog's preparation starts the lookup. It also runs when a managed dialog
        // is restored after recreation, which resumes the lookup for a restored pendingInfoItem.
        switch (id) {
            case PROGRESS_DIALOG_ID:
                AudioItem _item = pendingInfoItem;
                if (_item != null) {

                    // Live streams are queried for station details unless their url matches
                    // lastBadHtml, in which case an empty result is shown at once.
                    if (_item.type.isLive()) {
                        if (differsFromLastBadHtml(_item.url)) {
                            pendingInfoItem = _item;
                            AudioplayerLoadCallback _callback = new AudioplayerLoadCallback(this, _item);
                            ShoutcastInfoTask _loadTask = new ShoutcastInfoTask(_callback);
                            trackInfoTask = _loadTask;
                            _loadTask.execute(new String[]{_item.url});
                        } else {
                            showTrackInfo(_item, LoadResult.empty());
                        }
                    } else {
                        pendingInfoItem = _item;
                        AudioplayerTrackInfoCallback _callback = new AudioplayerTrackInfoCallback(this, _item);
                        // Local assets are read through an asset file descriptor. Other tracks are
                        // looked up by url.
                        if (_item.isLocalAsset()) {
                            FileInfoTask _fileTask = new FileInfoTask(_callback);
                            trackInfoTask = _fileTask;
                            try {
                                String _url = _item.url;
                                String _folder = playlist.folder;
                                // A non-empty folder is prefixed, so folder f and url a.mp3 open
                                // f/a.mp3.
                                if (_folder != null && !"".equals(_folder)) {
                                    _url = _folder + "/" + _url;
                                }
                                AssetFileDescriptor _afd = getAssets().openFd(_url);
                                _fileTask.execute(new AssetFileDescriptor[]{_afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the info dialog is still posted for the item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AudioplayerShowInfoTask(this, _item));
                                }
                            }
                        } else {
                            UrlInfoTask _urlTask = new UrlInfoTask(_callback);
                            trackInfoTask = _urlTask;
                            _urlTask.execute(new String[]{_item.url});
                        }
                    }
                } else {
                    // No pending item, for example after recreation once the lookup finished, so
                    // the failure is reported with a toast.
                    if (handler != null) {
                        handler.post( new AudioplayerErrorToastTask(this) );
                    }
                }
                break;

            case TRACK_INFO_DIALOG_ID:
                // Each section appears only when its text is non-empty. An empty title falls back
                // to track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView _titleText = trackInfoView.findViewById( R.id.title_text );
                        if ( _titleText != null ) {
                            _titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title )  );
                        }

                        View _artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                        View _artistLine = trackInfoView.findViewById( R.id.artist_line );
                        TextView _artistText = trackInfoView.findViewById( R.id.artist_text );
                        if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                            if ( _artistHeading != null ) _artistHeading.setVisibility( View.VISIBLE );
                            if ( _artistLine != null ) _artistLine.setVisibility( View.VISIBLE );
                            if ( _artistText != null ) {
                                _artistText.setText( trackInfoArtist );
                                _artistText.setVisibility( View.VISIBLE );
                            }
                        } else {
                            if ( _artistHeading != null ) _artistHeading.setVisibility( View.GONE );
                            if ( _artistLine != null ) _artistLine.setVisibility( View.GONE );
                            if ( _artistText != null ) _artistText.setVisibility( View.GONE );
                        }

                        View _albumHeading = trackInfoView.findViewById( R.id.album_heading );
                        View _albumLine = trackInfoView.findViewById( R.id.album_line );
                        TextView _albumText = trackInfoView.findViewById( R.id.album_text );
                        if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                            if ( _albumHeading != null ) _albumHeading.setVisibility( View.VISIBLE );
                            if ( _albumLine != null ) _albumLine.setVisibility( View.VISIBLE );
                            if ( _albumText != null ) {
                                _albumText.setText( trackInfoAlbum );
                                _albumText.setVisibility( View.VISIBLE );
                            }
                        } else {
                            if ( _albumHeading != null ) _albumHeading.setVisibility( View.GONE );
                            if ( _albumLine != null ) _albumLine.setVisibility( View.GONE );
                            if ( _albumText != null ) _albumText.setVisibility( View.GONE );
                        }

                        View _yearHeading = trackInfoView.findViewById( R.id.year_heading );
                        View _yearLine = trackInfoView.findViewById( R.id.year_line );
                        TextView _yearText = trackInfoView.findViewById( R.id.year_text );
                        if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                            if ( _yearHeading != null ) _yearHeading.setVisibility( View.VISIBLE );
                            if ( _yearLine != null ) _yearLine.setVisibility( View.VISIBLE );
                            if ( _yearText != null ) {
                                _yearText.setText( trackInfoYear );
                                _yearText.setVisibility( View.VISIBLE );
                            }
                        } else {
                            if ( _yearHeading != null ) _yearHeading.setVisibility( View.GONE );
                            if ( _yearLine != null ) _yearLine.setVisibility( View.GONE );
                            if ( _yearText != null ) _yearText.setVisibility( View.GONE );
                        }

                        View _shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                        View _shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                        TextView _shoutcastText = trackInfoView.findViewById( R.id.shoutcast_text );
                        if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                            if ( _shoutcastHeading != null ) _shoutcastHeading.setVisibility( View.VISIBLE );
                            if ( _shoutcastLine != null ) _shoutcastLine.setVisibility( View.VISIBLE );
                            if ( _shoutcastText != null ) {
                                _shoutcastText.setText( trackInfoShoutcast );
                                _shoutcastText.setVisibility( View.VISIBLE );
                            }
                        } else {
                            if ( _shoutcastHeading != null ) _shoutcastHeading.setVisibility( View.GONE );
                            if ( _shoutcastLine != null ) _shoutcastLine.setVisibility( View.GONE );
                            if ( _shoutcastText != null ) _shoutcastText.setVisibility( View.GONE );
                        }

                        View _descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                        View _descriptionLine = trackInfoView.findViewById( R.id.description_line );
                        TextView _descriptionText = trackInfoView.findViewById( R.id.description_text );
                        if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                            if ( _descriptionHeading != null ) _descriptionHeading.setVisibility( View.VISIBLE );
                            if ( _descriptionLine != null ) _descriptionLine.setVisibility( View.VISIBLE );
                            if ( _descriptionText != null ) {
                                _descriptionText.setText( trackInfoDescription );
                                _descriptionText.setVisibility( View.VISIBLE );
                                // The saved offset is applied after layout by posting, since the
                                // view has no height before its first layout.
                                final ScrollView scroll = trackInfoView.findViewById( R.id.scrollview );
                                if ( scroll != null ) {
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if ( _descriptionHeading != null ) _descriptionHeading.setVisibility( View.GONE );
                            if ( _descriptionLine != null ) _descriptionLine.setVisibility( View.GONE );
                            if ( _descriptionText != null ) _descriptionText.setVisibility( View.GONE );
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container used in onCreate.
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    private void loadPlaylistFromFile(long expirationMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
        // expands the playlist on the second.
        Intent _loadIntent = new Intent("com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.action.LOAD", null, this, Audioplayer_1590203610_d16b4d85dc_PlaylistManager.class);
        _loadIntent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.FILENAME", PLAYLIST_SAVED_FILE_NAME_TAG);
        _loadIntent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(_loadIntent);
    }

    private void expandPlaylist() {
        // The resource arrays travel as ids in the intent. A shell playlist carrying this player's
        // folder, modes and id goes through the manager's static setter.
        Intent _expandIntent = new Intent("com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1590203610_d16b4d85dc_PlaylistManager.class);
        Playlist.PlaylistExpander _expander = new Playlist.PlaylistExpander(this);
        _expander.folder = PLAYLIST_FOLDER;
        _expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        _expander.shuffleMode = getEffectiveShuffleMode();
        _expander.repeatMode = getEffectiveRepeatMode();
        _expander.id = getClass().getName();
        Audioplayer_1590203610_d16b4d85dc_PlaylistManager.setCurrentPlaylist(_expander.build());
        _expandIntent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590203610_d16b4d85dc_track_files);
        _expandIntent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590203610_d16b4d85dc_track_titles);
        _expandIntent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590203610_d16b4d85dc_track_descriptions);
        _expandIntent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590203610_d16b4d85dc_track_types);
        _expandIntent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.FILENAME", PLAYLIST_SAVED_FILE_NAME_TAG);
        // The manager is asked to save after expanding, so the PLAYLIST_EXPANDED handler does not
        // call savePlaylist itself.
        _expandIntent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(_expandIntent);
        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshSpinner();
    }

    private void refreshTrackList() {
        if (trackList == null) return;

        // The adapter is created once with this activity as every listener, and later lists are
        // swapped in through setPlaylist.
        if (trackList.getAdapter() == null) {

            trackList.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1590203610_d16b4d85dc));

        } else {
            TrackListAdapter _listAdapter = (TrackListAdapter) trackList.getAdapter();
            if (_listAdapter != null) {
                _listAdapter.setPlaylist(playlist);
            }
        }

        // Restore the last saved position.
        restoreListPosition();

        // Autoplay waits here for both a list and a service. Without them the pending values stay
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean _sameList = playlist.isSameAs(audioService.getPlaylist());
                // The pending track starts only if the service is active, or paused on another
                // list. A paused session on this same list is left paused. The pending track is
                // cleared either way.
                if (audioService.isActive() || (audioService.isPaused() && !_sameList)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayOnLoad) {
                boolean _sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !_sameList)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so autoPlayOnLoad is left untouched.
                return;
            }
            autoPlayOnLoad = false;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode goes to the service, the activity list, the indicator and preferences. commit
        // writes synchronously, so getEffectiveRepeatMode reads the new value at once.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode..
        SharedPreferences _preferences = getPlayerPrefs();
        if (_preferences != null) {
            SharedPreferences.Editor _editor = _preferences.edit();
            if (_editor != null) {
                _editor.putString("REPEAT_MODE", repeatMode.name());
                _editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist _playbackPlaylist = playlist;

        if (_playbackPlaylist != null) {
            _playbackPlaylist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles the activity list. Switching to SEQUENTIAL only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                _playbackPlaylist.shuffle();
            }
        }

        Playlist _servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (_servicePlaylist != null) {
            _servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no activity list or
                // hasSameTracks reports false, so a list already shuffled above is not shuffled a
                // second time.
                if (_playbackPlaylist == null || !_servicePlaylist.hasSameTracks(_playbackPlaylist)) {
                    _servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode..
        SharedPreferences _preferences = getPlayerPrefs();
        if (_preferences != null) {
            SharedPreferences.Editor _editor = _preferences.edit();
            if (_editor != null) {
                _editor.putString("PLAYLIST_MODE", shuffleMode.name());
                _editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One-track repeat uses its own icon, and both repeat-on modes take the primary tint. OFF uses
     * the plain icon with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView _repeatView = findViewById(R.id.indicator_repeat);
        if (_repeatView != null) {
            int _tint;
            switch (mode) {
                case ONE_TRACK:
                    _repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    _tint = primaryTint;
                    break;
                case ALL_TRACKS:
                    _repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    _repeatView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    _tint = primaryTint;
                    break;
                default:
                    _repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    _tint = secondaryTint;
                    break;
            }
            _repeatView.setColorFilter(_tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable with the primary tint. Any other mode sets the shuffle
     * icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton _shuffleView = findViewById(R.id.indicator_shuffle);
        if (_shuffleView != null) {
            int _tint;
            switch (mode) {
                case SHUFFLE:
                    _tint = primaryTint;
                    break;
                default:
                    _shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    _tint = secondaryTint;
                    break;
            }
            _shuffleView.setColorFilter(_tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share text. Album, artist and year are joined in that order inside brackets after
     * the title, so title T, album A and year Y give "T (A, Y)", and artist R alone gives "T (R)".
     * A url follows when the item has a location, and a missing title leaves only the url.
     */
    private String buildTrackDescription(AudioItem trackItem) {
        String _trackTitle = "";
        if (trackItem != null) {
            String _title = trackItem.title;
            if (_title != null && _title.length() > 0) {
                boolean _hasAlbum;
                boolean _hasArtist;
                boolean _hasYear;
                String _artist = trackItem.artist;
                String _album = trackItem.album;
                String _year = trackItem.year;

                _hasAlbum = _album != null && _album.length() > 0;
                _hasArtist = _artist != null && _artist.length() > 0;
                _hasYear = _year != null && _year.length() > 0;

                _trackTitle = _title;

                if (_hasAlbum || _hasArtist || _hasYear) {
                    _trackTitle += " (";
                    if (_hasAlbum) {
                        _trackTitle += _album;
                        if (_hasArtist) {
                            _trackTitle += ", " + _artist;
                        }
                        if (_hasYear) {
                            _trackTitle += ", " + _year;
                        }
                    } else {
                        if (_hasArtist) {
                            _trackTitle += _artist;
                            if (_hasYear) {
                                _trackTitle += ", " + _year;
                            }
                        } else if (_hasYear) {
                            _trackTitle += _year;
                        }
                    }
                    _trackTitle += ")";
                }

                if (trackItem.hasLocation()) {
                    if (_trackTitle.length() > 0) {
                        _trackTitle += " ";
                    }
                    _trackTitle += trackItem.url;
                }
            } else {
                String _url = trackItem.url;
                if (_url != null && _url.length() > 0) {
                    _trackTitle = trackItem.url;
                }
            }
        }

        // The result is always passed through listening_to, even when the inner text is empty.
        return getString(R.string.listening_to, _trackTitle);
    }


    // ****************************************************************************************************[ NESTED/INNER CLASSES ]**************************************************************** **

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String _action = intent.getAction();
            if (!"com.ixlerel.dev6880.app709388.SetRingtoneService.RINGTONE_SET".equals(_action)) {
                "com.ixlerel.dev6880.app709388.SetRingtoneService.ERROR".equals(_action);
            }
        }
    }

    /**
     * Adopts playlists produced by the manager service. Load and expand results replace the
     * activity's list while keeping the user's modes, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String _action = intent.getAction();

            if ("com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(_action)) {
                // This is computed before the list is replaced. The service takes the new list
                // only if it had none or held the list this activity showed before.
                boolean _updateAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, so the loaded list takes the user's saved
                // modes and not the ones stored with it.
                Playlist.RepeatMode _saveRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode _saveShuffleMode = getEffectiveShuffleMode();
                Playlist _playlist = Audioplayer_1590203610_d16b4d85dc_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = _saveRepeatMode;
                    playlist.shuffleMode = _saveShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // The loaded list is written back through the manager.
                    savePlaylist();
                    if (_updateAudioService) {
                        // Reload the audioService playlist...
                        audioService.setPlaylist(playlist);
                        audioService.playbackIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }

            } else if ("com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(_action)) {
                // With no usable saved file, the playlist is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(_action)) {

                boolean _updateAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode _saveRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode _saveShuffleMode = getEffectiveShuffleMode();
                Playlist _playlist = Audioplayer_1590203610_d16b4d85dc_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = _saveRepeatMode;
                    playlist.shuffleMode = _saveShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (_updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackIndex = 0;
                    }
                }

                stopRefreshSpinner();
            } else if (!"com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(_action)
                    && "com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc.PlaylistManager.broadcast.ERROR".equals(_action)) {
                // A status extra from the manager is parsed by name, and valueOf throws for an
                // unknown name. Only ERROR_EXPANDING needs action, because it ends the spinner
                // that expandPlaylist started.
                String _statusString = intent.getStringExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.STATUS");
                if (_statusString != null) {
                    PlaylistStatus _status = PlaylistStatus.valueOf(_statusString);
                    switch (_status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies audio service broadcasts to the controls, but only while the service plays this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String _action = intent.getAction();

            // Broadcasts about another list are ignored, so this screen's controls never show
            // another player's track.
            if (!isPlaylistActive()) return;

            if ( "com.ixlerel.dev6880.app709388.broadcast.STATE_CHANGED".equals( _action ) ) {
                String _state = intent.getStringExtra( "com.ixlerel.dev6880.app709388.extra.STATE" );
                intent.getIntExtra(PLAYER_TYPE_KEY, 0);

                // The state extra holds a PlaybackState name, and valueOf maps it back to the enum
                // constant.
                switch (AudioService.PlaybackState.valueOf(_state)) {
                    // While preparing, the pause button shows early and the time reset to "0:00"
                    // until playback starts.
                    case Preparing:
                        // The audio is loading.

                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText( "0:00" );
                        break;

                    case Stopped:
                        // Playback has been stopped.

                        resetSeekBarUi();
                        // Stopping resets the seek bar and shows play. A real title is blanked,
                        // but no_track is left in place.
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:

                        // A full refresh sets duration and title and restarts the progress chain.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        // Playback is paused.

                        updatePlayPauseButtons(false);
                        // Paused shows play, and the time label starts blinking.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update the list item views.
                RecyclerView.Adapter _recyclerAdapter = trackList.getAdapter();
                // Rows redraw on every state change, so the playing row's indicator follows the
                // service.
                if (_recyclerAdapter != null) {
                    _recyclerAdapter.notifyDataSetChanged();
                }

            } else if ( "com.ixlerel.dev6880.app709388.broadcast.POSITION_CHANGED".equals( _action ) ) {

                // Position broadcasts move the seek bar and time label directly, between
                // progressUpdater ticks.
                if (seekBar != null) {
                    int _position = intent.getIntExtra("com.ixlerel.dev6880.app709388.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(_position);
                    setCurrentTimeText(TimeFormatter.format(_position));
                }

            } else if ("com.ixlerel.dev6880.app709388.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(_action)) {

                String _nowPlayingText = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Real text is blanked while the service is stopped and
                // the title is not already no_track.
                if (_nowPlayingText == null || _nowPlayingText.length() == 0) {
                    _nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        _nowPlayingText = "";
                    }
                }

                setTrackTitle(_nowPlayingText);

            } else if (!"com.ixlerel.dev6880.app709388.broadcast.TRACK_CHANGED".equals(_action)
                    && "com.ixlerel.dev6880.app709388.broadcast.ERROR".equals(_action)) {
                // An error message replaces the track title. An error without a message changes
                // nothing.
                String _errorMessage = intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.ERROR_MESSAGE");
                if (_errorMessage != null) {
                    // Show the message
                    setTrackTitle(_errorMessage);
                }
            }
        }

        /**
         * Finds the seek bar again if onStop dropped it, then zeroes both the bar and the time
         * label.
         */
        private void resetSeekBarUi() {
            if (seekBar == null) {
                seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
                seekBar.setProgress(0);
            }

            setCurrentTimeText( "0:00" );
        }
    }

    /**
     * In the background, walks the playlist and brings the cache service's per-track records in
     * line with the files on disk, the cache settings and current playback. It reports whether any
     * record changed.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audioplayer_1590203610_d16b4d85dc owner;

        @Override
        protected Object doInBackground( Object[] params ) {
            // Everything is read through owner from the background thread.
            Playlist _playlist = owner.playlist;
            boolean _itemChanged = false;
            if ( _playlist != null && owner.cacheService != null ) {
                boolean _enabled = CacheSettings.isEnabled();
                boolean _downloadQueued = CacheSettings.isDownloadQueueEnabled();
                if ( owner.audioService != null ) {
                    // Without this list playing, AudioItem.empty() stands in for the current item
                    // in the isSameAs test below.
                    boolean _listPlaying = owner.playlist.isSameAs( owner.audioService.getPlaylist() );
                    AudioItem _currentItem = _listPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int _length = owner.playlist.size();
                    // The loop also checks isCancelled, so onStop's cancel ends it early.
                    for ( int _position = 0; _position < _length && !isCancelled(); _position++ ) {
                        AudioItem _item = owner.playlist.getItem( _position );
                        if ( _item != null ) {
                            String _uri = _item.url;
                            boolean _itemPlaying = _item.isSameAs( _currentItem );
                            if (owner.cacheService.isCached(_uri)) {
                                CacheItem _cacheItem = owner.cacheService.getCacheItem(_uri);
                                // A pinned record whose file is gone, or whose cache is disabled,
                                // is marked not downloaded.
                                if (_cacheItem.pinned) {
                                    if (!(_enabled && owner.cachedFileExists(_cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(_uri, false);
                                        _itemChanged = true;
                                    }
                                } else if (_cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // A downloaded but unpinned record becomes downloaded when its
                                    // file exists and caching is on. Otherwise it falls back to
                                    // NONE.
                                    if (_enabled && owner.cachedFileExists(_cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(_uri, true);
                                    } else {
                                        owner.cacheService.setState(_uri, CacheItem.State.NONE);
                                    }
                                    _itemChanged = true;
                                }
                                CacheItem.State _state = _cacheItem.state;
                                // With the download queue enabled, queued tracks start downloading
                                // now, provided they are cacheable and not live.
                                if (_downloadQueued && _state == CacheItem.State.QUEUED) {
                                    if (_item.isCacheable() && !_item.type.isLive()) {
                                        owner.cacheService.download(_item.url);
                                    }
                                } else if ( (_state == CacheItem.State.PLAYING || _state == CacheItem.State.STREAMING) && ( !_listPlaying || !_itemPlaying ) ) {
                                    // A record still marked playing or streaming that is no longer
                                    // the current track of the playing list is marked STOPPED.
                                    owner.cacheService.setState( _uri, CacheItem.State.STOPPED );
                                    _itemChanged = true;
                                }
                            }
                            // The current track's record takes STREAMING or PLAYING while it
                            // plays, and PAUSED while paused. In any other state it is left
                            // unchanged.
                            if ( _listPlaying && _itemPlaying ) {
                                CacheItem.State _playState;
                                if ( owner.audioService.isPlaying() ) {
                                    _playState = owner.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                                } else {
                                    if ( !owner.audioService.isPaused() ) {
                                        continue;
                                    }
                                    _playState = CacheItem.State.PAUSED;
                                }
                                owner.cacheService.setState( _uri, _playState );
                                _itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pinned and downloaded reconciliation runs.
                    // Playback states are left alone.
                    int _length = owner.playlist.size();
                    for ( int _position = 0; _position < _length && !isCancelled(); _position++ ) {
                        AudioItem _item = owner.playlist.getItem( _position );
                        if ( _item != null ) {
                            String _uri = _item.url;
                            if ( owner.cacheService.isCached( _uri ) ) {
                                CacheItem _cacheItem = owner.cacheService.getCacheItem( _uri );
                                // A pinned record with its file present and caching enabled needs
                                // no change. Otherwise it is marked not downloaded.
                                if ( _cacheItem.pinned ) {
                                    if ( _enabled && owner.cachedFileExists( _cacheItem.fileName ) ) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded( _uri, false );
                                } else {
                                    // Only DOWNLOADED records are reconciled here. Records in any
                                    // other state are skipped.
                                    if ( _cacheItem.state != CacheItem.State.DOWNLOADED ) {
                                        continue;
                                    }
                                    if ( _enabled && owner.cachedFileExists( _cacheItem.fileName ) ) {
                                        owner.cacheService.setDownloaded( _uri, true );
                                    } else {
                                        owner.cacheService.setState( _uri, CacheItem.State.NONE );
                                    }
                                }
                                _itemChanged = true;
                            }
                        }
                    }
                }
            }
            return _itemChanged;
        }

        @Override
        protected void onPostExecute( Object result ) {
            // Runs on the main thread. Rows redraw only when a record changed and the task was not
            // cancelled.
            Boolean _itemChanged = (Boolean)result;
            if ( !isCancelled() && _itemChanged && owner.trackList != null ) {
                RecyclerView.Adapter _listAdapter = owner.trackList.getAdapter();
                if ( _listAdapter != null ) {
                    _listAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

}
