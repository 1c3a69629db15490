package com.ixlerel.dev6880.app709388;

import static com.ixlerel.dev6880.app709388.FileDownloaderTest.X;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String P = "com.ixlerel.dev6880.app709388.";
    static final String TONE = FileDownloaderTest.TONE;

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    @Before
    public void setUp() {
        StationServer.start();
        // Clears files left by earlier tests, so a download here is never answered from the cache.
        // listFiles gives null while the directory does not exist yet, hence the null check.
        File[] cached = new File(new AudioCacheMap(1, null).getDirectory()).listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) {
            cached[i].delete();
        }
        IntentFilter filter = new IntentFilter();
        // Each "Class:A,B" group expands to one action per name. For example, "AudioCache:DELETED"
        // becomes P + "AudioCache.broadcast.DELETED".
        for (String action : ("FileDownloader:DOWNLOADING,DOWNLOADED,CANCELLED,ERROR AudioCacheLoader:LOADED,FILE_NOT_FOUND"
                + " AudioCacheSaver:SAVED AudioCacheUpdater:SAVED"
                + " AudioCache:DOWNLOADED,ALREADY_IN_CACHE,DELETED,ERROR,LOADED,SAVED").split(" ")) {
            for (String name : action.split(":")[1].split(",")) {
                filter.addAction(P + action.split(":")[0] + ".broadcast." + name);
            }
        }
        // An intent that carries the default category matches only a filter that lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent start = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        // Bound as the screens bind it.
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Runs the next service that AudioCacheService started, as the system would. */
    <T extends Service> ServiceController<T> runNext(Class<T> type) {
        // Takes started services in the order they were started, so each call also checks which
        // service comes next.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    Intent await(String action, int count) throws InterruptedException {
        // The count is cumulative over the whole test because received is never cleared. Waiting
        // for the second FILE_NOT_FOUND needs count 2.
        return FileDownloaderTest.await(received, P + action, count);
    }

    void command(String action, String extra, Object value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Only String and Boolean values become extras; a value of any other type sends the
        // command without one.
        if (value instanceof String) intent.putExtra(X + extra, (String) value);
        if (value instanceof Boolean) intent.putExtra(X + extra, (Boolean) value);
        // Start id 2 keeps this command apart from the START command in setUp, which used 1.
        controller.withIntent(intent).startCommand(0, 2);
    }

    /** Makes fileName current; its loader answers with the given broadcast. */
    void useFile(String fileName, String loaderAnswer, int count) throws InterruptedException {
        service.setCurrentFile(fileName);
        runNext(AudioCacheLoader.class);
        await("AudioCacheLoader.broadcast." + loaderAnswer, count);
    }

    /**
     * The downloaded flag follows the path: a null path writes an entry that holds only progress.
     */
    static void writeIndex(String fileName, String key, String filePath, int progress) throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFilePath(key, filePath);
        map.setDownloaded(key, filePath != null);
        map.setProgress(key, progress);
        AudioCacheSaver.write(RuntimeEnvironment.getApplication(), fileName, map);
    }

    @Test
    public void downloadsWithTheNotificationThenAnswersAlreadyInCache() throws Exception {
        // The index file does not exist yet, so its loader answers FILE_NOT_FOUND.
        useFile("dl.dat", "FILE_NOT_FOUND", 1);
        command("DOWNLOAD", "FROM_URI", TONE);
        // A queued download already holds the service in the foreground with a notification.
        assertTrue(!shadowOf(service).isForegroundStopped() && shadowOf(service).getLastForegroundNotification() != null);
        assertEquals(CacheItem.State.QUEUED, service.getCacheItem(TONE).state);
        runNext(FileDownloader.class);
        String path = await("AudioCache.broadcast.DOWNLOADED", 1).getStringExtra(X + "TO_PATH");
        assertEquals(service.getFilePath(TONE), path);
        assertEquals(16044, new File(path).length());
        assertTrue(service.hasFile(TONE) && service.getCacheItem(TONE).state == CacheItem.State.DOWNLOADED);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The last download's end saves the index.
        runNext(AudioCacheSaver.class);
        await("AudioCache.broadcast.SAVED", 1);
        assertTrue(AudioCacheLoader.read(app, "dl.dat").isDownloaded(TONE));

        // This is the second request for a file that is already cached. It answers
        // ALREADY_IN_CACHE with the same path, and no downloader or saver is started.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent(app, AudioCacheService.class), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.startDownload(TONE, false, true, play));
        assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE", 1).getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItem.State.READY, service.getCacheItem(TONE).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadsTheIndexAndDeletesACachedFile() throws Exception {
        File file = new File(new AudioCacheMap(1, null).getDirectory(), "tone.wav");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        writeIndex("load.dat", TONE, file.getPath(), 4000);
        command("LOAD_CACHE", "FILENAME", "load.dat");
        runNext(AudioCacheLoader.class);
        await("AudioCacheLoader.broadcast.LOADED", 1);
        // The file is made current only after its load, so the values below come from the written
        // index.
        service.setCurrentFile("load.dat");
        assertEquals(4000, service.getCacheItem(TONE).progress);
        assertEquals(file.getPath(), service.getFilePath(TONE));

        command("DELETE", "FROM_URI", TONE);
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED", 1).getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists() || service.hasFile(TONE));
        // A second delete finds nothing cached and returns false.
        assertFalse(service.deleteCached(TONE));
    }

    @Test
    public void savesOnlyWhenChanged() throws Exception {
        useFile("save.dat", "FILE_NOT_FOUND", 1);
        service.setProgress(TONE, 1000);
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        runNext(AudioCacheSaver.class);
        await("AudioCache.broadcast.SAVED", 1);
        // Lets delayed main-looper work run out, so the next unchanged save request has nothing
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        command("SET_ITEM", "FROM_URI", TONE);
        // Neither an unchanged save nor SET_ITEM starts a saver.
        assertNull(shadowOf(app).getNextStartedService());
        // Changing progress, even back to 0, marks the index changed, so the next save runs. SAVED
        // then reaches 2.
        service.setProgress(TONE, 0);
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        runNext(AudioCacheSaver.class);
        await("AudioCache.broadcast.SAVED", 2);
        assertEquals(0, AudioCacheLoader.read(app, "save.dat").getItem(TONE).progress);
    }

    @Test
    public void mergesTheLoadedFileIntoWhatIsInMemory() throws Exception {
        writeIndex("merge.dat", TONE, null, 3000);
        // This key is only in memory and TONE is only in the file, so both survive the load.
        service.setProgress("tone_a.wav", 500);
        useFile("merge.dat", "LOADED", 1);
        assertEquals(3000, service.getCacheItem(TONE).progress);
        assertEquals(500, service.getCacheItem("tone_a.wav").progress);
    }

    @Test
    public void requestMergeTakesInAnotherFileAndDeletesIt() throws Exception {
        useFile("main.dat", "FILE_NOT_FOUND", 1);
        writeIndex("old.dat", TONE, null, 2000);
        service.requestMerge("old.dat");
        runNext(AudioCacheLoader.class);
        await("AudioCache.broadcast.LOADED", 1);
        assertEquals(2000, service.getCacheItem(TONE).progress);
        // The merged file is not kept as a registered cache.
        assertNull(AudioCacheService.getCache("old.dat"));
        // The file is deleted after LOADED arrives. This polls for up to 100 × 20 ms = 2 s,
        // running the main looper between tries.
        for (int i = 0; i < 100 && app.getFileStreamPath("old.dat").exists(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(app.getFileStreamPath("old.dat").exists());
        // Neither a merged file nor one marked not found is asked for again.
        service.requestMerge("gone.dat");
        runNext(AudioCacheLoader.class);
        // The count is 2 because main.dat already answered FILE_NOT_FOUND once.
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND", 2);
        service.requestMerge("gone.dat");
        service.requestMerge("old.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadOfAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        useFile("a.dat", "FILE_NOT_FOUND", 1);
        service.download(TONE);
        // Taken before the switch, so this download belongs to a.dat.
        Intent download = shadowOf(app).getNextStartedService();
        // Switching the current file saves a.dat and then loads b.dat; the two services start in
        // that order.
        service.setCurrentFile("b.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        await("AudioCacheSaver.broadcast.SAVED", 1);
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND", 2);
        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        await("FileDownloader.broadcast.DOWNLOADED", 1);
        // The download ends after a.dat stopped being current, so the updater writes it into a.dat
        // and b.dat in memory stays without it.
        runNext(AudioCacheUpdater.class);
        assertEquals(TONE, await("AudioCache.broadcast.DOWNLOADED", 1).getStringExtra(X + "FROM_URI"));
        AudioCacheMap saved = AudioCacheLoader.read(app, "a.dat");
        assertTrue(saved.isDownloaded(TONE) && new File(saved.getFilePath(TONE)).exists());
        assertFalse(service.isCached(TONE));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void errorAndCancelEndTheDownload() throws Exception {
        useFile("err.dat", "FILE_NOT_FOUND", 1);
        String page = "http://localhost:8765/page.html";
        service.download(page);
        runNext(FileDownloader.class);
        // The page is served as text/html, and the error text carries that content type.
        assertTrue(await("AudioCache.broadcast.ERROR", 2).getStringExtra(X + "FILE").contains("text/html"));
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(page).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        runNext(AudioCacheSaver.class);

        String stream = "http://localhost:8765/stream";
        service.download(stream);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        await("FileDownloader.broadcast.DOWNLOADING", 2);
        service.cancelDownload(stream);
        // Cancelling starts the downloader with a new intent; it goes to the running instance as
        // start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await("FileDownloader.broadcast.CANCELLED", 1);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Restarting the server closes the stream the download still holds. Only then does the
        // second CANCELLED arrive.
        StationServer.stop();
        StationServer.start();
        await("FileDownloader.broadcast.CANCELLED", 2);
        // Gives the download's worker time to post its result before the state is read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(stream).state);
        // A cancelled download leaves no partial file.
        assertFalse(new File(service.getFilePath(stream)).exists());
    }
}
