/*
 * Tests the second player screen, whose list a playlist manager service loads, expands and saves
 * to a file, using the Device helper to open the screen, run pending work and read views. setUp
 * makes AsyncTask work run on the calling thread as soon as it is executed. started reduces the
 * intents Device recorded to "Class action" strings. trackMenu fills a ContextMenuBuilder from a
 * row and lists its entries as "groupId:title", and trackMenuItem selects an entry by title
 * through onContextItemSelected. The tests cover rows and controls, transport, shuffle and repeat
 * persistence, sharing, track info with stream statistics, the notification sound permission flow,
 * the cache menu, the load, expand and save cycle, and rotation.
 */
package com.ixlerel.dev6880.app709388;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The second player screen, started, bound and driven as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1594280624_9625566930Test {
    /**
     * Prefix of the manager's actions; the tests append LOAD, EXPAND or SAVE.
     */
    private static final String ACTION = "com.ixlerel.dev6880.app709388.Audioplayer_1594280624_9625566930.PlaylistManager.action.";
    /**
     * Prefix of the manager's extras; MAX_AGE_MILLISECS is appended to it.
     */
    private static final String EXTRA = "com.ixlerel.dev6880.app709388.PlaylistManager.extra.";
    /**
     * Name of the list file, looked for in the app's files directory.
     */
    private static final String FILE = "Audioplayer_1594280624_9625566930_playlist.json";
    private static final String REMOTE = "http://localhost:8765/remote_tone.wav";

    private Device device;
    private ActivityController<Audioplayer_1594280624_9625566930> controller;
    private Audioplayer_1594280624_9625566930 screen;

    @Before
    public void setUp() {
        device = new Device();
        // With Runnable::run as the executor, background work runs at once on the calling thread;
        // anything it posts to the main looper still needs idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        device.shutdown();
    }

    /**
     * Tests that must inspect the screen before its startup work runs call device.open themselves
     * instead.
     */
    private Audioplayer_1594280624_9625566930 open() {
        controller = device.open(Audioplayer_1594280624_9625566930.class);
        screen = controller.get();
        device.run();
        return screen;
    }

    /** The services started so far, as "Service action" entries. */
    private List<String> started() {
        List<String> started = new ArrayList<>();
        for (Intent intent : device.started) {
            String name = intent.getComponent().getClassName();
            // Keeps the class name after the last dot, so an intent with no action gives for
            // example "SetRingtoneService null".
            started.add(name.substring(name.lastIndexOf('.') + 1) + " " + intent.getAction());
        }
        return started;
    }

    private Menu menu() {
        // Idles first so any pending menu updates are applied before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** The track menu a long press on the row opens, as "group:title" entries. */
    private List<String> trackMenu(int index, ContextMenuBuilder menu) {
        // createContextMenu fills the given builder as a long press would, without showing a
        // dialog.
        device.row(index).createContextMenu(menu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Entries read like "12:Download"; the group id is part of each entry the tests match.
            entries.add(menu.getItem(i).getGroupId() + ":" + menu.getItem(i).getTitle());
        }
        return entries;
    }

    private void trackMenuItem(int index, String title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        trackMenu(index, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // The screen must report the item handled; running afterwards lets the work it
                // started finish.
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                device.run();
                return;
            }
        }
        // Reached only when no entry in the row's menu has that title.
        throw new AssertionError(title + " not in the menu of row " + index);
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
        assertEquals("Tone G", Device.text(device.row(0), R.id.row_title));
        // The second line of row 0 comes from the expanded list.
        assertEquals("392 Hz, one second", Device.text(device.row(0), R.id.row_description));
        assertEquals("Live stream", Device.text(device.row(1), R.id.row_title));
        assertEquals("Remote Tone", Device.text(device.row(2), R.id.row_title));
        // The adapter holds four items, one more than the rows checked above.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(device.shown(R.id.play));
        assertFalse(device.shown(R.id.pause));
        for (int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertTrue(device.shown(id));
        }
        assertEquals("No track", device.text(R.id.track_title));
        // Before any track is chosen, the total time reads 0:00.
        assertEquals("0:00", device.text(R.id.time_total));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() throws Exception {
        open();
        device.row(0).performClick();
        device.run();
        assertEquals(AudioService.PlaybackState.Playing, device.audio().getPlaybackState());
        assertEquals("Tone G", device.audio().getCurrentItem().title);
        assertEquals("Tone G", device.text(R.id.track_title));
        assertTrue(device.shown(R.id.pause));
        assertFalse(device.shown(R.id.play));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track's 60000 ms length, shown as 1:00.
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", device.text(R.id.time_total));
    }

    @Test
    public void playPausePrevNextStopAndSeek() throws Exception {
        open();
        // Play with no track chosen starts the first one, Tone G.
        device.click(R.id.play);
        assertEquals("Tone G", device.audio().getCurrentItem().title);
        device.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, device.audio().getPlaybackState());
        assertTrue(device.shown(R.id.play));
        device.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, device.audio().getPlaybackState());
        // Next moves to index 1, the live stream, and prev goes back to Tone G.
        device.click(R.id.next);
        assertEquals("Live stream", device.audio().getCurrentItem().title);
        device.click(R.id.prev);
        assertEquals("Tone G", device.audio().getCurrentItem().title);
        // Seeking to 3000 ms must read 0:03 before stopping.
        device.seekThenStop(3000, "0:03");
    }

    @Test
    public void shuffleAndRepeatShowToastsIndicatorsCheckedItemsAndAreKept() throws Exception {
        open();
        device.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(device.options().findItem(R.id.shuffle_mode_on).isChecked());
        // With shuffle now on, each repeat click toasts the next mode: current song, all songs,
        // then off.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        for (String toast : toasts) {
            device.click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        // Modes set through the menu must come back checked after destroy and a fresh open.
        device.option(R.id.repeat_mode_all);
        device.option(R.id.shuffle_mode_off);
        controller.pause().stop().destroy();
        open();
        assertTrue(device.options().findItem(R.id.repeat_mode_all).isChecked()); // kept in preferences
        assertTrue(device.options().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheStationNameTheCurrentTrackOrAMenuTrack() throws Exception {
        open();
        device.option(R.id.share);
        // Before anything has played, share names the app.
        assertEquals("Listening to Station Player", device.sharedText());
        // Sharing from row 2's menu appends the remote URL to the title.
        trackMenuItem(2, "Share");
        assertEquals("Listening to Remote Tone " + REMOTE, device.sharedText());
        device.row(0).performClick();
        device.run();
        device.option(R.id.share);
        assertEquals("Listening to Tone G", device.sharedText());
    }

    @Test
    public void trackInfoShowsTagsOfAnAssetAndARemoteFileAndTheStationStatistics() throws Exception {
        // Asset tracks get artist and year only; the remote URL gets album only.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station");
        open();
        Dialog dialog = trackInfo(0);
        assertEquals("Tone G", Device.text(dialog.findViewById(android.R.id.content), R.id.title_text));
        assertEquals("Sox", Device.text(dialog.findViewById(android.R.id.content), R.id.artist_text));
        assertEquals("2024", Device.text(dialog.findViewById(android.R.id.content), R.id.year_text));
        // The asset has no album tag, so that field is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        dialog = trackInfo(2);
        assertEquals("Station", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        // The managed dialog is removed so the next track info builds it again with that row's
        // data.
        screen.removeDialog(2);
        dialog = trackInfo(1);
        // The stream's title is followed by a blank line and the station name; its statistics
        // start with status and end with bitrate.
        assertEquals("Live stream\n\nLocalhost Radio", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        String statistics = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(statistics, statistics.startsWith("Status: online\nListeners: "));
        assertTrue(statistics, statistics.endsWith("Bitrate: 64 kbps"));
    }

    @Test
    public void setAsNotificationSoundAsksForWriteSettingsThenStorageAndSetsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = device.app.getSystemService(AppOpsManager.class);
        // The WRITE_SETTINGS op is errored before the screen opens, so the first confirm goes to
        // the write-settings screen.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), device.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        trackMenuItem(0, "Set as notification sound");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), device.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result code is 0 here; with the op now allowed, the screen still goes on to ask for
        // storage permission.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        device.run();
        // Granting storage starts SetRingtoneService with no action, and the default notification
        // sound is then set.
        assertTrue(started().contains("SetRingtoneService null"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void cacheMenuDownloadsPlaysOfflineRestartsAndRemoves() throws Exception {
        open();
        // Row 1, the stream, offers restart (group 18) but no download entry.
        assertTrue(trackMenu(1, new ContextMenuBuilder(screen)).contains("18:Restart"));
        assertFalse(trackMenu(1, new ContextMenuBuilder(screen)).toString().contains("Download"));
        List<String> menu = trackMenu(2, new ContextMenuBuilder(screen));
        // Remote row 2 offers download (12), download and play (11) and restart (18), but no pause
        // (16) while it isn't playing.
        assertTrue(menu.toString(), menu.containsAll(List.of("12:Download", "11:Download and play", "18:Restart")));
        assertFalse(menu.toString(), menu.contains("16:Pause"));
        trackMenuItem(2, "Download and play");
        assertEquals(AudioService.PlaybackState.Playing, device.audio().getPlaybackState());
        assertEquals("Remote Tone", device.audio().getCurrentItem().title);
        assertFalse(device.audio().isStreaming());
        menu = trackMenu(2, new ContextMenuBuilder(screen));
        // Once it plays from the cache, the row offers play offline (15), remove from cache (19),
        // pause (16) and stop (17).
        assertTrue(menu.toString(), menu.containsAll(List.of("15:Play offline", "19:Remove from cache", "16:Pause", "17:Stop")));
        trackMenuItem(2, "Pause");
        assertEquals(AudioService.PlaybackState.Paused, device.audio().getPlaybackState());
        trackMenuItem(2, "Restart");
        assertEquals(0, device.audio().getPosition());
        trackMenuItem(2, "Stop");
        // After stop, removing the file from the cache brings download (12) back.
        trackMenuItem(2, "Remove from cache");
        device.run();
        assertTrue(trackMenu(2, new ContextMenuBuilder(screen)).contains("12:Download"));
    }

    @Test
    public void expandablePlaylistIsLoadedExpandedWithTheSpinnerAndSavedOnStop() throws Exception {
        // Opened without running, so the first started service, LOAD, can be checked before it
        // runs.
        controller = device.open(Audioplayer_1594280624_9625566930.class);
        screen = controller.get();
        Intent load = shadowOf(device.app).peekNextStartedService();
        assertEquals(ACTION + "LOAD", load.getAction());
        // LOAD carries a maximum age of one day in milliseconds.
        assertEquals(DateUtils.DAY_IN_MILLIS, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        device.run();
        // After running, EXPAND was started, the list file exists and the adapter holds four
        // items.
        assertTrue(started().toString(), started().contains("Audioplayer_1594280624_9625566930_PlaylistManager " + ACTION + "EXPAND"));
        assertTrue(new File(device.app.getFilesDir(), FILE).exists());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Refresh expands the item's action view until the work it starts has run, then collapses
        // it.
        screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        device.run();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());

        // Clearing first means exactly one start is recorded across stop: SAVE.
        device.started.clear();
        controller.pause().stop();
        device.run();
        assertEquals("[Audioplayer_1594280624_9625566930_PlaylistManager " + ACTION + "SAVE]", started().toString());
        controller.destroy();
        device.started.clear();
        // With the saved file in place, the reopened screen starts with LOAD and never EXPAND, yet
        // row 2 still shows the remote track.
        open();
        assertEquals("Audioplayer_1594280624_9625566930_PlaylistManager " + ACTION + "LOAD", started().get(0));
        assertFalse(started().toString().contains("EXPAND"));
        assertEquals("Remote Tone", Device.text(device.row(2), R.id.row_title));
    }

    @Test
    public void rotationKeepsTrackInfoStatusTextAndRefreshState() throws Exception {
        open();
        device.row(0).performClick();
        device.run();
        trackInfo(1);
        screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
        // Recreated while track info is open and a refresh is pending: the dialog shows again
        // before any work runs, and afterwards the track title and refresh item remain.
        controller.recreate();
        screen = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith("Live stream\n"));
        device.run();
        assertEquals("Tone G", device.text(R.id.track_title));
        assertNotNull(menu().findItem(R.id.refresh));
    }
}
