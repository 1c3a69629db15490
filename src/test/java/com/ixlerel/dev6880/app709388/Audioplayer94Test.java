package com.ixlerel.dev6880.app709388;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.support.v7.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The 94 player screen, started, bound and driven as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer94Test {
    private static final String PM = "com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.action.";
    private static final String EXTRA = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.";
    private static final String FILE = "Audioplayer_1594280624_9625566930_playlist.json";
    private static final String REMOTE = "http://localhost:8765/remote_tone.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<String> started = new ArrayList<>();
    private ServiceController<AudioService> audio;
    private ActivityController<Audioplayer_1594280624_9625566930> controller;
    private Audioplayer_1594280624_9625566930 screen;

    @Before
    public void setUp() {
        StationServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), audio);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), cache);
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.get().onBind(bindCache));
    }

    @After
    public void tearDown() {
        // Statics that outlive a test otherwise: the tag source names, the cache registry, and the
        // LocalBroadcastManager singleton that holds this test's receivers.
        DataSource.reset();
        AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Hands each intent the app started to its service, as Android does, until none is left. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            String action = String.valueOf(intent.getAction());
            if (action.equals("null") && name.endsWith("AudioCacheService") || action.endsWith("audio.action.START")) {
                continue; // Robolectric lists the binding intents too
            }
            started.add(name.substring(name.lastIndexOf('.') + 1) + " " + intent.getAction());
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
            if (service.get() instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Audioplayer_1594280624_9625566930 open() throws Exception {
        controller = Robolectric.buildActivity(Audioplayer_1594280624_9625566930.class).setup();
        screen = controller.get();
        runServices();
        return screen;
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        idle();
        return list.getLayoutManager().findViewByPosition(index);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    private Menu menu() {
        idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private Menu options() {
        screen.invalidateOptionsMenu();
        return menu();
    }

    private void option(int id) throws Exception {
        screen.onOptionsItemSelected(options().findItem(id));
        runServices();
    }

    /** The track menu a long press on the row opens, as "group:title" entries. */
    private List<String> trackMenu(int index, ContextMenuBuilder menu) {
        row(index).createContextMenu(menu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(menu.getItem(i).getGroupId() + ":" + menu.getItem(i).getTitle());
        }
        return entries;
    }

    private void trackMenuItem(int index, String title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        trackMenu(index, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                runServices();
                return;
            }
        }
        throw new AssertionError(title + " not in the menu of row " + index);
    }

    private String sharedText() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Dialog trackInfo(int index) throws Exception {
        trackMenuItem(index, "Track info");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void opensWithTitleRowsFromTheExpandedListAndControls() throws Exception {
        open();
        assertEquals("Radio", screen.getSupportActionBar().getTitle());
        assertEquals("Tone G", text(row(0), R.id.row_title));
        assertEquals("392 Hz, one second", text(row(0), R.id.row_description));
        assertEquals("Live stream", text(row(1), R.id.row_title));
        assertEquals("Remote Tone", text(row(2), R.id.row_title));
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        for (int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertTrue(shown(id));
        }
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() throws Exception {
        open();
        row(0).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals("Tone G", audio.get().getCurrentItem().title);
        assertEquals("Tone G", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", text(R.id.time_total));
    }

    @Test
    public void playPausePrevNextStopAndSeek() throws Exception {
        open();
        click(R.id.play);
        assertEquals("Tone G", audio.get().getCurrentItem().title);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.get().getPlaybackState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        click(R.id.next);
        assertEquals("Live stream", audio.get().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone G", audio.get().getCurrentItem().title);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle();
        assertEquals(3000, audio.get().getPosition());
        assertEquals("0:03", text(R.id.time_current));
        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.get().getPlaybackState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatShowToastsIndicatorsCheckedItemsAndAreKept() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_off);
        controller.pause().stop().destroy();
        open();
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked()); // kept in preferences
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheStationNameTheCurrentTrackOrAMenuTrack() throws Exception {
        open();
        option(R.id.share);
        assertEquals("Listening to Station Player", sharedText());
        trackMenuItem(2, "Share");
        assertEquals("Listening to Remote Tone " + REMOTE, sharedText());
        row(0).performClick();
        runServices();
        option(R.id.share);
        assertEquals("Listening to Tone G", sharedText());
    }

    @Test
    public void trackInfoShowsTagsOfAnAssetAndARemoteFileAndTheStationStatistics() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station");
        open();
        Dialog dialog = trackInfo(0);
        assertEquals("Tone G", text(dialog.findViewById(android.R.id.content), R.id.title_text));
        assertEquals("Sox", text(dialog.findViewById(android.R.id.content), R.id.artist_text));
        assertEquals("2024", text(dialog.findViewById(android.R.id.content), R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        dialog = trackInfo(2);
        assertEquals("Station", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        screen.removeDialog(2);
        dialog = trackInfo(1);
        assertEquals("Live stream\n\nLocalhost Radio", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        String statistics = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(statistics, statistics.startsWith("Status: online\nListeners: "));
        assertTrue(statistics, statistics.endsWith("Bitrate: 64 kbps"));
    }

    @Test
    public void setAsNotificationSoundAsksForWriteSettingsThenStorageAndSetsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        trackMenuItem(0, "Set as notification sound");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        runServices();
        assertTrue(started.contains("SetRingtoneService null"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void cacheMenuDownloadsPlaysOfflineRestartsAndRemoves() throws Exception {
        open();
        assertTrue(trackMenu(1, new ContextMenuBuilder(screen)).contains("18:Restart"));
        assertFalse(trackMenu(1, new ContextMenuBuilder(screen)).toString().contains("Download"));
        List<String> menu = trackMenu(2, new ContextMenuBuilder(screen));
        assertTrue(menu.toString(), menu.containsAll(List.of("12:Download", "11:Download and play", "18:Restart")));
        assertFalse(menu.toString(), menu.contains("16:Pause"));
        trackMenuItem(2, "Download and play");
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals("Remote Tone", audio.get().getCurrentItem().title);
        assertFalse(audio.get().isStreaming());
        menu = trackMenu(2, new ContextMenuBuilder(screen));
        assertTrue(menu.toString(), menu.containsAll(List.of("15:Play offline", "19:Remove from cache", "16:Pause", "17:Stop")));
        trackMenuItem(2, "Pause");
        assertEquals(AudioService.PlaybackState.Paused, audio.get().getPlaybackState());
        trackMenuItem(2, "Restart");
        assertEquals(0, audio.get().getPosition());
        trackMenuItem(2, "Stop");
        trackMenuItem(2, "Remove from cache");
        runServices();
        assertTrue(trackMenu(2, new ContextMenuBuilder(screen)).contains("12:Download"));
    }

    @Test
    public void expandablePlaylistIsLoadedExpandedWithTheSpinnerAndSavedOnStop() throws Exception {
        controller = Robolectric.buildActivity(Audioplayer_1594280624_9625566930.class).setup();
        screen = controller.get();
        Intent load = shadowOf(app).peekNextStartedService();
        assertEquals(PM + "LOAD", load.getAction());
        assertEquals(DateUtils.DAY_IN_MILLIS, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        runServices();
        assertTrue(started.toString(), started.contains("Audioplayer_1594280624_9625566930_PlaylistManager " + PM + "EXPAND"));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        runServices();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());

        started.clear();
        controller.pause().stop();
        runServices();
        assertEquals("[Audioplayer_1594280624_9625566930_PlaylistManager " + PM + "SAVE]", started.toString());
        controller.destroy();
        started.clear();
        open();
        assertEquals("Audioplayer_1594280624_9625566930_PlaylistManager " + PM + "LOAD", started.get(0));
        assertFalse(started.toString().contains("EXPAND"));
        assertEquals("Remote Tone", text(row(2), R.id.row_title));
    }

    @Test
    public void rotationKeepsTrackInfoStatusTextAndRefreshState() throws Exception {
        open();
        row(0).performClick();
        runServices();
        trackInfo(1);
        screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
        controller.recreate();
        screen = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith("Live stream\n"));
        runServices();
        assertEquals("Tone G", text(R.id.track_title));
        assertNotNull(menu().findItem(R.id.refresh));
    }
}
