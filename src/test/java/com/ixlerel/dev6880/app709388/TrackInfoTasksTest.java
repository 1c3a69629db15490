/*
 * Tests three background tasks: ShoutcastInfoTask, which reads station statistics or reports a
 * failure code, and FileInfoTask and UrlInfoTask, which read media tags. Tag reading goes through
 * MediaMetadataRetriever, whose Robolectric shadow serves metadata or exceptions registered under
 * a DataSource key. Every result, whether a LoadResult, a "url code" string, a TrackInfo or null,
 * lands in results through the callback or the listener. The run helper waits for one task and
 * checks that exactly one result arrived.
 */
package com.ixlerel.dev6880.app709388;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private final List<Object> results = new ArrayList<>();

    private final ShoutcastInfoTask.Callback callback = new ShoutcastInfoTask.Callback() {
        @Override
        public void onLoaded(LoadResult result) {
            results.add(result);
        }

        @Override
        public void onLoadError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            results.add(info);
        }
    };

    @SafeVarargs
    private final <P> Object run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        // get waits up to 20 seconds for the background work; idling the main looper then runs
        // anything the task posted there, such as its callback, before the count is checked.
        task.execute(params).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.remove(0);
    }

    @Test
    public void shoutcastInfoReadsTheStationStatistics() throws Exception {
        StationServer.start();
        // The open stream, with 44 bytes already read, is the listener that the currentListeners
        // >= 1 check expects the station to count.
        try (InputStream stream = new URL("http://localhost:8765/stream").openStream()) {
            stream.read(new byte[44]);
            LoadResult result = (LoadResult) run(new ShoutcastInfoTask(callback), "http://localhost:8765/stream");
            assertEquals(1, result.online);
            assertTrue(result.currentListeners >= 1);
            assertTrue(result.peakListeners >= result.currentListeners);
            assertTrue(result.uniqueListeners >= 1);
            assertEquals(32, result.maxListeners);
            assertEquals(64, result.bitrate);
            assertEquals("Localhost Radio", result.getStationName());
        }
    }

    @Test
    public void shoutcastInfoReportsWhatFailedWithItsCode() throws Exception {
        // Port 0 lets the system choose a free port. The handler returns the same HTML for every
        // path, with status 200 only for /7.html and 404 otherwise.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            String notStatistics = "http://localhost:" + port + "/live";
            // The server answers but the page holds no statistics, which is expected to give code
            // -1.
            assertEquals(notStatistics + " -1", run(new ShoutcastInfoTask(callback), notStatistics));
            // With the context removed the server answers 404 for every path, which is expected to
            // give code -3.
            server.removeContext("/");
            assertEquals(notStatistics + " -3", run(new ShoutcastInfoTask(callback), notStatistics));
        } finally {
            server.stop(0);
        }
        int closedPort;
        // Binding port 0 and closing at once gives a port that is likely unused, so the connection
        // is refused and code -2 is expected.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://localhost:" + closedPort + "/live";
        assertEquals(unreachable + " -2", run(new ShoutcastInfoTask(callback), unreachable));
    }

    @Test
    public void fileInfoReadsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audioplayer_1590203610_d16b4d85dc/playlist_1/tone_a.wav");
        // The metadata is keyed by this exact descriptor, offset and length, so the test expects
        // FileInfoTask to open the asset the same way for the lookup to match.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        TrackInfo info = (TrackInfo) run(new FileInfoTask(listener), file);
        assertEquals("Sine", info.artist);
        // A tag that was not registered comes back as an empty string, not null.
        assertEquals("", info.album);
        assertEquals("2020", info.year);
    }

    @Test
    public void urlInfoReadsTheTagsOfARemoteFileOrNothing() throws Exception {
        String url = "http://localhost:8765/remote_tone.wav";
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        TrackInfo info = (TrackInfo) run(new UrlInfoTask(listener), url);
        assertEquals("Tones", info.album);
        assertEquals("", info.artist);

        String missing = "http://localhost:8765/missing.wav";
        // Registering an exception makes setting this source throw, and the listener is then
        // expected to receive null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing, new HashMap<String, String>()),
                new IllegalArgumentException("not found"));
        assertNull(run(new UrlInfoTask(listener), missing));
    }
}
