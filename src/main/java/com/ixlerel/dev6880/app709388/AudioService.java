/*
 * Keeps one MediaPlayer at a time for the current track of the current Playlist. Control comes in
 * through the actions handled in onStartCommand and through handOver, which posts playlists loaded
 * elsewhere onto the main thread. play releases the old player, builds a new one and prepares it
 * asynchronously; trackPrepared then seeks to the stored position and starts. Each track's
 * position is kept in the AudioCacheService map named by CACHE_FILE, and only for entries that map
 * already holds. Every state change is copied into the playlist and sent as a local broadcast; the
 * static instance lets the static handOver reach the running service.
 */
package com.ixlerel.dev6880.app709388;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a {@link Playlist} with a MediaPlayer: assets under the playlist's folder, files the audio
 * cache holds, and remote URLs (streaming). Started by the screens' action intents and bound
 * through {@link ServiceBinder}; it tells what it does through local broadcasts.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from play until onPrepared. Paused is reached only from Playing, through
     * pause.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ixlerel.dev6880.app709388.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The cache file both screens make AudioCacheService's current one. */
    static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 0x417564;

    /**
     * Set in onCreate, and cleared in onDestroy only while it still refers to this service.
     */
    private static volatile AudioService instance;

    /** The index PLAY and autoplay start from when no TRACK_INDEX says otherwise. */
    public int playbackIndex;
    /**
     * Set when a PLAY intent asks for another screen's list, or through setAutoplay;
     * playlistArrived uses it up once.
     */
    private boolean autoplay;
    /**
     * When null, any arriving playlist is accepted while autoplay is on.
     */
    private String awaitedPlaylistId;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Written by setDataSource; it only counts while mediaPlayer is non-null, which isStreaming
     * checks.
     */
    private boolean streaming;
    /**
     * Lets stopForegroundNotification skip stopForeground when the service never went into the
     * foreground.
     */
    private boolean foreground;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // handOver posts to this handler, so playlistArrived runs on the main thread whatever
        // thread delivered the playlist.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // The position must be stored before releasePlayer, because storePosition reads it from
        // the live player through hasTrack.
        storePosition();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any action not listed here, ACTION_START included, go through no
        // branch and only return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A new track is played only when advance returns true; otherwise nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it, so no null-intent restart
        // follows.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        // -1 means the intent named no track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another screen's list: have it loaded, and play the track once it arrives.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                awaitedPlaylistId = playlistId;
                // A missing index (-1) becomes 0, so the awaited list starts from its first track.
                playbackIndex = Math.max(index, 0);
                autoplay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Autoplay is turned off so that a later arrival of the list does not start it
                    // after the request failed.
                    autoplay = false;
                    broadcastError(e.getMessage());
                }
            }
            // It returns even when there is no load intent, so a PLAY for an unknown list that has
            // no loader plays nothing.
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // For example, before any track has played the current index is not valid, so
            // playbackIndex (0 by default) is used.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : playbackIndex;
        }
        // Same index, same item and a live player: a paused track resumes and a preparing or
        // playing one is left alone. A stopped or finished track has no player, so it is restarted
        // through play.
        if (mediaPlayer != null && index == playlist.getCurrentIndex() && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            if (isActive()) {
                return;
            }
        }
        play(index);
    }

    /** Hands a playlist a manager has loaded to the running service, which plays it if it waits for it. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A playlist that arrives while no service is running is dropped.
     */
    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    private void playlistArrived(Playlist arrived) {
        // A list that arrives while autoplay is off, or whose id differs from the awaited one, is
        // ignored entirely and does not even replace the current playlist.
        if (autoplay && (awaitedPlaylistId == null || awaitedPlaylistId.equals(arrived.id))) {
            autoplay = false;
            awaitedPlaylistId = null;
            setPlaylist(arrived);
            play(playbackIndex);
        }
    }

    /** Whether a playlist arriving through onPlaylistLoaded/onPlaylistExpanded starts playing. */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
        if (!autoplay) {
            awaitedPlaylistId = null;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** A track is loaded (prepared): it has a duration and a position. */
    public boolean hasTrack() {
        // Preparing is excluded because the player has no duration or position until onPrepared.
        return mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** Preparing or playing. */
    public boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** The current track plays from a remote URL, not from an asset or a cached file. */
    public boolean isStreaming() {
        return mediaPlayer != null && streaming;
    }

    public int getDuration() {
        return hasTrack() ? mediaPlayer.getDuration() : 0;
    }

    public int getPosition() {
        // -1 marks "no track", which differs from a real position of 0.
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            mediaPlayer.seekTo(position);
            broadcastPosition(position);
        }
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An untitled item shows its url.
        return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.url;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    private void play(int index) {
        // The outgoing track's position is saved while its player still exists, and only then is
        // the player released.
        storePosition();
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // This covers both a missing playlist and no item at that index; playback stops and an
        // error is broadcast.
        if (item == null) {
            currentItem = null;
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Each listener compares against mediaPlayer, so callbacks from a player that was
                // since released or replaced are ignored; releasePlayer sets the field to null
                // first for this reason.
                if (mp == mediaPlayer) {
                    trackPrepared();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mediaPlayer) {
                    onTrackEnded();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer) {
                    fail("Unable to play " + currentItem.url + " (" + what + ", " + extra + ")");
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener for it.
                return true;
            }
        });
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        setState(PlaybackState.Preparing);
        broadcastNowPlaying(getTrackTitle());
        try {
            setDataSource(player, item);
            // Returns at once; the result arrives in onPrepared, which calls trackPrepared.
            player.prepareAsync();
            // Reached only if setting the source and preparing did not throw; a failure goes to
            // fail, which leaves the foreground.
            startForegroundNotification();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        streaming = false;
        if (item.isLocalAsset()) {
            // For example, folder "music" and url "a.mp3" open the asset "music/a.mp3"; with no
            // folder, the url is the asset path.
            String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // A cached file is used only for a non-live track that is marked downloaded and whose file
        // still exists; anything else streams from the url.
        if (cache != null && !item.type.isLive() && cache.isDownloaded(item.url)) {
            String path = cache.getFilePath(item.url);
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                player.setDataSource(path);
                return;
            }
        }
        streaming = true;
        player.setDataSource(item.url);
    }

    private void trackPrepared() {
        int position = storedPosition();
        // The stored position is used only if it falls inside the track. For example, 30000 ms in
        // a 180000 ms track starts at 30 s.
        if (position > 0 && position < mediaPlayer.getDuration()) {
            mediaPlayer.seekTo(position);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        broadcastPosition(position > 0 ? position : 0);
    }

    private void resume() {
        // Called only from onPlay, once state is Paused and the same player is still held.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        startForegroundNotification();
        broadcastPosition(mediaPlayer.getCurrentPosition());
    }

    private void pause() {
        // Pausing while Preparing or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            storePosition();
            setState(PlaybackState.Paused);
            // false keeps the notification on screen while the service leaves the foreground.
            stopForegroundNotification(false);
        }
    }

    private void stop() {
        storePosition();
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForegroundNotification(true);
        // The service also stops itself, so a later PLAY has to start it again.
        stopSelf();
    }

    private void onTrackEnded() {
        // The next play of this track starts from its beginning.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && cache.hasItem(currentItem.url)) {
            cache.setProgress(currentItem.url, 0);
        }
        releasePlayer();
        // If advance gives no next track, playback ends in Stopped and the notification is
        // removed.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            setState(PlaybackState.Stopped);
            stopForegroundNotification(true);
        }
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForegroundNotification(true);
        broadcastError(message);
    }

    /** The position the cache holds for the current track, 0 when none. */
    private int storedPosition() {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Live tracks never resume from a stored position.
        if (cache == null || currentItem == null || currentItem.type.isLive() || !cache.hasItem(currentItem.url)) {
            return 0;
        }
        CacheItem item = cache.getItem(currentItem.url);
        return item != null ? item.progress : 0;
    }

    /** Keeps the current position in the cache entry of the current track. */
    private void storePosition() {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Positions are saved only for a prepared, non-live track that already has an entry in the
        // cache.
        if (cache != null && hasTrack() && !currentItem.type.isLive() && cache.hasItem(currentItem.url)) {
            cache.setProgress(currentItem.url, mediaPlayer.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            // The field is cleared before release, so listeners from this player fail their mp ==
            // mediaPlayer check.
            mediaPlayer = null;
            player.release();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so anyone holding the playlist sees it too.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    private void startForegroundNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O on, the notification needs a channel; it is created once and reused after
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setOngoing(true);
        // Calling this again for each new track, with the same id, updates the shown title.
        startForeground(NOTIFICATION_ID, builder.build());
        foreground = true;
    }

    private void stopForegroundNotification(boolean removeNotification) {
        if (foreground) {
            stopForeground(removeNotification);
            foreground = false;
        }
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void broadcastNowPlaying(String text) {
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Receivers see these broadcasts only if their intent filters include CATEGORY_DEFAULT,
        // because each category of an intent must be matched by the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
