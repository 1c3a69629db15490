/*
 * Binds TrackListAdapter to a RecyclerView inside a bare Activity and checks the rows it draws and
 * the events it passes on. The playlist is built from array resources, and a cache map marking one
 * remote URL as downloading is registered under AudioService.CACHE_FILE, which is where the
 * adapter is expected to look up cache state. A tap and a long press on rows must reach the two
 * callbacks with the row positions. The cache registration is static, so the finally block clears
 * it for later tests.
 */
package com.ixlerel.dev6880.app709388;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {

    private final List<String> events = new ArrayList<>();

    @Test
    public void rowsShowTracksAndCacheStateAndPassOnTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Four tracks come from these arrays; row 3 is the remote one whose URL appears in the
        // cache map.
        Playlist playlist = new Playlist.PlaylistExpander(activity).withResources(activity,
                R.array.Audioplayer_1590203610_d16b4d85dc_track_files,
                R.array.Audioplayer_1590203610_d16b4d85dc_track_titles,
                R.array.Audioplayer_1590203610_d16b4d85dc_track_descriptions,
                R.array.Audioplayer_1590203610_d16b4d85dc_track_types).build();
        AudioCacheMap cache = new AudioCacheMap(8, null);
        // Only this URL has a cache state, so it is the only row expected to show a cache label.
        cache.setState("http://localhost:8765/remote_tone.wav", CacheItem.State.DOWNLOADING);
        AudioCacheService.registerCache(AudioService.CACHE_FILE, cache);
        try {
            RecyclerView list = new RecyclerView(activity);
            list.setLayoutManager(new LinearLayoutManager(activity));
            list.setAdapter(new TrackListAdapter(activity,
                    position -> events.add("tap " + position),
                    (ContextMenu menu, int position) -> {
                        events.add("menu " + position);
                        menu.add("Track info");
                    },
                    playlist, R.layout.audio_list_row_audioplayer_1590203610_d16b4d85dc));
            activity.setContentView(list);
            // Idling the main looper runs the pending layout pass, which creates and binds the row
            // views counted below.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(4, list.getChildCount());
            View remote = list.getChildAt(3);
            assertEquals("Remote tone", text(remote, R.id.row_title));
            assertEquals("A tone from the station", text(remote, R.id.row_description));
            assertEquals("Downloading", text(remote, R.id.row_cache_state));
            // Row 0 has no cache entry, so its cache-state view is expected to be GONE rather than
            // blank.
            assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.row_cache_state).getVisibility());

            list.getChildAt(1).performClick();
            list.getChildAt(2).performLongClick();
            // The order shows that the tap on row 1 arrived before the long press on row 2.
            assertEquals(List.of("tap 1", "menu 2"), events);
        } finally {
            AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
