/*
 * Tests Playlist navigation, the loader's round trip through a JSON file with its timestamp, and
 * the expander's resolution of remote m3u and pls playlists served by StationServer on
 * localhost:8765. The walk helper turns a series of moves into a string of reached indexes, so one
 * assertion can check a whole path.
 */
package com.ixlerel.dev6880.app709388;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each step appends the new current index, or "-" when the move returns false; "0123-"
     * therefore means four moves worked and the fifth was refused.
     */
    private static String walk(Playlist playlist, boolean forward, int steps) {
        StringBuilder indexes = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            boolean moved = forward ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous();
            indexes.append(moved ? "" + playlist.getCurrentIndex() : "-");
        }
        return indexes.toString();
    }

    @Test
    public void advanceAndPreviousStopOrWrapAtTheEndsOfTheList() {
        Playlist playlist = AudioServiceTest.firstScreenPlaylist(app);
        assertEquals("0123-", walk(playlist, true, 5));
        assertEquals("210-", walk(playlist, false, 4));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("-", walk(playlist, false, 1));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("32", walk(playlist, false, 2));
        assertEquals("301", walk(playlist, true, 3));
    }

    @Test
    public void loaderWritesAndReadsThePlaylistWithItsTimestamp() throws Exception {
        Playlist playlist = AudioServiceTest.firstScreenPlaylist(app);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // The timestamp must fall between the moments just before the write and just after the
        // read.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).write(app, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readHeader(app, "test_playlist.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.readPlaylist(app);
        assertTrue(read.isEqualTo(playlist));
        assertEquals(playlist.folder, read.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(2, read.getCurrentIndex());
        assertEquals(AudioItem.TrackType.REMOTE, read.getItem(3).type);

        // Reading the header of a file that does not exist must throw FileNotFoundException;
        // reaching the next line means it did not.
        try {
            new Playlist.PlaylistLoader().readHeader(app, "missing_playlist.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
    }

    /** Starts the station stand-in; another test run on this machine may already serve it on its port. */
    static void startStation() {
        // A BindException cause means the port is already taken, and the test then uses the server
        // already there; any other IO failure is rethrown.
        try {
            StationServer.start();
        } catch (java.io.UncheckedIOException e) {
            if (!(e.getCause() instanceof java.net.BindException)) {
                throw e;
            }
        }
    }

    @Test
    public void addTracksExpandsRemoteM3uAndPlsPlaylistsFromTheStation() {
        startStation();
        assertTrue(Playlist.hasExpandableTracks(app, R.array.Audioplayer_1594280624_9625566930_track_types,
                R.array.Audioplayer_1594280624_9625566930_track_files));
        assertFalse(Playlist.hasExpandableTracks(app, R.array.Audioplayer_1590203610_d16b4d85dc_track_types,
                R.array.Audioplayer_1590203610_d16b4d85dc_track_files));

        // Three inputs give five tracks: the local file plus two from the m3u and two from the
        // pls. For i = 1..4, odd rows are remote_tone.wav and even rows remote_tone2.wav, only row
        // 2 has "?v=2", and rows 1 and 2 carry the m3u description.
        Playlist playlist = new Playlist.PlaylistExpander("id", null).addTracks(
                new String[]{"tone_g.wav", "http://localhost:8765/playlist.m3u", "http://localhost:8765/playlist.pls"},
                new String[]{"Tone G", "M3U", "PLS"}, new String[]{"g", "m3u", "pls"},
                new String[]{"local", "playlist", "playlist"}).build();
        assertEquals(5, playlist.size());
        for (int i = 1; i < 5; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(AudioItem.TrackType.REMOTE, item.type);
            assertEquals(i % 2 == 1 ? "http://localhost:8765/remote_tone.wav"
                    : "http://localhost:8765/remote_tone2.wav" + (i == 2 ? "?v=2" : ""), item.url);
            assertEquals(i % 2 == 1 ? "Remote Tone" : "Remote Tone 2", item.title);
            assertEquals(i < 3 ? "m3u" : "pls", item.description);
        }

        // When the only input is a playlist that yields no tracks, build returns null rather than
        // an empty list.
        assertNull(new Playlist.PlaylistExpander("id", null).addTracks(new String[]{"http://localhost:8765/none.m3u"},
                new String[]{"x"}, new String[]{"x"}, new String[]{"playlist"}).build());
    }
}
