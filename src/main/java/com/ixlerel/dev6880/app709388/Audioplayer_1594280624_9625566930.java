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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.ixlerel.dev6880.app709388.Playlist.RepeatMode;
import com.ixlerel.dev6880.app709388.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1594280624_9625566930 extends AndromoActivity implements TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener, View.OnClickListener {
    /**
     * Local broadcast actions that the audio service's updates are matched on. onStart registers
     * AudioServiceReceiver for all five, and its onReceive dispatches by comparing the action with
     * each constant.
     */
    private final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev6880.app709388.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String BROADCAST_STATE_CHANGED = "com.ixlerel.dev6880.app709388.broadcast.STATE_CHANGED";
    private final static String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev6880.app709388.broadcast.TRACK_CHANGED";
    private final static String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev6880.app709388.broadcast.POSITION_CHANGED";
    private final static String BROADCAST_ERROR = "com.ixlerel.dev6880.app709388.broadcast.ERROR";

    /**
     * Extra keys read from those broadcasts. EXTRA_PLAYER_TYPE is also written, as 0 wherever this
     * activity writes it, into the start, play and download-then-play intents sent to
     * AudioService.
     */
    private final static String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev6880.app709388.extra.ERROR_MESSAGE";
    private final static String EXTRA_STATE = "com.ixlerel.dev6880.app709388.extra.STATE";
    private final static String EXTRA_PLAYER_TYPE = "com.ixlerel.dev6880.app709388.extra.PLAYER_TYPE";
    private final static String EXTRA_SEEK_POSITION = "com.ixlerel.dev6880.app709388.extra.SEEK_POSITION";
    private final static String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev6880.app709388.extra.NOW_PLAYING_TEXT";

    /**
     * Ids for the managed dialogs. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start a
     * lookup; showTrackInfo later removes that progress dialog and shows DIALOG_TRACK_INFO.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * REQUEST_CODE_WRITE_SETTINGS is the startActivityForResult code for the system write-settings
     * screen. The three REQUEST_CODE_SET_* values serve both as runtime permission request codes
     * and as the pending action kept in pendingRequestCode; each one maps to a RingtoneManager
     * type.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    private final static int REQUEST_CODE_SET_RINGTONE = 1;
    private final static int REQUEST_CODE_SET_NOTIFICATION = 2;
    private final static int REQUEST_CODE_SET_ALARM = 3;

    /**
     * Context-menu actions. onCreateTrackMenu adds each one as the group id, with the track index
     * as the item id, so onContextItemSelected switches on getGroupId.
     */
    private final static int MENU_RINGTONE = 1;
    private final static int MENU_NOTIFICATION = 2;
    private final static int MENU_ALARM = 3;
    private final static int MENU_SHARE = 4;
    private final static int MENU_TRACK_INFO = 6;
    private final static int MENU_DOWNLOAD_THEN_PLAY = 11;
    private final static int MENU_DOWNLOAD = 12;
    private final static int MENU_CANCEL_DOWNLOAD = 13;
    private final static int MENU_PLAY = 14;
    private final static int MENU_PLAY_OFFLINE = 15;
    private final static int MENU_PAUSE = 16;
    private final static int MENU_STOP = 17;
    private final static int MENU_RESTART = 18;
    private final static int MENU_REMOVE_FROM_CACHE = 19;

    private static boolean sFirstLaunch = true;
    /**
     * Index passed to StationNames.getName to build fallback share text. -1 means unset, and
     * onCreate replaces it with StationNames.getDefaultIndex.
     */
    int startIndex = -1;
    private int swatchColor;
    /**
     * The action and track waiting on a permission or settings round trip; -1 in both means
     * nothing is pending. They are reset to -1 on denial, on cancel, or once the ringtone step has
     * run.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Static, so every instance of this activity shares one ParentChecker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker sharedActivityHelper = new AndromoActivity.ParentChecker();

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast kept by showToast, so a new mode message replaces the text of that same Toast
     * instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Tints for the player controls. These start values remain only when applyThemeColor finds no
     * theme color. secondaryColor tints inactive shuffle and repeat indicators; primaryColor tints
     * everything else and any active mode.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * isBindingAudioService is set as soon as bindService is called, and isAudioServiceBound once
     * the connection arrives. onStart binds only when both are false and onStop clears both, so
     * onStart does not bind again while a binding it asked for is still pending.
     */
    private boolean isAudioServiceBound = false;
    private boolean isBindingAudioService = false;
    /**
     * Switches for the per-track ringtone, notification, alarm and share entries and for the
     * toolbar share action. onCreateTrackMenu, onContextItemSelected and onCreateOptionsMenu each
     * check them, so clearing one both hides the entry and ignores its selection.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Set from bindService's return value in onStart and again on connection, so it can be true
     * while the connection is still pending. onCreateTrackMenu offers Restart based on it even
     * then.
     */
    private boolean isCacheServiceBound;

    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitleText, kept even when the title view is missing. It is
     * saved in instance state, restored in onCreate, and compared with the no_track string to
     * decide whether the service's title may overwrite it.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped on each blink tick; it holds the visibility that the next tick will apply.
     */
    private boolean isTimeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheConnection pendingAction;
    private LocalBroadcastManager broadcastManager;
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. Whichever of
     * onServiceConnected and refreshListAdapter first sees both a playlist and a service consumes
     * it, so the request is tried only once.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Request to start at track 0. pendingAutoPlayTrack takes precedence, and consuming either
     * request clears both.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework retains an instance across a configuration change, and cleared in
     * onPause.
     */
    private boolean isRetainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Refresh action item, present only while needRefreshAction is true. It is null otherwise,
     * which makes startRefreshAnimation defer the start.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh animation is waiting for the menu item to exist, not while it runs:
     * startRefreshAnimation sets it false once the item is expanded. It is saved as
     * StartProgressWhenActionReady, so a recreated activity starts the animation when its menu is
     * built.
     */
    private boolean isRefreshAnimating;
    /**
     * needRefreshAction keeps the refresh item in the options menu. playlistIsExpandable says the
     * track arrays hold entries the playlist manager must expand; it also decides whether onStop
     * saves and onRestart reloads through the manager.
     */
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;
    /**
     * The cache reconciliation task started on each cache service connection; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Compared with item URLs by differsFromLastBadHtml to choose between a live lookup and an
     * empty result. volatile makes a write from any thread visible to the main thread. It survives
     * recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be up. The dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills the views only while it is set.
     */
    boolean isShowingTrackInfo;
    /**
     * Item whose info lookup is in progress. onSaveInstanceState stores it as a Parcelable so that
     * onCreate can tell a lookup was pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task. The progress dialog's cancel handler and onDestroy cancel it, and
     * showTrackInfo clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * View inflated for DIALOG_TRACK_INFO, read by onPrepareDialog and, for the scroll position,
     * by onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Texts the info dialog shows, one per section; onPrepareDialog hides any section whose text
     * is null or empty. showTrackInfo sets them, and onCreate restores them from the bundle.
     */
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view, saved in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog; 0 means the top.
     */
    int trackInfoScrollY;

    /**
     * Blinks the current-time label while playback is paused. Each tick applies isTimeVisible and
     * then flips it, so with the flag false the label hides on the first tick, shows on the
     * second, and so on. stopTimeBlinker stops it and forces the label visible.
     */
    private TimedBlinker timeBlinker = new TimedBlinker(new Runnable() {
        @Override
        public void run() {
            // The label is found lazily by setCurrentTimeText, so a tick before that has nothing
            // to blink.
            if(timeCurrentView == null) {
                return;
            }
            timeCurrentView.setVisibility(isTimeVisible ? View.VISIBLE : View.INVISIBLE);
            isTimeVisible = !isTimeVisible;
        }
    });

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through serviceReference, so this cast only works
            // for binders of type ServiceBinder.
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            isCacheServiceBound = true;
            // Put cache index file to use.
            audioCacheService.setCurrentFile(AudioService.CACHE_FILE);
            // Request merge of activity-specific cache file.
            final String cacheFile = "Audioplayer_1594280624_9625566930_cache.dat";
            audioCacheService.requestMerge(cacheFile);
            // A fresh CacheSyncTask runs on every connection to reconcile cache entries with the
            // files on disk and with current playback. It is kept in cacheSyncTask so onStop can
            // cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1594280624_9625566930.this;
            cacheSyncTask.execute();
         }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            isCacheServiceBound = false;
            pendingAction = null;
        }
    };

    /**
     * Runs when the AudioService binding completes: it records the service, redraws the playback
     * UI, resumes the pause blinker, reconciles playlists and consumes any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            isAudioServiceBound = true;
            // Called before the null test below; updatePlaybackUi itself shows the idle state when
            // the service is missing or holds another list.
            updatePlaybackUi();
            // A service already paused on this list gets its blinking back, because the blinker of
            // a newly created activity is not running.
            if(audioService != null) {
                // Resume time blinking for paused audio service.
                if(isCurrentPlaylistPlaying()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            // Three cases. A service with no list, or an empty one, receives this activity's list.
            // A service on the same playlist has its instance adopted here and in the adapter, so
            // both sides share current index and state. A service on another playlist keeps it
            // untouched. In the first two cases playbackIndex goes to 0 and autoplay is turned
            // off.
            if(playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackIndex = 0;
                    audioService.setAutoplay(false);
                } else {
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playbackIndex = 0;
                        audioService.setAutoplay(false);
                        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending AutoPlayTrack wins over autoPlayPending: with AutoPlayTrack 3 the
                // service plays track 3, and any request to start at track 0 is dropped. Both need
                // the playlist, so a connection that arrives before it leaves them for
                // refreshListAdapter.
                if(pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false; // Obsoletes pending auto-play.
                } else if(autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            isAudioServiceBound = false;
        }
    };

    /**
     * Refreshes the seek bar and the current-time label from the service once a second. It reposts
     * itself only while isPlaying is true, so a pause or stop ends the loop, and updatePlaybackUi
     * restarts it.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Both checks matter once onStop has nulled seekBar, or onDestroy has nulled
            // audioService, while a post is still queued.
            if(audioService == null) {
                return;
            }
            if((seekBar == null)) {
                return;
            }
            // -1 from getPosition means there is no position; the label then reads 0:00.
            final int position = audioService.getPosition();
            if(position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if(audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Background reconciliation of the cache index with the files on disk and with the service's
     * playback, run once per cache service connection. doInBackground returns a Boolean telling
     * whether any cache entry changed, and onPostExecute redraws the list only then. The activity
     * field must be set before execute, as onServiceConnected does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1594280624_9625566930 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheNeedsRefresh = false;

            // Returns false at once when the list or the cache service is missing, so
            // onPostExecute does nothing.
            if(activity.playlist == null || activity.audioCacheService == null) {
                return cacheNeedsRefresh;
            }
            // Both settings are read once, before the loop, so a change made during a run takes
            // effect on the next sync.
            final boolean cacheEnabled = CacheSettings.isEnabled();
            final boolean autoDownloadEnabled = CacheSettings.isDownloadQueueEnabled();

            // With a bound audio service the loop also tracks playing, paused and stopped states.
            // Without one, the branch below only checks stored files.
            if(activity.audioService != null) {
                // If we are playing, determine if we are playing the current list.
                final boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When this list is not the service's, an empty item is compared instead of the
                // service's current one, and the later tests on playing keep any track from being
                // marked as current.
                AudioItem currentItem = playing
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                // Enumerate the playlist.
                final int trackCount = activity.playlist.size();
                // isCancelled is checked for each track, so onStop's cancel ends a long list
                // early; entries already visited keep their new state.
                for(int index = 0; index < trackCount; index++) {
                    if(isCancelled()) {
                        break;
                    }
                    final AudioItem item = activity.playlist.getItem(index);
                    if(item == null) {
                        continue;
                    }
                    final String itemPath = item.url;
                    // Whether a track is current is decided by AudioItem.isSameAs on the items
                    // themselves, not by position in the list.
                    final boolean isCurrentItem = item.isSameAs(currentItem);

                    boolean isCached = activity.audioCacheService.isCached(itemPath);
                    if(isCached) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemPath);
                        // Pinned entries stay as they are when their file exists. Otherwise, or
                        // with caching disabled, they are marked not downloaded. Unpinned
                        // DOWNLOADED entries are rewritten either way: downloaded again when the
                        // file exists, NONE when it does not, so with caching off every such entry
                        // falls to NONE.
                        if(cacheItem.pinned) { // Unlock if file does not exist.
                            boolean fileExists = cacheEnabled
                                    && activity.cachedFileExists(cacheItem.fileName);
                            if(!fileExists) {
                                activity.audioCacheService.setDownloaded(itemPath, false);
                                cacheNeedsRefresh = true;
                            }
                        } else if(cacheItem.state == CacheItem.State.DOWNLOADED) {
                            boolean fileExists = cacheEnabled
                                    && activity.cachedFileExists(cacheItem.fileName);
                            // If the file is not there, reset its state.
                            if(fileExists) {
                                activity.audioCacheService.setDownloaded(itemPath, true);
                            } else {
                                activity.audioCacheService.setState(itemPath, CacheItem.State.NONE);
                            }
                            // Set even when the file was found, so any DOWNLOADED entry triggers a
                            // list redraw.
                            cacheNeedsRefresh = true;
                        }
                        // Items in the queue need to be auto-downloaded
                        // if that preference is enabled.
                        CacheItem.State state = cacheItem.state;
                        // The state comes from the cacheItem fetched before the updates above.
                        // Queued entries are downloaded only when the download-queue setting is on
                        // and the track is cacheable and not live.
                        if(autoDownloadEnabled && state == CacheItem.State.QUEUED) {
                            if(item.isCacheable() && !item.type.isLive()) {
                                activity.audioCacheService.download(item.url);
                            }
                        } else if(state == CacheItem.State.PLAYING ||
                            state == CacheItem.State.STREAMING) {
                            // Items that are no longer the current track are marked as stopped.
                            if(!playing || !isCurrentItem) {
                                // PLAYING or STREAMING entries left over from a track that is no
                                // longer the service's current one, or that belongs to another
                                // list, are set to STOPPED.
                                activity.audioCacheService.setState(itemPath, CacheItem.State.STOPPED);
                                cacheNeedsRefresh = true;
                            }
                        }
                    }
                    // Is this the current playing track?
                    if(playing && isCurrentItem) {
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming, and PAUSED while paused. In any
                        // other service state the entry is left as it is.
                        if(activity.audioService.isPlaying()) {
                            activity.audioCacheService.setState(itemPath,
                                activity.audioService.isStreaming()
                                ? CacheItem.State.STREAMING
                                : CacheItem.State.PLAYING);
                            cacheNeedsRefresh = true;
                        } else if(activity.audioService.isPaused()) {
                            activity.audioCacheService.setState(itemPath,
                                    CacheItem.State.PAUSED);
                            cacheNeedsRefresh = true;
                        }
                    }
                }
            } else {
                // Enumerate the playlist.
                final int trackCount = activity.playlist.size();
                // Without an audio service only the file checks run, with the same rules as above;
                // queued, playing and streaming states are left untouched.
                for(int index = 0; index < trackCount; index++) {
                    if(isCancelled()) {
                        break;
                    }
                    final AudioItem item = activity.playlist.getItem(index);
                    if(item == null) {
                        continue;
                    }
                    final String itemPath = item.url;

                    boolean isCached = activity.audioCacheService.isCached(itemPath);
                    if(isCached) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemPath);
                        if(cacheItem.pinned) { // Unlock if file does not exist.
                            boolean fileExists = cacheEnabled
                                    && activity.cachedFileExists(cacheItem.fileName);
                            if(!fileExists) {
                                activity.audioCacheService.setDownloaded(itemPath, false);
                                cacheNeedsRefresh = true;
                            }
                        } else if(cacheItem.state == CacheItem.State.DOWNLOADED) {
                            boolean fileExists = cacheEnabled
                                    && activity.cachedFileExists(cacheItem.fileName);
                            // If the file is not there, reset its state.
                            if(fileExists) {
                                activity.audioCacheService.setDownloaded(itemPath, true);
                            } else {
                                activity.audioCacheService.setState(itemPath, CacheItem.State.NONE);
                            }
                            cacheNeedsRefresh = true;
                        }
                    }
                }
            }

            return cacheNeedsRefresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if(isCancelled()) {
                return;
            }
            // The Boolean returned by doInBackground. Only true redraws the list, and then the
            // whole list, because changed entries are not recorded individually.
            Boolean cacheNeedsRefresh = (Boolean)result;
            if(cacheNeedsRefresh) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True only when the cache service is bound and the name is non-empty and names an existing
     * file under the cache service's path. Null or empty names give false without touching the
     * disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A swatch of -1 means there is none: the controls bar keeps its background and only the theme
     * colors are applied. colorPrimaryDark goes to applyThemeColor, which resolves -1 to the
     * toolbar theme's default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int colorPrimaryDark) {
        if(swatch != -1) {
            swatchColor = swatch;
            // Apply swatch color to controls bar.
            LinearLayout musicControlsLayout
                = findViewById(R.id.music_controls);
            if(musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(colorPrimaryDark);
    }

    /**
     * Resolves primaryColor and secondaryColor and tints every player control with them. A swatch
     * of -1 takes the toolbar theme's default color; if the theme attribute is missing,
     * primaryColor keeps its previous value. secondaryColor is derived from primaryColor through
     * the theme, or equals it when no theme is found.
     */
    private void applyThemeColor(int swatch) {
        // Set the pressed color.
        if(swatch == -1) {
            final int themeResId = ThemeAttributes.getThemeRes(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                swatch = ThemeAttributes.getDefaultColor(ThemeAttributes.getThemeContext(this, themeResId));
                primaryColor = swatch;
            }
        } else {
            primaryColor = swatch;
        }
        secondaryColor = primaryColor;
        // Get the secondary color based on the primary one.
        int themeResId = ThemeAttributes.getThemeRes(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            secondaryColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeContext(this, themeResId), primaryColor);
        }
        // Apply new color to music controls.
        final ImageView playButton = findViewById(R.id.play);
        // Play, pause, title, times and the skip buttons get primaryColor. The shuffle and repeat
        // indicators start with secondaryColor, which updateShuffleIndicator and
        // updateRepeatIndicator replace with primaryColor for an active mode.
        if(playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        final TextView timeCurrentView = findViewById(R.id.time_current);
        if(timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        final ImageView prevButton = findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalView = findViewById(R.id.time_total);
        if(timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    /**
     * Package-visible resetters for the lookup state; each clears one field and nothing else.
     */
    void clearPendingTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Completes a track info lookup. The task and pending item are cleared at once on the calling
     * thread, so a later cancel from the progress dialog finds no task. The dialog work is posted
     * to the handler so it runs on the main thread, where the progress dialog is removed, the info
     * texts are rebuilt from the item and the result, and DIALOG_TRACK_INFO is shown.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                // removeDialog drops the managed progress dialog entirely, so the next lookup
                // creates it afresh through onCreateDialog.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcast = "";
                // No result, or the empty result, shows only the item title. A live result adds
                // the station name after a blank line, and five lines of stream statistics.
                if(result == null || result == LoadResult.empty()) {
                    trackInfoTitle = item.title;
                } else {
                    // For an item titled Song on a station named Radio, the title becomes Song,
                    // the separator twice, then Radio. An empty station name leaves just Song.
                    String newLine = System.getProperty("line.separator");
                    if(result.getStationName().length() > 0)
                        trackInfoTitle = item.title + newLine
                            + newLine + result.getStationName();
                    else
                        trackInfoTitle = item.title;
                    // The status line uses the online string when online is nonzero; the following
                    // lines format listener counts and bitrate from the result through string
                    // resources.
                    shoutcast = getString(
                            result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + newLine
                        + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                        + newLine
                        + getString(R.string.metadata_peak_listeners, result.peakListeners)
                        + newLine
                        + getString(R.string.metadata_max_listeners, result.maxListeners)
                        + newLine
                        + getString(R.string.metadata_bitrate, result.bitrate);
                }
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are blanked for every lookup, so onPrepareDialog hides
                // those sections; the description comes from the item itself.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A newly shown dialog opens at the top; only a recreated one restores a saved
                // scroll position.
                trackInfoScrollY = 0;
                isShowingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                differsFromLastBadHtml(item.url);
                }
            });

        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeInMilliSecs
     * through. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, which installs the list or falls back to expanding.
     */
    private void loadPlaylist(long maxAgeInMilliSecs) {
        final Intent intent = new Intent("com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1594280624_9625566930_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.FILENAME", "Audioplayer_1594280624_9625566930_playlist.json");
        intent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
        startService(intent);
    }

    /**
     * Hands the playlist to the audio service and starts playing the given
     * track. If the service is not bound yet, it gets bound here.
     *
     * @param trackIndex The track to play.
     */
    private void playTrackAt(int trackIndex) {
        // The current index is set before the adapter lookup, so it changes even when nothing is
        // played below.
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        // The item comes from the adapter, which shows the same playlist. recyclerView is set in
        // onCreate, before any call can reach this method.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        // Without an item or a service nothing starts. A call from the service connection always
        // has the service, but a track click before binding is dropped.
        if(item == null || audioService == null) {
            return;
        }

        // Each hand-over resets playbackIndex to 0 and turns autoplay off; the track to play
        // travels in the TRACK_INDEX extra instead.
        audioService.setPlaylist(playlist);
        audioService.playbackIndex = 0;
        audioService.setAutoplay(false);

        // The same intent starts the service and, when it is not bound, also binds it, so the play
        // request goes out even if the service was not running.
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.ixlerel.dev6880.app709388.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);
        // Dropping the cached title view makes updatePlaybackUi treat the title as unset and fetch
        // the new track's title from the service; setTrackTitleText finds the view again.
        trackTitleView = null;
        // A service reference can outlive its binding after onServiceDisconnected. In that case
        // the play intent also binds again, and the UI updates when the connection arrives.
        if(!isAudioServiceBound) {
            isBindingAudioService = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    private boolean differsFromLastBadHtml(final String url) {
        // A null URL never counts as different. Any URL that differs from lastBadHtml, including
        // when lastBadHtml is null, does.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. An
     * expander carrying the current shuffle and repeat modes, with this class's name as id, is
     * registered as the manager's current playlist before the EXPAND intent is sent; that intent
     * names the four track arrays and asks for a save afterwards. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audioplayer_1594280624_9625566930_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same folder string as in onCreate's direct build, so both paths resolve track files
        // against one folder.
        expander.folder = "Audioplayer_1594280624_9625566930/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();

        Audioplayer_1594280624_9625566930_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1594280624_9625566930_track_files);
        intent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1594280624_9625566930_track_titles);
        intent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1594280624_9625566930_track_descriptions);
        intent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1594280624_9625566930_track_types);
        intent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.FILENAME", "Audioplayer_1594280624_9625566930_playlist.json");
        intent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list. The first call creates the adapter, and later calls swap
     * the playlist into it. It then scrolls to the saved row and, once a service is bound,
     * consumes any pending auto-play.
     */
    private void refreshListAdapter() {
        if(recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1594280624_9625566930);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs on every refresh, so a newly loaded list opens at the row saved by saveListPosition
        // rather than at the top.
        restoreListPosition();
        // Without a service the pending request stays for onServiceConnected.
        if(playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                final boolean newPlaylistIsPlaying = playlist.isSameAs(
                    audioService.getPlaylist());
                // Playback starts only when the service is preparing or playing, or is paused on a
                // different list. A pause on this same list is not overridden.
                if (audioService.isActive() || (audioService.isPaused() && !newPlaylistIsPlaying)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                // Cleared even when playback was not started, so the request is tried only once:
                // with the service paused on this same list, the pending track is dropped and the
                // pause stands.
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean newPlaylistIsPlaying = playlist.isSameAs(
                    audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !newPlaylistIsPlaying)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Builds the share text for an item: the title; then whichever of artist, album and year are
     * non-empty, in parentheses and joined by a comma and space; then the URL when the item has a
     * location. Without a title only the URL is used. For title Song, no artist, album Disc and
     * year Y it gives Song (Disc, Y). The result is always wrapped in the listening_to string, so
     * a null item yields that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if(hasArtist) {
                        nowPlayingText += artist;
                        if(hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if(hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if(hasAlbum) {
                        nowPlayingText += album;
                        if(hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if(hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                if(item.hasLocation()) {
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.url;
                }
            } else {
                nowPlayingText = item.url != null && item.url.length() > 0 ? item.url : "";
            }
         }
         return getString(R.string.listening_to, nowPlayingText);
     }

    /**
     * The first argument is a request code (REQUEST_CODE_SET_*), and the second is a track index.
     * They are kept in pendingRequestCode and pendingTrackIndex so the permission callbacks can
     * finish the job.
     */
    private void requestStoragePermissionForRingtone(int requestCode, int trackIndex) {
        // Stored first so that the rationale dialog and the permission callback, which run later,
        // know which action and track to finish.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // When the permission is missing, either a rationale dialog or the system request follows;
        // onRequestPermissionsResult then receives the REQUEST_CODE_SET_* value as its request
        // code.
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission. The result of the request is handled by a
                                // callback - onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audioplayer_1594280624_9625566930.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, pendingRequestCode);
                            break;
                        // Declining, or any button other than OK, drops the pending action, so
                        // nothing is set.
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Clear pending first.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            // Clear pending first.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                       }
                   }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending first.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                   }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, requestCode);
            }
        } else { // We already have the storage write permission.
            // With the permission already held, the action runs at once. A request code outside
            // the three SET values does nothing except clear the pending state.
            switch(requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Clear pending request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The first step of the ringtone chain on devices where writing system settings needs
     * approval. OK opens the system screen for this package; onActivityResult then re-checks
     * canWriteSettings and continues with the stored action in
     * requestStoragePermissionForRingtone. Cancel, back or any other button clears the pending
     * action.
     */
    private void requestWriteSettingsForRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   switch(which) {
                   case DialogInterface.BUTTON_POSITIVE:
                            // The result is handled in onActivityResult.
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixlerel.dev6880.app709388"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                   case DialogInterface.BUTTON_NEGATIVE:
                        // Clear pending first.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                   default:
                        // Clear pending first.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                   }
            }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Clear pending first.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        });
    }

    /**
     * Finishes a storage permission request. The track comes from pendingTrackIndex, not from the
     * callback, so the value stored before asking is the one that gets set. An empty grantResults,
     * as for an interrupted request, or a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
        case REQUEST_CODE_SET_RINGTONE:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_CODE_SET_NOTIFICATION:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_CODE_SET_ALARM:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clear pending first.
        pendingRequestCode = -1;
        // Cleared for every request code, including those passed to super, so a later result
        // cannot reuse a stale action.
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * The result code is ignored and canWriteSettings is checked again instead. The chain
     * continues only while both pending values are still set, as requestWriteSettingsForRingtone
     * left them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionForRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Clear pending.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlerel.dev6880.app709388.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sequential mode shows the plain shuffle icon in secondaryColor. Shuffle keeps the current
     * icon and switches it to primaryColor. Any other value is drawn like sequential and returns
     * early.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator == null) {
            return;
        }
        int shuffleColor;
        switch(shuffleMode) {
        case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleColor = secondaryColor;
            break;
        case SHUFFLE:
            shuffleColor = primaryColor;
            break;
        default:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the
     * indicator, stores the mode name and shows the toast. Turning shuffle on reshuffles the
     * activity's list; the service's list is reshuffled only when hasSameTracks does not match it
     * with the activity's list.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, final String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE) {
                if(playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference before returning, so a getShuffleMode call right
                // after reads the new mode.
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast; indicator clicks pass a message.
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins. getSavedShuffleMode returns null only when no preferences object
     * is available, because a missing key yields SEQUENTIAL, so the fallbacks below run only in
     * that case.
     */
    private ShuffleMode getShuffleMode() {
        // Get the requested mode from the activity.
        ShuffleMode shuffleMode = getSavedShuffleMode();
        // If that was null, the activity did not save a mode yet.
        if(shuffleMode == null) {
            // If we have a playlist, use its mode.
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                // If we have an audio service, get the mode from there.
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Otherwise, use the default sequential mode.
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            final String stringValue = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            shuffleMode = ShuffleMode.valueOf(stringValue);
        }
        return shuffleMode;
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryColor. Any other value is drawn like OFF and
     * returns early.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if(repeatIndicator == null) {
            return;
        }
        int repeatColor;
        switch(repeatMode) {
        case OFF:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatColor = secondaryColor;
            break;
        case ONE_TRACK:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatColor = primaryColor;
            break;
        case ALL_TRACKS:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
            repeatColor = primaryColor;
            break;
        default:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a repeat mode to the service through its setter and to the activity's list, then
     * redraws the indicator, stores the mode name and shows the toast. The service's playlist
     * object is not changed directly here, unlike in setShuffleMode.
     */
    private void setRepeatMode(RepeatMode repeatMode, final String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Resolves like getShuffleMode: the stored value wins, and it is OFF when nothing was saved;
     * the playlist, service and OFF fallbacks apply only when preferences are unavailable.
     */
    private RepeatMode getRepeatMode() {
        // Get the requested mode from the activity.
        RepeatMode repeatMode = getSavedRepeatMode();
        // If that was null, the activity did not save a mode yet.
        if(repeatMode == null) {
            // If we have a playlist, use its mode.
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                // If we have an audio service, get the mode from there.
                repeatMode = audioService.getRepeatMode();
            } else {
                // Otherwise, use the default off mode.
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        final SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            final String stringValue = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(stringValue);
        }
        return repeatMode;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * own preferences, together with the list's playback state and current index.
     * restoreListPosition reads back only the row.
     */
    private void saveListPosition() {
        if(layoutManager == null) {
            return;
        }
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }
        final SharedPreferences config = getPreferences(Context.MODE_PRIVATE);
        if(config != null) {
            SharedPreferences.Editor editor = config.edit();
            if(editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                if(playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when none is stored.
     */
    private void restoreListPosition() {
        final SharedPreferences config = getPreferences(Context.MODE_PRIVATE);
        if(config != null) {
            final int firstVisibleItem = config.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the
     * current track and player state when it replaces the service's list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a list there is nothing to hand over.
        if(audioService == null || newPlaylist == null) {
            return;
        }
        final Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null) {
            // Index mapping runs only when the service's list is not equal to the activity's
            // playlist field; when called from the receiver, that field already holds the new
            // list.
            if(!servicePlaylist.isEqualTo(playlist)) {
                // A service on an unrelated playlist keeps it: the method returns before any
                // hand-over.
                if(!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service list's current index is kept only while it still points at the
                // service's current item. Otherwise that item is looked up in the new list, first
                // with indexOf and then by URL; for example, a track that moved from index 2 to 5
                // when the list was expanded is found at 5.
                int trackIndex = servicePlaylist.getCurrentIndex();
                if(trackIndex == -1 || !AudioItem.isSameItem(
                        servicePlaylist.getItem(trackIndex),
                        audioService.getCurrentItem())) {
                    // See if we can map to the service's current item.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        trackIndex = newPlaylist.indexOf(currentItem);
                        if(trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                // An index of -1, or one outside the new list, leaves the new list's current index
                // unchanged.
                if(newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // Playback state is copied whenever the service has a list, so the new list shows it
            // as playing or paused at once.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // When the service had no list, the new list is handed over without any index mapping or
        // state copy.
        audioService.setPlaylist(newPlaylist);
        // playbackIndex is reset to 0 on every hand-over of a playlist in this class. The track to
        // play travels separately in the TRACK_INDEX extra of the play intent.
        audioService.playbackIndex = 0;
    }

    @Override
    public void onTrackClick(int itemIndex) {
        // Negative indexes are ignored; 0 is a valid track.
        if(itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. Every entry uses its action as the group id and the track
     * index as the item id, and onContextItemSelected uses that item id to find the track.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int itemIndex) {
        // No menu at all for an index outside the list.
        if(playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }
        final AudioItem item = playlist.getItem(itemIndex);
        // Track info is offered only when the item exists; otherwise the header falls back to a
        // generic title.
        if(item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(MENU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        final int order = 0;
        // Only offer the ringtone item when the device has telephony.
        if(showRingtoneItem && hasTelephony()) {
            // hasTelephony counts a device without a TelephonyManager as having telephony, so only
            // a device that reports PHONE_TYPE_NONE loses this entry.
            contextMenu.add(MENU_RINGTONE, itemIndex, order, R.string.audio_context_menu_ringtone);
        }
        if(showNotificationItem) {
            contextMenu.add(MENU_NOTIFICATION, itemIndex, order, R.string.audio_context_menu_notification_sound);
        }
        if(showAlarmItem) {
            contextMenu.add(MENU_ALARM, itemIndex, order, R.string.audio_context_menu_alarm_sound);
        }
        if(showShareItem) {
            contextMenu.add(MENU_SHARE, itemIndex, order, R.string.audio_context_menu_share);
        }
        // Cache entries appear only for cacheable, non-live tracks, in three exclusive sets: play
        // offline and remove when the file is cached; cancel while the track is queued or
        // downloading; otherwise the two download choices. With the cache service unbound,
        // cacheItem is null and the download choices are shown.
        if(item != null && item.isCacheable() && !item.type.isLive()) {
            final CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.url) : null;
            if(audioCacheService != null && audioCacheService.hasFile(item.url)) {
                contextMenu.add(MENU_PLAY_OFFLINE, itemIndex, order, R.string.audio_context_menu_play_offline);
                contextMenu.add(MENU_REMOVE_FROM_CACHE, itemIndex, order, R.string.audio_context_menu_remove_from_cache);
            } else if(cacheItem != null && (cacheItem.state == CacheItem.State.QUEUED || cacheItem.state == CacheItem.State.DOWNLOADING)) {
                contextMenu.add(MENU_CANCEL_DOWNLOAD, itemIndex, order, R.string.audio_context_menu_cancel_download);
            } else {
                contextMenu.add(MENU_DOWNLOAD, itemIndex, order, R.string.audio_context_menu_download);
                contextMenu.add(MENU_DOWNLOAD_THEN_PLAY, itemIndex, order, R.string.audio_context_menu_download_and_play);
            }
        }
        // Restart resets the stored progress through the cache service, so it is offered only with
        // that binding.
        if(isCacheServiceBound) {
            contextMenu.add(MENU_RESTART, itemIndex, order, R.string.audio_context_menu_restart);
        }
        // Pause and stop appear only when this list is the service's and this item is the
        // service's current one.
        if(item != null && isCurrentPlaylistPlaying() && AudioItem.isSameItem(item, audioService.getCurrentItem())) {
            contextMenu.add(MENU_PAUSE, itemIndex, order, R.string.audio_context_menu_pause);
            contextMenu.add(MENU_STOP, itemIndex, order, R.string.audio_context_menu_stop);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Context items carry the track index as the item id and the action as the group id; see
        // onCreateTrackMenu.
        final int itemIndex = menuItem.getItemId();
        // An item id of -1 cannot come from onCreateTrackMenu, which only adds valid track
        // indexes; 0 is a valid track.
        if(itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int menuId = menuItem.getGroupId();
        switch(menuId) {
        case MENU_RINGTONE: {
                if(showRingtoneItem) {
                    // Write-settings approval is sought first and storage permission second. Each
                    // step stores the action and track in the pending fields so the next step can
                    // pick them up.
                    if(canWriteSettings()) { // Check if we have permission(s).
                        requestStoragePermissionForRingtone(REQUEST_CODE_SET_RINGTONE,
                            itemIndex);
                    } else { // Always ask for write settings before we ask for storage.
                        requestWriteSettingsForRingtone(REQUEST_CODE_SET_RINGTONE,
                            itemIndex);
                    }
                }
            }
        break;
        case MENU_NOTIFICATION: {
                if(showNotificationItem) {
                    if(canWriteSettings()) { // Check if we have permission(s).
                        requestStoragePermissionForRingtone(REQUEST_CODE_SET_NOTIFICATION,
                            itemIndex);
                    } else { // Always ask for write settings before we ask for storage.
                        requestWriteSettingsForRingtone(REQUEST_CODE_SET_NOTIFICATION,
                            itemIndex);
                    }
                }
            }
        break;
        case MENU_ALARM: {
                if(showAlarmItem) {
                    if(canWriteSettings()) { // Check if we have permission(s).
                        requestStoragePermissionForRingtone(REQUEST_CODE_SET_ALARM,
                            itemIndex);
                    } else { // Always ask for write settings before we ask for storage.
                        requestWriteSettingsForRingtone(REQUEST_CODE_SET_ALARM,
                            itemIndex);
                    }
                }
            }
        break;
        // Share builds the text from the chosen track and falls back to the station name when that
        // text is empty. With no playlist or no item, an error toast is shown and nothing is sent.
        case MENU_SHARE: {
                if(showShareItem) {
                    Intent intent = null;
                    String text = "";
                    if(playlist != null) {
                        final AudioItem item = playlist.getItem(itemIndex);
                        if(item != null) {
                            text = buildNowPlayingText(item);
                            if(text.length() == 0) {
                                text = getString(R.string.listening_to,
                                    StationNames.getName(this, startIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
        break;
        case MENU_TRACK_INFO: {
                if(playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        // Only the item is stored here; onPrepareDialog, triggered by showDialog,
                        // picks and starts the lookup.
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
        break;
        // With the cache service unbound, the download is requested by starting that service with
        // a DOWNLOAD intent and autoplay off; when it is bound, download is called directly. Live
        // or non-cacheable items are ignored.
        case MENU_DOWNLOAD: {
                if(playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if(item.isCacheable()) {
                            if(!item.type.isLive()) {
                                if (audioCacheService == null) {
                                    final Intent downloadIntent
                                        = new Intent("com.ixlerel.dev6880.app709388.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI",
                                        item.url);
                                    downloadIntent.putExtra("com.ixlerel.dev6880.app709388.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.download(item.url);
                                }
                            }
                        }
                    }
                }
            }
        break;
        // Downloads a track and plays it once the cache service is done. A PendingIntent to
        // AudioService's play action carries the track index, playlist id, manager key prefix,
        // title and a nested PendingIntent wrapping the manager's load intent for this playlist
        // file. The cache service receives it either through startDownload or inside a DOWNLOAD
        // intent with autoplay on.
        case MENU_DOWNLOAD_THEN_PLAY: {
                if(playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if(item.isCacheable()) {
                            if(!item.type.isLive()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodeGenerator. The system matches PendingIntents without
                                // comparing extras, and with flags 0 a match would return the
                                // existing one with its old track index.
                                final int requestCode = RequestCodeGenerator.next();
                                final Playlist playlist = this.playlist;
                                final String theTitle = item.title;
                                Intent playIntent = new Intent("com.ixlerel.dev6880.app709388.audio.action.PLAY", null,
                                    this, AudioService.class);
                                playIntent.putExtra("com.ixlerel.dev6880.app709388.extra.TRACK_INDEX", itemIndex);
                                playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.ixlerel.dev6880.app709388.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.ixlerel.dev6880.app709388.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1594280624_9625566930_PlaylistManager.getKeyPrefix());
                                if (theTitle != null && !theTitle.isEmpty()) {
                                    playIntent.putExtra("com.ixlerel.dev6880.app709388.extra.TITLE", theTitle);
                                }
                                final Intent loadIntent = Audioplayer_1594280624_9625566930_PlaylistManager
                                    .createLoadIntent(this, "Audioplayer_1594280624_9625566930_playlist.json");
                                final PendingIntent pendingLoadIntent
                                    = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.ixlerel.dev6880.app709388.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);
                                PendingIntent pi = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                                // A null PendingIntent ends the flow with an error toast, and
                                // nothing is downloaded.
                                if(pi != null) {
                                    if(audioCacheService != null) {
                                        audioCacheService.startDownload(item.url, false, true, pi);
                                    } else {
                                        final Intent downloadIntent
                                            = new Intent("com.ixlerel.dev6880.app709388.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI",
                                            item.url);
                                        downloadIntent.putExtra("com.ixlerel.dev6880.app709388.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.ixlerel.dev6880.app709388.extra.AUTOPLAY_INTENT",
                                            pi);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        break;
        // Both choices send the same request through playTrackAt.
        case MENU_PLAY:
        case MENU_PLAY_OFFLINE:{
                playTrackAt(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        break;
        // Pause and stop act only when the service holds this list and the index is playable; they
        // send the service's own pause or stop action as an intent.
        case MENU_PAUSE: {
                if(audioService != null && playlist != null) {
                    final boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isPlayable(itemIndex);
                    if(isPlaying) {
                        audioService.playbackIndex = 0;
                        audioService.setAutoplay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        break;
        case MENU_STOP: {
                if(audioService != null && playlist != null) {
                    final boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isPlayable(itemIndex);
                    if(isPlaying) {
                        audioService.playbackIndex = 0;
                        audioService.setAutoplay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        break;
        // When this list is the service's, Restart rewinds to 0 and clears the stored cache
        // progress for the track. Otherwise it only clears the stored progress, which needs the
        // cache service. Any change redraws the list.
        case MENU_RESTART: {
                if(audioService != null && playlist != null) {
                    boolean newTrackSelected = false;
                    final boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isPlayable(itemIndex);
                    if(isPlaying) {
                        audioService.playbackIndex = 0;
                        audioService.setAutoplay(false);
                        // Rewind the current track.
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        newTrackSelected = true;
                    } else {
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            newTrackSelected = true;
                        }
                    }
                    if(newTrackSelected) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        break;
        // Removal goes through a DELETE intent when the cache service is unbound, and through
        // deleteCached when it is bound.
        case MENU_REMOVE_FROM_CACHE: {
                if(playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (audioCacheService == null) {
                            final Intent deleteIntent
                                = new Intent("com.ixlerel.dev6880.app709388.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev6880.app709388.extra.FROM_URI",
                                item.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCached(item.url);
                        }
                    }
                }
            }
        break;
        // Cancelling needs a bound cache service; without one the selection does nothing.
        case MENU_CANCEL_DOWNLOAD: {
                if(playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
            }
        break;
        default:
            return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports the selection as consumed, even when its checks let nothing
        // happen.
        return true;
    }

    /**
     * Approval for writing system settings exists from API 23 (Build.VERSION_CODES.M); below that,
     * writing is always allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True when no TelephonyManager is available or when the phone type is anything other than
     * PHONE_TYPE_NONE, so a device counts as lacking telephony only when it reports so.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager
            = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded list replaces the activity's
     * list, receives the stored modes, is reconciled with the service and is shown. NOT_LOADED
     * starts an expansion from resources. An ERROR carrying ERROR_EXPANDING stops the refresh
     * animation, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: true when the service has no list or
                // holds the one being replaced, so the new list follows it into the service.
                boolean isPlaying = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the assignment below, so the stored preferences, not the
                // loaded file's values, are applied to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode(); // Load list from manager.
                final Playlist activePlaylist = Audioplayer_1594280624_9625566930_PlaylistManager.getCurrentPlaylist();
                if(activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service may still run the old list; syncServicePlaylist moves its
                    // current track and state onto the new one.
                    syncServicePlaylist(playlist);
                    refreshListAdapter();
                    updateModeIndicators();
                    // Saving also makes the new list the manager's current playlist.
                    savePlaylist();
                    // This hand-over happens even when syncServicePlaylist returned early, as long
                    // as the service held the replaced list or no list.
                    if(isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackIndex = 0;
                    }
                    // Redrawn because the service may now be on the new list.
                    updatePlaybackUi();
                    if(audioService != null) {
                        // Resume time blinking for paused audio service.
                        if(isCurrentPlaylistPlaying()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if("com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved list to load, so the list is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else if("com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as for PLAYLIST_LOADED, except that there is no save request here
                // (startPlaylistExpand already asks the manager to save after expanding) and no
                // playback UI refresh.
                boolean isPlaying = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode(); // Load list from manager.
                final Playlist activePlaylist = Audioplayer_1594280624_9625566930_PlaylistManager.getCurrentPlaylist();
                if(activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshListAdapter();
                    updateModeIndicators();
                    if(isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackIndex = 0;
                    }
                }
                // Stopped even when no list came back.
                stopRefreshAnimation();
            } else if("com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status
                    = intent.getStringExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws for a status string that names no PlaylistStatus; any status
                    // other than ERROR_EXPANDING is ignored.
                    switch(PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Turns the audio service's broadcasts into screen updates. Every broadcast is dropped while
     * the service holds a list other than this activity's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(!isCurrentPlaylistPlaying()) {
                return;
            }
            if(BROADCAST_STATE_CHANGED.equals(action)) {
                final String state = intent.getStringExtra(EXTRA_STATE);
                final int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws if the state extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, and resets the position
                    // to 0:00 before any position arrives.
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlinker();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing does a full refresh, which also sets the seek range from the new
                    // duration and, while playing, restarts the once-a-second updater.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlinker();
                        break;
                    }
                    // Paused shows the play button and blinks the time until a later state stops
                    // the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start time blinking for paused audio service.
                        if(timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls the cached seek bar, so it is looked up again here.
                        if(seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlinker();
                        // The title is blanked only when it shows something other than no_track,
                        // so the idle text stays.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Row states change with playback, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if(BROADCAST_POSITION_CHANGED.equals(action)) {
                // Positions use the same unit as the seek bar's range, which updatePlaybackUi sets
                // from getDuration.
                if(seekBar != null) {
                    final int newPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if(BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty or missing text shows no_track.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if(audioService != null
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Ignore text that arrives after the service has stopped.
                    text = "";
                }
                setTrackTitleText(text);
            } else if(BROADCAST_TRACK_CHANGED.equals(action)) {
            }
            else if(BROADCAST_ERROR.equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it is.
                final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if(errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.ixlerel.dev6880.app709388.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.ixlerel.dev6880.app709388.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Returns audio_event: the word Audio lowercased, plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1594280624_9625566930_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedActivityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the views and decides how the playlist is obtained. Services are not bound yet,
     * because onStart does that, so a pending auto-play track waits until both the playlist and
     * the service connection exist, whichever comes later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1594280624_9625566930_activity_title);
        final ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            if(musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields for updatePlayPauseButtons; every control sends its
        // clicks to onClick.
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler, which is used without a null check here and in
        // several handlers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(startIndex == -1) {
            startIndex = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoActive;
        // After recreation, the info dialog flags and texts, the title text and the refresh flags
        // come back from the bundle; a pending lookup item also counts as an active info dialog.
        if(savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            isShowingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written back to the view, so a rotation keeps it;
            // updatePlaybackUi leaves it in place unless it is no_track.
            if(statusText != null) {
                setTrackTitleText(statusText);
            }
            isRefreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        final Intent intent = getIntent();
        if(intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Unless the manager is already loading or expanding, expandable tracks go through the
        // playlist manager service. Otherwise the list is built directly from the resource arrays.
        if(!Audioplayer_1594280624_9625566930_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable tracks go through the manager. The saved list is loaded with a one-day
            // age limit, or 0 while an info dialog was open or pending, and the answer arrives
            // through PlaylistManagerReceiver.
            playlistIsExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audioplayer_1594280624_9625566930_track_types,
                    R.array.Audioplayer_1594280624_9625566930_track_files);
            if(playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!isShowingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Otherwise the list is built synchronously from the four resource arrays, with
                // the stored modes and this class's name as id, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audioplayer_1594280624_9625566930/playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audioplayer_1594280624_9625566930_track_files,
                        R.array.Audioplayer_1594280624_9625566930_track_titles,
                        R.array.Audioplayer_1594280624_9625566930_track_descriptions,
                        R.array.Audioplayer_1594280624_9625566930_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshListAdapter();
            }
        } else {
            // The manager is already busy. A fresh start recomputes the expandable flags, while
            // after recreation they came from the bundle; the list arrives through
            // PlaylistManagerReceiver.
            if(savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audioplayer_1594280624_9625566930_track_types,
                        R.array.Audioplayer_1594280624_9625566930_track_files);
            }
            if(Audioplayer_1594280624_9625566930_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks for the toolbar theme's default color.
        applyThemeColor(-1);
    }

    /**
     * Binds AudioService unless it is bound or binding, binds AudioCacheService, registers each of
     * the three receivers once, and draws the idle state until the audio connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if(!isAudioServiceBound && !isBindingAudioService) {
            isBindingAudioService = true;
            Intent intent
                = new Intent("com.ixlerel.dev6880.app709388.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's return value stands for the binding until the connection arrives; a false
        // return leaves the flag false.
        if(!isCacheServiceBound) {
            isCacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6880.app709388.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev6880.app709388.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Redraws the seek bar, times, title and buttons. When a service holds this list they follow
     * the service, and the seek listener forwards the user's drags to it; otherwise everything
     * shows the idle state and the list is redrawn.
     */
    private void updatePlaybackUi() {
        // Looked up on each call, because onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // When hasTrack is false the bar stays enabled at 0, without a range or times.
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // After screen rotated, title may be restored from instance state.
                    if(trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    // -1 from getPosition or getDuration shows 0:00.
                    final int position = audioService.getPosition();
                    String positionText = "0:00";
                    if(position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionText);
                    final int duration = audioService.getDuration();
                    String durationText = "0:00";
                    if(duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationText);
                    // The updater reposts itself only while playing, so it is started here only in
                    // that state.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position,
                        boolean fromUser) {
                        // A user's drag seeks only when this list is the service's; the label
                        // follows the drag either way.
                        if(fromUser && audioService != null) {
                            // Do not attempt seek if controlling another playlist.
                            if(isCurrentPlaylistPlaying()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                });
                // audioService is non-null here because this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTimeText(String totalTime) {
        if(timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if(timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String positionInfo) {
        if(timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(positionInfo);
        }
    }

    private void setTrackTitleText(String title) {
        // Stored even when the view is missing, so the text survives in instance state and in
        // later title checks.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Tests list identity only: a paused or stopped service on this list also counts, and a
     * service holding another list does not.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Also forces the label visible, so stopping mid-blink does not leave the time hidden; before
     * the label is found there is nothing to restore.
     */
    private void stopTimeBlinker() {
        if(timeBlinker == null || timeCurrentView == null) {
            return;
        }
        timeBlinker.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service playing another list still gets the play button here. Afterwards exactly one
        // of play and pause is visible, when both views exist.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null){
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null){
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty messages are ignored; later messages reuse the same Toast.
     */
    private void showToast(String messageText) {
        if(messageText == null || messageText.length() == 0) {
            return;
        }
        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(toast != null) {
            toast.setText(messageText);
            toast.show();
        }
    }

    /**
     * The manager's current playlist is set before the SAVE intent goes out. Completion comes back
     * as PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.action.SAVE", null,
            this, Audioplayer_1594280624_9625566930_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6880.app709388.PlaylistManager.extra.FILENAME", "Audioplayer_1594280624_9625566930_playlist.json");
        Audioplayer_1594280624_9625566930_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a track to SetRingtoneService after checks made in this order: external storage
     * mounted, a playlist present, a valid index with an item, a non-live track, and telephony for
     * the ringtone type. Each failure shows its own toast; an index of -1 fails the index check
     * and shows the could-not-get-item toast.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if(item != null) {
                    if(item.type.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev6880.app709388.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev6880.app709388.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev6880.app709388.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts in setRingtoneOrSound.
     */
    private String getRingtoneTypeName(int type) {
        final int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Any type other than ringtone, notification or alarm throws, including from
                // the toast paths in setRingtoneOrSound.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }
        final int id = v.getId();
        // Play hands the list to the service and plays its current index, or 0 without a list.
        // Unlike playTrackAt it neither binds the service nor checks the adapter, so without a
        // service nothing happens.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playbackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev6880.app709388.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.prev) {
            // Prev and next go to the service when it holds this list. Otherwise only the list's
            // own position moves and the rows are redrawn, without starting playback.
            if(isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            String toastMessage;
            ShuffleMode shuffleMode;
            // Shuffle toggles between the two modes; any mode other than SEQUENTIAL counts as on
            // and switches to SEQUENTIAL.
            if(getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                shuffleMode = ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, toastMessage);
        } else if(id == R.id.indicator_repeat) {
            String toastMessage;
            RepeatMode repeatMode;
            RepeatMode oldRepeatMode = getRepeatMode();
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unknown mode
            // leaves everything unchanged.
            switch(oldRepeatMode) {
            case OFF: {
                    repeatMode = RepeatMode.ONE_TRACK;
                    toastMessage = getString(R.string.repeating_current_song);
                }
                break;
            case ONE_TRACK: {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    toastMessage = getString(R.string.repeating_all_songs);
                }
                break;
            case ALL_TRACKS: {
                    repeatMode = RepeatMode.OFF;
                    toastMessage = getString(R.string.repeat_is_off);
                }
                break;
            default:
                return;
            }
            setRepeatMode(repeatMode, toastMessage);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the options menu. The share action is forced into the toolbar with a fixed icon, and
     * the refresh item is kept only while needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add menu item for Share option.
        boolean shareActionAdded = false;
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionAdded = shareItem != null;
                if(shareActionAdded) { // Show a consistent Share icon.
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Show a progress in as action bar if we are about to refresh our list.
        if(needRefreshAction) {
            // The item exists only from this point, so a refresh requested earlier and recorded in
            // isRefreshAnimating is started here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(isRefreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise the start is recorded
     * in isRefreshAnimating for onCreateOptionsMenu, so the flag ends up true only while a start
     * is deferred.
     */
    private void startRefreshAnimation() {
        boolean startPending = false;
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startPending = true;
        }
        isRefreshAnimating = startPending;
    }

    /**
     * Clears any deferred start as well as the running animation.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        isRefreshAnimating = false;
    }

    /**
     * Checks the submenu items that match the current modes; an unknown shuffle mode marks on, and
     * an unknown repeat mode marks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Mark selected shuffle mode.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            final SubMenu submenu = shuffleMenu.getSubMenu();
            if(submenu != null) {
                int id = R.id.shuffle_mode_on;
                ShuffleMode shuffleMode = getShuffleMode();
                switch(shuffleMode) {
                case SEQUENTIAL:
                    id = R.id.shuffle_mode_off;
                    break;
                default:
                case SHUFFLE:
                    break;
                }
                final MenuItem menuItem = submenu.findItem(id);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // Mark selected repeat mode.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            final SubMenu submenu = repeatMenu.getSubMenu();
            if(submenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                case OFF:
                    break;
                }
                final MenuItem menuItem = submenu.findItem(id);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false value also passes the item on to super: the shuffle items always do this, and
        // the repeat items do it when there is no playlist.
        boolean processed = true;
        switch(item.getItemId()) {
        // This item only shows a toast.
        case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
        // The share text comes from the service's current track title, unless that is empty or
        // no_track, plus the track's URL when it has a location. Without a service track it is
        // built from the list's current item, and when it is still empty the station name is used.
        // Unlike the per-track share, it is sent even with no playlist.
        case R.id.share: {
            String messageText = "";
            if(audioService != null && audioService.hasTrack()) {
                final String trackTitle = audioService.getTrackTitle();
                if(trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track)) ) {
                    messageText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.hasLocation()) {
                    if(messageText.length() > 0) {
                        messageText = messageText + " ";
                    }
                    messageText = messageText + currentItem.url;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentTrack = playlist.getCurrentItem();
                messageText = buildNowPlayingText(currentTrack);
            }
            if(messageText.length() == 0) {
                messageText = getString(R.string.listening_to, StationNames.getName(this, startIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, messageText);
            startActivity(intent);
            }
            break;
        case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                processed = false;
            }
            break;
        case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                processed = false;
            }
            break;
        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                processed = false;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                processed = false;
            }
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                processed = false;
            }
            break;
        case R.id.stop:
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        // The scroll position is saved first, so the expanded list reopens at the same row through
        // refreshListAdapter.
        case R.id.refresh: {
            saveListPosition();
            startPlaylistExpand();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            }
            break;
        default:
            processed = false;
            break;
        }
        // A handled item skips super; unhandled items fall through to it.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the state that onCreate reads back, under the same keys. The info dialog's scroll
     * offset is captured from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", isShowingTrackInfo);
        if(isShowingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", isRefreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * The list position is saved on every pause, so a later refresh or recreation can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when an instance is
        // retained.
        isRetainingInstance = false;
    }

    /**
     * For manager-backed lists, the stored status decides what happens: EXPANDED expands again
     * from resources, SAVED reloads with a one-day age limit, and any other status leaves the list
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistIsExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audioplayer_1594280624_9625566930_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // Check for changes within one day.
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved on stop unless the manager is already saving or expanding it.
        if(playlistIsExpandable && !Audioplayer_1594280624_9625566930_PlaylistManager.isSavingOrExpanding(this)){
            savePlaylist();
        }
        // Cancelling the sync task here means its onPostExecute no longer touches the list after
        // the activity stops.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A completed binding and one still pending are unbound. The binding flag is cleared along
        // with it so the next onStart binds again.
        if(isAudioServiceBound || isBindingAudioService) {
            unbindService(audioServiceConnection);
            isAudioServiceBound = false;
            isBindingAudioService = false;
        }
        // isCacheServiceBound also holds bindService's return value, so a binding that never
        // connected is unbound as well.
        if(isCacheServiceBound) {
            unbindService(cacheServiceConnection);
            isCacheServiceBound = false;
        }
        // The receivers are dropped on stop, so no broadcast reaches a stopped activity; onStart
        // registers fresh ones.
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are cleared so that onStart and the receivers look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Creates the managed dialogs. The info dialog inflates its view into trackInfoView, and OK or
     * cancel marks it as no longer showing. The progress dialog's cancel handler cancels the
     * lookup, clears the pending item and removes the dialog, but only while a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
        case DIALOG_TRACK_INFO: {
            LayoutInflater inflater
                = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    isShowingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isShowingTrackInfo = false;
                }
            });
            dialog = builder.create();
            }
            break;
        case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills every section from
     * the trackInfo fields and hides the heading, divider and text of each empty one. For the
     * progress dialog it starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO) {
            if(isShowingTrackInfo && trackInfoView != null) {
                TextView titleTextView
                    = trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null) {
                    // A missing or empty title shows track_has_no_title.
                    String titleTextViewText = trackInfoTitle;
                    final boolean hasTitle = titleTextViewText != null
                            && titleTextViewText.length() > 0;
                    if(!hasTitle) {
                        titleTextViewText = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(titleTextViewText);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore scroll y position, if available.
                        // Post to make sure the views are ready to hold the parameters.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Posted so that the scroll runs after layout, when the scroll view can
                        // reach the saved offset; only the description section restores scrolling.
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if(item != null) {
                // Live sources are queried only when differsFromLastBadHtml is true; otherwise an
                // empty result is shown at once.
                if(item.type.isLive()) {
                    // differsFromLastBadHtml is false for a null URL or one equal to lastBadHtml,
                    // and in either case the dialog opens at once with an empty result.
                    if(differsFromLastBadHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        ShoutcastInfoTask.Callback callback = new TrackInfoLoadCallback(this, item);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.url });
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoReadyListener(this, item);
                    // Local items are read as assets, with the playlist folder prefixed when one
                    // is set. A missing asset shows the item's info without tags instead of failing.
                    if (item.isLocalAsset()) {
                        // The task is recorded before execute so that the progress dialog's cancel
                        // handler can reach it.
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        try {
                            String assetPath = item.url;
                            final String folder = playlist.folder;
                            // For folder F and URL a.mp3 the asset path is F/a.mp3; an empty or
                            // null folder leaves the URL as it is.
                            if(folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd also throws for an asset stored compressed in the package,
                            // and that lands in the same catch.
                            AssetFileDescriptor fd = this.getAssets().openFd(assetPath);
                            fileTask.execute(new AssetFileDescriptor[] { fd });
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other non-live item is read from its URL.
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[] { item.url });
                    }
                }
            } else { // Could not create track info, show the failure toast.
                // With no pending item, the failure runnable is posted instead of a lookup.
                if(handler != null) {
                    handler.post(new TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    /**
     * Sets isRetainingInstance before returning the superclass's retained object; onPause clears
     * it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Loads the ad into the content container once the delayed load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer
            = findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adContainer);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A running lookup is cancelled, and the pending item and the service reference are dropped,
     * before the superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }
}
