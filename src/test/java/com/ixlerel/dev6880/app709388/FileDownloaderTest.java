/*
 * Exercises the FileDownloader service against the local station server on port 8765. Each test
 * builds the service with an intent carrying the source URI, target path, accept header and
 * refused MIME types, starts it, then polls the main looper for the local broadcasts it sends. The
 * receiver registered in setUp records every broadcast in arrival order, so the tests can check
 * both the sequence of actions and their extras. The cases cover a download to a file and one into
 * a folder, the refusal of HTML or of a missing target, and cancellation.
 */
package com.ixlerel.dev6880.app709388;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * X prefixes every extra key the service reads and writes, and B likewise prefixes its
     * broadcast actions, which actions() strips off again.
     */
    static final String X = "com.ixlerel.dev6880.app709388.extra.";
    static final String B = "com.ixlerel.dev6880.app709388.FileDownloader.broadcast.";
    /**
     * StationServer serves this file, and the first test reads the same file from stubs/station to
     * compare bytes.
     */
    static final String TONE = "http://localhost:8765/remote_tone.wav";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final List<Intent> received = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        // The server is started before every test, and the cancel test stops and restarts it
        // partway through.
        StationServer.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(B + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering stops this test's list from collecting broadcasts once the test is over.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    static Intent downloadIntent(String from, String to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(X + "FROM_URI", from);
        // A null target leaves out TO_PATH altogether, which the refusal test relies on to get
        // "Invalid parameters".
        if (to != null) intent.putExtra(X + "TO_PATH", to);
        intent.putExtra(X + "ACCEPT_HEADER", "audio/*");
        ArrayList<String> bad = new ArrayList<>();
        bad.add("text/html");
        // The service is told to reject text/html, so page.html is expected to fail with that type
        // named in the error message.
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", bad);
        return intent;
    }

    /** Idles the main looper until the count-th broadcast of the action has arrived. */
    static Intent await(List<Intent> received, String action, int count) throws InterruptedException {
        // This waits at most 600 rounds of 50 ms, about 30 seconds, before failing. Each round
        // idles the main looper so queued broadcasts reach the receiver, then counts matching
        // actions from the start. For example, a count of 2 skips the first DOWNLOADED and returns
        // the second.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int n = 0;
            for (Intent intent : received) {
                if (action.equals(intent.getAction()) && ++n == count) return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + action);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Stripping B lets the lists be compared against short names such as "PROGRESS".
        for (Intent intent : received) actions.add(intent.getAction().substring(B.length()));
        return actions;
    }

    @Test
    public void downloadsToAFileAndIntoAFolder() throws Exception {
        byte[] tone = Files.readAllBytes(new File("stubs/station/remote_tone.wav").toPath());
        File file = new File(tmp.getRoot(), "tone.wav");
        // The download runs off the main thread, so the test waits for its broadcast rather than
        // checking right after the start command.
        Robolectric.buildService(FileDownloader.class, downloadIntent(TONE, file.getPath())).create().startCommand(0, 1);
        Intent done = await(received, B + "DOWNLOADED", 1);
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        // Index 1 is the PROGRESS broadcast, going by the order asserted above. Its progress and
        // total both equal the file's length, so one report covers the whole file.
        assertEquals(tone.length, received.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(tone.length, received.get(1).getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(file.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));

        File folder = tmp.newFolder();
        // With a folder as the target, the file is expected to be named after the URI's last
        // segment, remote_tone.wav. The test waits for the second DOWNLOADED because the first
        // download's broadcasts are still in the list.
        Robolectric.buildService(FileDownloader.class, downloadIntent(TONE, folder.getPath())).create().startCommand(0, 1);
        done = await(received, B + "DOWNLOADED", 2);
        File named = new File(folder, "remote_tone.wav");
        assertEquals(named.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(tone, Files.readAllBytes(named.toPath()));
    }

    @Test
    public void refusesUnacceptableContentAndMissingParameters() throws Exception {
        File file = new File(tmp.getRoot(), "page");
        Robolectric.buildService(FileDownloader.class, downloadIntent("http://localhost:8765/page.html", file.getPath()))
                .create().startCommand(0, 1);
        Intent error = await(received, B + "ERROR", 1);
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(file.exists());
        // Only DOWNLOADING comes before ERROR here, so the service reports no progress for refused
        // content.
        assertEquals(List.of("DOWNLOADING", "ERROR"), actions());

        Robolectric.buildService(FileDownloader.class, downloadIntent(TONE, null)).create().startCommand(0, 1);
        // The count is 2 because the first ERROR is still in received.
        error = await(received, B + "ERROR", 2);
        assertEquals("Invalid parameters", error.getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelIntentStopsTheRunningDownload() throws Exception {
        String stream = "http://localhost:8765/stream";
        File file = new File(tmp.getRoot(), "stream.wav");
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, downloadIntent(stream, file.getPath())).create().startCommand(0, 1);
        // The test waits until the download has started, so that the cancel meets a running
        // download.
        await(received, B + "DOWNLOADING", 1);
        Intent cancel = new Intent("com.ixlerel.dev6880.app709388.FileDownloader.action.CANCEL");
        cancel.putExtra(X + "FROM_URI", stream);
        // The cancel goes to the same service instance with start id 2, while the first intent is
        // still being handled.
        controller.withIntent(cancel).startCommand(0, 2);
        assertEquals(stream, await(received, B + "CANCELLED", 1).getStringExtra(X + "FROM_URI"));
        // Ending the stream lets the worker reach its next progress check, where it stops.
        StationServer.stop();
        StationServer.start();
        // This second CANCELLED comes once the worker reaches its progress check after the stream
        // ends.
        await(received, B + "CANCELLED", 2);
        assertFalse(file.exists());
        assertFalse(actions().contains("DOWNLOADED"));
        // A cancel with no extras cancels whatever runs.
        controller.withIntent(new Intent("com.ixlerel.dev6880.app709388.FileDownloader.action.CANCEL")).startCommand(0, 3);
        // This is the third CANCELLED overall, the first two being from the cancel above.
        await(received, B + "CANCELLED", 3);
    }
}
