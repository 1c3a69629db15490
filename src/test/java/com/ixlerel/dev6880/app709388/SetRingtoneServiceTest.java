/*
 * Starts SetRingtoneService with an audio item, its folder and a ringtone type, waits for the
 * single local broadcast it sends, and checks the outcome in the system settings. On success the
 * setting for that type must hold a content URI whose bytes equal the source and whose media row
 * has the matching flag column set to 1. Sources are an asset file and a remote file from
 * StationServer; a missing remote file must produce ERROR and leave the ringtone setting unset.
 */
package com.ixlerel.dev6880.app709388;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * The receiver is registered before the service starts so no broadcast is missed. The wait
     * lasts up to 200 rounds of 50 ms, about 10 seconds, idling the main looper each round so
     * queued local broadcasts get delivered, and it ends as soon as one arrives.
     */
    private String setSound(AudioItem item, String folder, int type) throws InterruptedException {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        };
        IntentFilter filter = new IntentFilter("com.ixlerel.dev6880.app709388.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ixlerel.dev6880.app709388.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.ixlerel.dev6880.app709388.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlerel.dev6880.app709388.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.ixlerel.dev6880.app709388.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 200 && broadcasts.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each call registers a new receiver; leaving this one registered would make the next call
        // collect two entries and fail the size check.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertEquals(1, broadcasts.size());
        return broadcasts.remove(0);
    }

    /**
     * The setting holds a URI string; its content must match byte for byte, and the row's flag
     * column, such as IS_RINGTONE, must read 1.
     */
    private void assertSet(String setting, byte[] content, String flag) throws Exception {
        Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(content, in.readAllBytes());
        }
        try (Cursor row = app.getContentResolver().query(uri, new String[]{flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
        }
    }

    @Test
    public void copiesAnAssetOrARemoteFileAndMakesItTheDefaultSound() throws Exception {
        StationServer.start();
        String folder = "Audioplayer_1590203610_d16b4d85dc/playlist_1";
        byte[] tone;
        // The expected bytes come straight from the asset that the service is asked to copy.
        try (InputStream in = app.getAssets().open(folder + "/tone_a.wav")) {
            tone = in.readAllBytes();
        }
        AudioItem asset = new AudioItem("tone_a.wav", "Tone A", "", AudioItem.TrackType.LOCAL);
        assertEquals("RINGTONE_SET", setSound(asset, folder, RingtoneManager.TYPE_RINGTONE));
        assertSet(Settings.System.RINGTONE, tone, MediaStore.Audio.AudioColumns.IS_RINGTONE);

        assertEquals("RINGTONE_SET", setSound(asset, folder, RingtoneManager.TYPE_ALARM));
        assertSet(Settings.System.ALARM_ALERT, tone, MediaStore.Audio.AudioColumns.IS_ALARM);

        AudioItem remote = new AudioItem("http://localhost:8765/remote_tone.wav", "Remote tone", "",
                AudioItem.TrackType.REMOTE);
        assertEquals("RINGTONE_SET", setSound(remote, folder, RingtoneManager.TYPE_NOTIFICATION));
        // The expected remote bytes are read from stubs/station/remote_tone.wav, relative to the
        // directory the tests run in.
        assertSet(Settings.System.NOTIFICATION_SOUND, Files.readAllBytes(Paths.get("stubs/station/remote_tone.wav")),
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void reportsAnErrorWhenTheFileCannotBeHad() throws Exception {
        StationServer.start();
        AudioItem missing = new AudioItem("http://localhost:8765/missing.wav", "Missing", "",
                AudioItem.TrackType.REMOTE);
        assertEquals("ERROR", setSound(missing, "", RingtoneManager.TYPE_RINGTONE));
        // A failed download must leave no ringtone setting behind.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}
