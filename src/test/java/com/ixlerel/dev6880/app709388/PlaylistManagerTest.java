/*
 * Drives each of the three manager IntentService classes in MANAGERS through the same scenarios:
 * loading, expanding, saving, errors and cancelling. Every action and broadcast name is built from
 * a per-class prefix, while all extras share one prefix. Each run starts a service with an intent,
 * drains the service's worker looper and then the main looper, and returns the local broadcasts it
 * caught as a list string of "NAME STATUS [id]". Afterwards the stored status is read back through
 * the class's static readStatus method by reflection. All steps share the playlist file FILE in
 * private app storage, so each step writes or deletes it first.
 */
package com.ixlerel.dev6880.app709388;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are the same for every manager; only action and broadcast names differ per class.
     */
    private static final String EXTRA = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.";
    private static final String FILE = "Audioplayer_1594280624_9625566930_playlist.json";
    private static final Class<?>[] MANAGERS = {Audioplayer_1588143416_9af450daed_PlaylistManager.class,
            Audioplayer_1590203610_d16b4d85dc_PlaylistManager.class, Audioplayer_1594280624_9625566930_PlaylistManager.class};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<String>();

    /**
     * Example: Audioplayer_1588143416_9af450daed_PlaylistManager loses "_PlaylistManager" and
     * yields "com.ixlerel.dev6880.app709388.Audioplayer_1588143416_9af450daed.PlaylistManager.".
     */
    private static String prefix(Class<?> manager) {
        return "com.ixlerel.dev6880.app709388." + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    /**
     * Receivers from earlier loop rounds stay registered, but their filters name another class's
     * prefix, so they add nothing for later managers.
     */
    private void listen(Class<?> manager) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix(manager) + "broadcast." + name);
        }
        // An intent matches only if the filter holds all of the intent's categories, so this lets
        // broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                // Example: action "...broadcast.PLAYLIST_LOADED", no STATUS and id
                // "x.Audioplayer_1594280624_9625566930" give "PLAYLIST_LOADED null
                // Audioplayer_1594280624_9625566930"; a missing STATUS prints as "null".
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + " " + intent.getStringExtra(EXTRA + "STATUS") + (id != null ? " " + id.substring(id.lastIndexOf('.') + 1) : ""));
            }
        }, filter);
    }

    private static Intent intent(Class<?> manager, String action) {
        return new Intent(prefix(manager) + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Starts the manager with the intent and waits for its worker thread to handle it. */
    private String run(ServiceController<? extends IntentService> controller, Intent intent) {
        // Clearing first means the returned string holds only what this one intent produced.
        received.clear();
        controller.withIntent(intent).startCommand(0, 1);
        // IntentService handles intents on its own looper, read here from its private field, so
        // idling it runs onHandleIntent now; idling the main looper afterwards lets
        // LocalBroadcastManager deliver the queued broadcasts.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return received.toString();
    }

    /**
     * Builds a new service instance on every call; the cancel test reuses one controller instead,
     * so that a cancel can affect the next load.
     */
    private String run(Class<?> manager, Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> type = (Class<? extends IntentService>) manager;
        return run(Robolectric.buildService(type).create(), intent);
    }

    /**
     * Passing a null receiver to invoke works only because the looked-up method is static.
     */
    private static Object call(Class<?> manager, String method, Class<?> type, Object arg) throws Exception {
        Method m = manager.getDeclaredMethod(method, type);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    /**
     * A playlist with an id, folder and repeat mode but no tracks; the part of its id after the
     * last dot is what the broadcasts report.
     */
    private static Playlist skeleton94() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x.Audioplayer_1594280624_9625566930", null);
        expander.folder = "Audioplayer_1594280624_9625566930/playlist_2";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.build();
    }

    /**
     * SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED broadcast follow PLAYLIST_EXPANDED; the four
     * array resources list the tracks to expand.
     */
    private static Intent expandIntent(Class<?> manager) {
        return intent(manager, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1594280624_9625566930_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1594280624_9625566930_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1594280624_9625566930_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1594280624_9625566930_track_types);
    }

    @Test
    public void loadReportsFreshStaleMissingAndUnreadableFilesAndKeepsTheStatus() throws Exception {
        for (Class<?> manager : MANAGERS) {
            listen(manager);
            new Playlist.PlaylistLoader(skeleton94()).write(app, FILE);
            assertEquals("[PLAYLIST_LOADED null Audioplayer_1594280624_9625566930]", run(manager, intent(manager, "LOAD")));
            assertEquals(PlaylistStatus.FRESH, call(manager, "readStatus", ContextWrapper.class, app));
            // A 5 ms pause makes the file older than the 1 ms MAX_AGE_MILLISECS of the next load,
            // so that load reports STALE.
            Thread.sleep(5);
            assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(manager, intent(manager, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
            OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
            // A JSON object cut off after its first key cannot be parsed, which the following load
            // reports as ERROR_LOADING.
            out.write("{\"header\":".getBytes());
            out.close();
            assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(manager, intent(manager, "LOAD")));
            app.deleteFile(FILE);
            assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(manager, intent(manager, "LOAD")));
            assertEquals(PlaylistStatus.NOT_FOUND, call(manager, "readStatus", ContextWrapper.class, app));
        }
    }

    @Test
    public void expandBuildsTheListFromTheStationSavesItAndHandsItToAWaitingAudioService() throws Exception {
        PlaylistTest.startStation();
        // Every media source gets a 1000 ms duration and no preparation delay, so AudioService can
        // prepare the expanded tracks.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        for (Class<?> manager : MANAGERS) {
            listen(manager);
            app.deleteFile(FILE);
            // The first manager seeds its playlist through setLoadedPlaylist and the others
            // through setCurrentPlaylist; either way the empty skeleton is what EXPAND fills.
            call(manager, manager == MANAGERS[0] ? "setLoadedPlaylist" : "setCurrentPlaylist", Playlist.class, skeleton94());
            // With autoplay on, the expanded list handed to the service starts playing, which the
            // "Playing Tone G" check depends on.
            service.setAutoplay(true);
            assertEquals("[PLAYLIST_EXPANDED null Audioplayer_1594280624_9625566930, PLAYLIST_SAVED null]", run(manager, expandIntent(manager)));
            assertEquals(PlaylistStatus.SAVED, call(manager, "readStatus", ContextWrapper.class, app));

            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.readHeader(app, FILE);
            Playlist saved = loader.readPlaylist(app);
            assertEquals(4, saved.size());
            assertEquals("http://localhost:8765/remote_tone2.wav?v=2", saved.getUri(3));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, saved.repeatMode);
            assertEquals(saved.folder, "Audioplayer_1594280624_9625566930/playlist_2");
            assertEquals(4, service.getPlaylist().size());
            assertEquals("Playing Tone G", service.getPlaybackState() + " " + service.getTrackTitle());
            // Stopping the service lets the next manager's round begin with no track playing.
            service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
        }
    }

    @Test
    public void errorsAndCancelAreBroadcastWithTheirStatus() throws Exception {
        for (Class<?> manager : MANAGERS) {
            listen(manager);
            // With no playlist set, both SAVE and EXPAND are expected to fail and broadcast ERROR
            // with their own status.
            call(manager, manager == MANAGERS[0] ? "setLoadedPlaylist" : "setCurrentPlaylist", Playlist.class, null);
            assertEquals("[ERROR ERROR_SAVING]", run(manager, intent(manager, "SAVE")));
            assertEquals("[ERROR ERROR_EXPANDING]", run(manager, expandIntent(manager)));

            @SuppressWarnings("unchecked")
            ServiceController<? extends IntentService> controller = Robolectric.buildService((Class<? extends IntentService>) manager).create();
            new Playlist.PlaylistLoader(skeleton94()).write(app, FILE);
            // CANCEL goes to the same service instance first, so the LOAD that follows is expected
            // to end as CANCELLED_LOADING even though the file exists.
            run(controller, intent(manager, "CANCEL"));
            assertEquals("[ERROR CANCELLED_LOADING]", run(controller, intent(manager, "LOAD")));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, call(manager, "readStatus", ContextWrapper.class, app));
        }
    }
}
