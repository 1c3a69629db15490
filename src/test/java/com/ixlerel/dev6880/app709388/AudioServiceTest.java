/*
 * Drives AudioService inside Robolectric by delivering start-command intents, then checks its
 * playback state, current index, title, position and the state broadcasts it sends. setUp makes
 * every media source report a 1000 ms length, records the STATE extra of each local broadcast into
 * states, and creates the service once per test. send delivers one action and idles the main
 * looper, so queued work finishes before the asserts run. The tests cover play, pause, resume and
 * stop; resuming from a cached position; repeat and shuffle navigation; and playing a track of a
 * list that a separate manager service must load first.
 */
package com.ixlerel.dev6880.app709388;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Id the first screen's list carries; the load test checks the service's list id against it
     * once the list arrives.
     */
    static final String FIRST_SCREEN_ID = "com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp, in delivery order; the first test compares its
     * whole contents as one string.
     */
    private final List<String> states = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source gets MediaInfo(1000, 0): a 1000 ms duration with no preparation delay,
        // which is why getDuration reads 1000 and an idle of 1100 ms runs past a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // A filter must list every category a broadcast carries, so adding DEFAULT keeps
        // broadcasts with that category matching.
        IntentFilter filter = new IntentFilter("com.ixlerel.dev6880.app709388.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.ixlerel.dev6880.app709388.extra.STATE"));
            }
        }, filter);
        // Only create runs here; each test's start commands come later through send.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /** The first screen's list, as it builds it from its resource arrays. */
    static Playlist firstScreenPlaylist(Context context) {
        // Builds the list from four parallel resource arrays; the tests rely on index 0 Tone A, 1
        // Tone C, 2 Tone E and 3 the streamed Remote tone.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "Audioplayer_1590203610_d16b4d85dc/playlist_1";
        expander.id = FIRST_SCREEN_ID;
        return expander.withResources(context, R.array.Audioplayer_1590203610_d16b4d85dc_track_files,
                R.array.Audioplayer_1590203610_d16b4d85dc_track_titles,
                R.array.Audioplayer_1590203610_d16b4d85dc_track_descriptions,
                R.array.Audioplayer_1590203610_d16b4d85dc_track_types).build();
    }

    /**
     * A negative trackIndex leaves TRACK_INDEX out, which is how pause, stop, next and prev are
     * sent.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.ixlerel.dev6880.app709388.extra.TRACK_INDEX", trackIndex);
        }
        // Start id 1 with no flags; idling afterwards runs whatever the command posted to the main
        // looper.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Yields for example "Playing 1 Tone C": the state name, the list's current index, then the
     * title.
     */
    private String playing() {
        return service.getPlaybackState() + " " + service.getPlaylist().getCurrentIndex() + " " + service.getTrackTitle();
    }

    @Test
    public void playsPausesResumesAndStopsAListByItsIntents() {
        service.setPlaylist(firstScreenPlaylist(app));
        send(service.getPlayAction(), 1);
        assertEquals("Playing 1 Tone C", playing());
        assertEquals("Tone C", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        assertEquals(1000, service.getDuration());
        // The seek at 400 before pausing is what the later position check proves survives a pause
        // and a play of the same index.
        service.seekTo(400);
        send(service.getPauseAction(), -1);
        assertEquals("Paused 1 Tone C", playing());
        send(service.getPlayAction(), 1);
        assertEquals("Playing 1 Tone C", playing());
        // Still 400, so playing the paused current track resumes it rather than preparing it
        // again.
        assertEquals(400, service.getPosition());
        send(service.getStopAction(), -1);
        assertEquals("Stopped 1 Tone C", playing());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Only one Preparing appears, because the resume goes from Paused straight to Playing.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
    }

    @Test
    public void resumesATrackAtThePositionTheCacheHoldsAndStoresItOnStop() {
        // URL of track 3, the key under which the cache keeps that track's progress.
        String remote = "http://localhost:8765/remote_tone.wav";
        // Holding progress 300 for the URL and registered under the service's cache file name,
        // this map makes playing index 3 start at 300.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setProgress(remote, 300);
        AudioCacheService.registerCache(AudioService.CACHE_FILE, cache);
        try {
            service.setPlaylist(firstScreenPlaylist(app));
            send(service.getPlayAction(), 3);
            assertEquals(300, service.getPosition());
            service.seekTo(700);
            // Idling lets the seek settle before stop reads the position and writes 700 back into
            // the map.
            shadowOf(Looper.getMainLooper()).idle();
            send(service.getStopAction(), -1);
            assertEquals(700, cache.getItem(remote).progress);
        } finally {
            // Unregistered in finally, so later tests don't read this map even when an assert
            // fails.
            AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
        }
    }

    @Test
    public void nextAndPrevFollowTheRepeatMode() {
        Playlist playlist = firstScreenPlaylist(app);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Prev at index 0 stays on Tone A until repeat is set to ALL_TRACKS; then it wraps to the
        // last index, 3.
        send(service.getPrevAction(), -1);
        assertEquals("Playing 0 Tone A", playing());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPrevAction(), -1);
        assertEquals("Playing 3 Remote tone", playing());
        assertTrue(service.isStreaming());
        send(service.getNextAction(), -1);
        assertEquals("Playing 0 Tone A", playing());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, 1100 ms passes the 1000 ms end and the same track plays again, yet next
        // still moves on to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Playing 0 Tone A", playing());
        send(service.getNextAction(), -1);
        assertEquals("Playing 1 Tone C", playing());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, next at the last index stays there, and reaching the end stops playback.
        send(service.getPlayAction(), 3);
        send(service.getNextAction(), -1);
        assertEquals("Playing 3 Remote tone", playing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Stopped 3 Remote tone", playing());
    }

    @Test
    public void shuffledNextPlaysEveryTrackOnce() {
        Playlist playlist = firstScreenPlaylist(app);
        // Shuffle is set on the list before the service takes it.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        List<Integer> played = new ArrayList<Integer>();
        played.add(2);
        // Starting at 2, three nexts must reach the other three tracks; four distinct indices
        // prove each was played once.
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction(), -1);
            assertTrue(service.isPlaying());
            played.add(playlist.getCurrentIndex());
        }
        // A fourth next, with every track played, leaves the current index on the last one played.
        send(service.getNextAction(), -1);
        assertEquals(4, new java.util.HashSet<Integer>(played).size());
        assertEquals(played.get(3).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void playOfAnotherListLoadsItAndPlaysTheTrackWhenItArrives() throws Exception {
        Playlist other = firstScreenPlaylist(app);
        // The first screen's list is written as the JSON file the load intent names, while the
        // service holds an empty list with another id.
        new Playlist.PlaylistLoader(other).write(app, "Audioplayer_1590203610_d16b4d85dc_playlist.json");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("another.Screen", null);
        service.setPlaylist(expander.build());

        Intent load = Audioplayer_1590203610_d16b4d85dc_PlaylistManager.createLoadIntent(app, "Audioplayer_1590203610_d16b4d85dc_playlist.json");
        // PLAY names the wanted list's id and carries a PendingIntent that loads it; because the
        // held list differs, the service stays Stopped and fires that intent.
        Intent play = new Intent("com.ixlerel.dev6880.app709388.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.ixlerel.dev6880.app709388.extra.TRACK_INDEX", 2)
                .putExtra("com.ixlerel.dev6880.app709388.extra.PLAYLIST_ID", FIRST_SCREEN_ID)
                .putExtra("com.ixlerel.dev6880.app709388.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stopped", service.getPlaybackState().name());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // The pending intent started the manager service; running its onHandleIntent by hand loads
        // the file, and the service then plays index 2 of the new list.
        Robolectric.buildService(Audioplayer_1590203610_d16b4d85dc_PlaylistManager.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Playing 2 Tone E", playing());
        assertEquals(FIRST_SCREEN_ID, service.getPlaylist().id);
    }
}
