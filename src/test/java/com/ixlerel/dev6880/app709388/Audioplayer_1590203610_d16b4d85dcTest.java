/*
 * Exercises the first player screen under Robolectric at a 360x900 dp configuration, through a
 * Device helper that opens the activity, runs pending work and reads rows, texts and menus. start
 * opens the screen and runs its startup work before every test, and end shuts the device down
 * after it. Track menu entries are read from the latest alert dialog a long press shows and are
 * picked by title, so the tests follow a row's menu as it changes with cache and playback state.
 * The tests cover the screen at open, transport buttons, shuffle and repeat with their
 * persistence, sharing, track info, the ringtone permission flow, caching, the absence of list
 * saving, and rotation.
 */
package com.ixlerel.dev6880.app709388;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What the first player screen does, driven the way its user drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class Audioplayer_1590203610_d16b4d85dcTest {
    /**
     * URL of row 3's track; sharing that row from its menu appends the URL to the title.
     */
    private static final String REMOTE = "http://localhost:8765/remote_tone.wav";

    private Device device;
    private ActivityController<Audioplayer_1590203610_d16b4d85dc> controller;
    private Audioplayer_1590203610_d16b4d85dc screen;

    @Before
    public void start() throws Exception {
        device = new Device();
        controller = device.open(Audioplayer_1590203610_d16b4d85dc.class);
        screen = controller.get();
        // Runs the screen's startup work so every test begins from a settled screen.
        device.run();
    }

    @After
    public void end() {
        device.shutdown();
    }

    /** Long-presses a row and returns the entries of its track menu (the context menu dialog). */
    private List<String> trackMenu(int position) {
        // The long press must report itself handled; the menu then shows as an alert dialog whose
        // adapter items are MenuItems.
        assertTrue(device.row(position).performLongClick());
        Adapter entries = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(((MenuItem) entries.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void pick(int position, String entry) throws Exception {
        List<String> items = trackMenu(position);
        assertTrue(entry + " in " + items, items.contains(entry));
        // Clicks the entry by its index among the titles; idling runs what the selection posts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf(entry));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithTitleListAndControls() {
        assertEquals("Tones", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        String[] titles = {"Tone A", "Tone C", "Tone E", "Remote tone"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], Device.text(device.row(i), R.id.row_title));
        }
        assertEquals("A tone from the station", Device.text(device.row(3), R.id.row_description));
        // With no track chosen, the title shows the no_track string and the clock reads 0:00.
        assertEquals(screen.getString(R.string.no_track), device.text(R.id.track_title));
        assertEquals("0:00", device.text(R.id.time_current));
        assertTrue(device.shown(R.id.play));
        assertFalse(device.shown(R.id.pause));
        assertTrue(device.shown(R.id.prev) && device.shown(R.id.next) && device.shown(R.id.indicator_shuffle) && device.shown(R.id.indicator_repeat));
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        device.row(1).performClick();
        // Playback starts asynchronously, so the test waits until the service reports playing.
        device.runUntil(() -> device.audio().isPlaying());
        assertEquals("Tone C", device.text(R.id.track_title));
        assertTrue(device.shown(R.id.pause));
        assertFalse(device.shown(R.id.play));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        // 1:00 is the track's 60000 ms length written as m:ss.
        assertEquals("1:00", device.text(R.id.time_total));
        // 2100 ms of looper time moves the clock to whole seconds, so it reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", device.text(R.id.time_current));
    }

    @Test
    public void transportControls() throws Exception {
        // Not playing: next moves the list's own current track (from none to the first, then on),
        // which play then starts.
        device.click(R.id.next);
        // The second next moves the current track from index 0 to 1, so play starts Tone C.
        device.click(R.id.next);
        device.click(R.id.play);
        assertEquals("Tone C", device.text(R.id.track_title));
        device.click(R.id.pause);
        assertTrue(device.audio().isPaused());
        assertTrue(device.shown(R.id.play));
        device.click(R.id.play);
        assertTrue(device.audio().isPlaying());
        // Prev from index 1 goes back to Tone A while playing.
        device.click(R.id.prev);
        assertEquals("Tone A", device.text(R.id.track_title));
        device.click(R.id.next);
        assertEquals("Tone C", device.text(R.id.track_title));
        // Seeking to 30000 ms must read 0:30 before stopping.
        device.seekThenStop(30000, "0:30");
    }

    @Test
    public void shuffleAndRepeatAreToldShownAndKept() throws Exception {
        // Shuffle turns on with a toast; repeat then cycles current song, all songs, off, toasting
        // each step.
        device.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        device.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        device.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The options menu's checked items follow the indicator clicks.
        assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_all));
        // Setting repeat to single from the menu makes the next indicator click go to all songs,
        // then off, so the cycle continues from the mode the menu set.
        device.option(R.id.shuffle_mode_off);
        device.option(R.id.repeat_mode_single);
        assertTrue(checked(R.id.shuffle_mode_off) && checked(R.id.repeat_mode_single));
        device.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        device.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // Kept in preferences: a new screen starts with them.
        device.click(R.id.indicator_shuffle);
        // Full teardown and a new screen: shuffle on, clicked just above, and repeat off must come
        // back checked.
        controller.pause().stop().destroy();
        controller = device.open(Audioplayer_1590203610_d16b4d85dc.class);
        screen = controller.get();
        assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_off));
    }

    private boolean checked(int id) {
        // Reads the checked state from the options menu Device exposes.
        return device.options().findItem(id).isChecked();
    }

    @Test
    public void sharesTheCurrentTrackOrAListedOne() throws Exception {
        // Before anything has played, share sends listening_to with the app name.
        device.option(R.id.share);
        String station = screen.getString(R.string.listening_to, screen.getString(R.string.app_name));
        assertEquals(station, device.sharedText());
        device.row(0).performClick();
        device.run();
        device.option(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), device.sharedText());
        // Sharing row 3 from its menu uses that track's title plus its URL.
        pick(3, screen.getString(R.string.audio_context_menu_share));
        device.run();
        assertEquals(screen.getString(R.string.listening_to, "Remote tone " + REMOTE), device.sharedText());
    }

    @Test
    public void trackInfoOfALocalAndARemoteFile() throws Exception {
        // Every file-descriptor source maps to the data source "asset", so the tags added below
        // apply to the local track of row 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        pick(0, screen.getString(R.string.audio_context_menu_track_info));
        device.runUntil(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sox", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Closing with the positive button clears showingTrackInfo.
        device.run();
        assertFalse(screen.showingTrackInfo);
        // Robolectric's showDialog prepares a dialog only when it creates it.
        screen.removeDialog(2);

        // A remote file without tags: the info shows its title and description alone.
        pick(3, screen.getString(R.string.audio_context_menu_track_info));
        // No tags are registered for the remote URL, so the dialog hides artist and shows the
        // title and description.
        device.runUntil(() -> screen.showingTrackInfo);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Remote tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A tone from the station", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoWithNothingToLookUpToastsTheFailure() {
        // Showing dialog 3 directly, with no track picked from a menu, ends in the
        // unable_to_get_track_info toast.
        screen.showDialog(3);
        device.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStoragePermissions() throws Exception {
        // Mounted storage plus an errored WRITE_SETTINGS op make the screen first send the user to
        // the write-settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, screen.getString(R.string.audio_context_menu_ringtone));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        device.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // With the op now allowed, a RESULT_OK return leads the screen to ask for storage
        // permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting it and reporting the result sets the default ringtone asynchronously, so the
        // test waits for the URI.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        device.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void cachesARemoteTrackFromTheTrackMenu() throws Exception {
        String download = screen.getString(R.string.audio_context_menu_download);
        String offline = screen.getString(R.string.audio_context_menu_play_offline);
        // Local row 0 offers no download; remote row 3 offers download, download and play, and
        // restart.
        assertFalse(trackMenu(0).contains(download));
        assertTrue(trackMenu(3).containsAll(Arrays.asList(download,
                screen.getString(R.string.audio_context_menu_download_and_play), screen.getString(R.string.audio_context_menu_restart))));

        pick(3, download);
        // During the download the menu offers cancel; once it is cached, play offline appears.
        assertTrue(trackMenu(3).contains(screen.getString(R.string.audio_context_menu_cancel_download)));
        device.runUntil(() -> trackMenu(3).contains(offline));
        pick(3, screen.getString(R.string.audio_context_menu_remove_from_cache));
        // Removing from the cache brings download back.
        device.runUntil(() -> trackMenu(3).contains(download));

        pick(3, screen.getString(R.string.audio_context_menu_download_and_play));
        device.runUntil(() -> device.audio().isPlaying());
        assertEquals("Remote tone", device.text(R.id.track_title));
        // After download and play, the track plays from the cache rather than as a stream.
        assertFalse(device.audio().isStreaming());
        assertTrue(trackMenu(3).containsAll(Arrays.asList(offline, screen.getString(R.string.audio_context_menu_pause),
                screen.getString(R.string.audio_context_menu_stop))));
        // Three seconds in it is paused, restarted to position 0, stopped, then played offline
        // again from the cache.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pick(3, screen.getString(R.string.audio_context_menu_pause));
        device.run();
        assertTrue(device.audio().isPaused());
        pick(3, screen.getString(R.string.audio_context_menu_restart));
        device.run();
        assertEquals(0, device.audio().getPosition());
        pick(3, screen.getString(R.string.audio_context_menu_stop));
        device.run();
        assertEquals(AudioService.PlaybackState.Stopped, device.audio().getPlaybackState());
        pick(3, offline);
        device.runUntil(() -> device.audio().isPlaying());
        assertFalse(device.audio().isStreaming());
    }

    @Test
    public void buildsItsListDirectlyWithNoRefreshAndNoSaving() {
        // The first screen's toolbar has no refresh item.
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        controller.pause().stop().destroy();
        device.run();
        // After destroy, no started service's class ends in _PlaylistManager, so this screen
        // neither loads nor saves its list.
        for (Intent intent : device.started) {
            assertFalse(intent.toString(), intent.getComponent().getClassName().endsWith("_PlaylistManager"));
        }
    }

    @Test
    public void rotationKeepsTrackInfoAndStatus() throws Exception {
        device.row(0).performClick();
        device.runUntil(() -> device.audio().isPlaying());
        pick(3, screen.getString(R.string.audio_context_menu_track_info));
        device.runUntil(() -> screen.showingTrackInfo);
        // Recreating stands in for rotation; the open track info, its fields and the playing state
        // must all survive.
        screen = controller.recreate().get();
        device.run();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Remote tone", screen.trackInfoTitle);
        assertEquals("A tone from the station", screen.trackInfoDescription);
        assertEquals("Tone A", device.text(R.id.track_title));
        assertTrue(device.shown(R.id.pause));
    }
}
