/*
 * Holds tracks in a fixed order plus a current index, and walks them with advance and previous,
 * which turn play steps into item indexes through trackAt and stepOf. Under SHUFFLE those go
 * through an order array that is drawn lazily and redrawn whenever its length no longer matches
 * the track count. PlaylistExpander builds a Playlist from parallel string arrays: addTracks
 * fetches remote .m3u/.pls entries over HTTP and splices in their tracks, and build returns null
 * if any fetch failed. PlaylistLoader saves a playlist to, and restores it from, a JSON file; its
 * state moves from PENDING through RUNNING to DONE or FAILED, and begin and end never overwrite
 * CANCELLED.
 */
package com.ixlerel.dev6880.app709388;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of {@link AudioItem}s with a current track, a shuffle order and a repeat mode. The tracks
 * keep their order; shuffling only changes the order advance and previous walk through them.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track; TRACK_ENDED: the current track played to its end
     * (ONE_TRACK repeat then stays on it).
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The owning screen's class name; the managers broadcast it as the playlist id. */
    public String id;
    public String name;
    /** The asset folder local tracks are under, e.g. "Audioplayer_…/playlist_1". */
    public String folder;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex also maps any out-of-range index to -1.
     */
    private int currentIndex = -1;
    /**
     * Play order under SHUFFLE: order[step] is the item index played at that step. It stays null
     * until shuffle is first needed.
     */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // Copied into a new ArrayList, so later changes to the caller's list leave these tracks
        // alone.
        this.items = new ArrayList<AudioItem>(items);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index outside 0..size-1 clears the current track instead of throwing; for example, 5
        // on a 3-track list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Whether the track at index can be handed to the player: it exists and is not a remote
     * playlist still waiting to be expanded.
     */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.type != AudioItem.TrackType.PLAYLIST;
    }

    /** The url of the track at index (its cache key), or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches with AudioItem.isSameItem, so when a track occurs twice the first match
            // wins.
            if (AudioItem.isSameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        // A null url never matches, and the loop does not run.
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list (the same owner), whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        // Two lists with null ids count as the same only when they are one object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same list with the same tracks. */
    public boolean isEqualTo(Playlist other) {
        return other == this || (isSameAs(other) && hasSameTracks(other));
    }

    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Compares position by position, so the same tracks in a different order do not match.
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameItem(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order; the current track (if any) comes first. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is kept out of the shuffle and put first. For example, with 4
            // tracks and current 2, indexes 0,1,3 might shuffle to 3,0,1, giving order 2,3,0,1.
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, new Random());
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track in play order. At the end of the list only ALL_TRACKS starts over;
     * a track that ended under ONE_TRACK stays current. Returns false when nothing moved on.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex < 0) {
            // With no current track, the walk starts at step 0: index 0 in sequence, or the first
            // entry of the shuffled order.
            currentIndex = trackAt(0);
            return true;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            // Returning true without moving means the caller plays the same track again.
            return true;
        }
        // Steps are positions in play order. In sequence a step equals its index; with order
        // 2,3,0,1 and current 0, the step is 2, so the next index is 1.
        int step = stepOf(currentIndex) + 1;
        if (step >= items.size()) {
            // Past the last step only ALL_TRACKS wraps to step 0; OFF, and ONE_TRACK on a manual
            // advance, stop here with false.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = 0;
        }
        currentIndex = trackAt(step);
        return true;
    }

    /** Moves back in play order; at the start only ALL_TRACKS wraps to the last track. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex < 0) {
            currentIndex = trackAt(0);
            return true;
        }
        int step = stepOf(currentIndex) - 1;
        if (step < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps to the last step, which under shuffle is the last entry of order rather than
            // the last index.
            step = items.size() - 1;
        }
        currentIndex = trackAt(step);
        return true;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // The order is redrawn when it was never drawn or the track count has changed, so its
        // entries stay valid indexes of items.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    private int trackAt(int step) {
        return isShuffled() ? order[step] : step;
    }

    private int stepOf(int index) {
        if (isShuffled()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        // In sequential mode a step and an index are the same number.
        return index;
    }

    /** Whether any entry of the two arrays is a remote playlist that needs expanding. */
    public static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            // at() returns null for a missing or shorter types array, so the entry is judged by
            // its url alone; files sets the count.
            if (isExpandable(at(types, i), files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isExpandable(String type, String url) {
        if (AudioItem.TrackType.parse(type, url) == AudioItem.TrackType.PLAYLIST) {
            return true;
        }
        // Lowercased so that LIST.M3U also matches; a null url gives an empty path, which cannot
        // end in .m3u or .pls.
        String path = url != null ? url.toLowerCase() : "";
        return AudioItem.isRemoteUrl(path) && (path.endsWith(".m3u") || path.endsWith(".pls"));
    }

    private static String at(String[] values, int index) {
        // Returns null for a null array or an index past its end, so the titles, descriptions and
        // types arrays may be shorter than files.
        return values != null && index < values.length ? values[index] : null;
    }

    /**
     * Builds a playlist from the screens' four resource arrays; addTracks also fetches the remote
     * .m3u/.pls entries and puts their tracks in their place.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String folder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * started and running let another thread follow progress; cancelled is checked between
         * entries and between lines of a fetched playlist; failed makes build return null.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
            // The id is the context's class name, and isSameAs compares playlists by that id.
            this(context.getClass().getName(), null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // Passes expand as false, so remote .m3u/.pls entries from resources are added as
            // plain tracks and not fetched.
            return add(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes), false);
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return add(files, titles, descriptions, types, true);
        }

        private PlaylistExpander add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            started = true;
            running = true;
            // After cancel the loop stops between entries; the tracks already added stay.
            for (int i = 0; i < files.length && !cancelled; i++) {
                String type = at(types, i);
                if (expand && isExpandable(type, files[i])) {
                    try {
                        expand(files[i], at(titles, i), at(descriptions, i));
                    } catch (IOException e) {
                        // A failed fetch is logged and the loop goes on with the next entry, but
                        // failed stays set, so build will return null.
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    // A non-expanded entry keeps its place among the expanded tracks because items
                    // are appended in array order.
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                            AudioItem.TrackType.parse(type, files[i])));
                }
            }
            running = false;
            return this;
        }

        /** Fetches a remote playlist and adds each of its entries as a remote track. */
        private void expand(String playlistUrl, String title, String description) throws IOException {
            URL base = new URL(playlistUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // Fifteen-second limits keep a stalled server from blocking the connect, or any single
            // read, indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUrl);
                }
                // The body is read as UTF-8 whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                List<String> urls = new ArrayList<String>();
                List<String> names = new ArrayList<String>();
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    String key = eq > 0 && line.substring(0, eq).matches("[A-Za-z]+\\d*") ? line.substring(0, eq).toLowerCase() : "";
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // M3U: #EXTINF:-1,Station One keeps "Station One" for the next url line; a
                        // line without a comma keeps no title.
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (key.matches("file\\d+")) {
                        // PLS: File2=url is stored at slot 1, so entries may come in any order;
                        // putAt pads any gaps with null.
                        putAt(urls, Integer.parseInt(key.substring(4)) - 1, line.substring(eq + 1).trim());
                    } else if (key.matches("title\\d+")) {
                        putAt(names, Integer.parseInt(key.substring(5)) - 1, line.substring(eq + 1).trim());
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && key.isEmpty()) {
                        urls.add(line);
                        putAt(names, urls.size() - 1, entryTitle);
                        entryTitle = null;
                    }
                }
                for (int i = 0; i < urls.size(); i++) {
                    // Null slots are numbers a PLS file skipped, and they are dropped.
                    if (urls.get(i) != null) {
                        // A missing or empty entry title falls back to the title the list entry
                        // itself was given.
                        String entryName = i < names.size() && names.get(i) != null && names.get(i).length() > 0 ? names.get(i) : title;
                        items.add(new AudioItem(new URL(base, urls.get(i)).toString(), entryName, description,
                                AudioItem.TrackType.REMOTE));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static void putAt(List<String> list, int index, String value) {
            // An index of -1, which a File0 key produces, pads nothing and stores nothing.
            while (list.size() <= index) {
                list.add(null);
            }
            if (index >= 0) {
                list.set(index, value);
            }
        }

        /** The playlist, or null when a remote playlist could not be fetched. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // The Playlist constructor copies items, so later add calls on this expander leave a
            // built playlist unchanged.
            Playlist playlist = new Playlist(id, name, items);
            playlist.folder = folder;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only before the first add call, and only if cancel has not been called.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Writes a playlist to, and reads it from, a JSON file in the app's private files: a header
     * with the time it was written, then the playlist. A missing file throws
     * FileNotFoundException.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread can poll it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written (milliseconds), from its header. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject content;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the file and its header timestamp. */
        public void readHeader(Context context, String filename) throws IOException {
            // A cancelled loader returns without reading and without throwing.
            if (!begin()) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // The whole file is read before parsing; the loop ends at end of stream, when
                    // read returns -1.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        text.write(buffer, 0, n);
                    }
                    content = new JSONObject(text.toString("UTF-8"));
                } finally {
                    in.close();
                }
                // A file without a header or timestamp raises a JSONException, which the catch
                // below turns into an IOException and marks FAILED.
                timestamp = content.getJSONObject("header").getLong("timestamp");
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist of the file readHeader read. */
        public Playlist readPlaylist(Context context) throws IOException {
            // content is set only by a successful readHeader or write, so one of them must come
            // first.
            if (content == null) {
                throw new IOException("No playlist file read");
            }
            try {
                JSONObject json = content.getJSONObject("playlist");
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("url"), optString(track, "title"),
                            optString(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = optString(track, "artist");
                    item.album = optString(track, "album");
                    item.year = optString(track, "year");
                    items.add(item);
                }
                playlist = new Playlist(optString(json, "id"), optString(json, "name"), items);
                playlist.folder = optString(json, "folder");
                playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A missing currentIndex, or one past the tracks read, leaves no current track.
                playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            } catch (JSONException | IllegalArgumentException e) {
                end(LoaderState.FAILED);
                throw new IOException(e);
            }
            // readPlaylist calls end but not begin, so a cancelled loader still parses and returns
            // the playlist while its state stays CANCELLED.
            end(LoaderState.DONE);
            return playlist;
        }

        /** Writes the playlist with the current time in the header. */
        public void write(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A null field makes JSONObject.put drop the key, and optString then reads the
                    // missing key back as null.
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("expandMode", playlist.expandMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                // The timestamp is kept even if writing the file fails afterwards.
                timestamp = System.currentTimeMillis();
                content = new JSONObject().put("header", new JSONObject().put("version", 1).put("timestamp", timestamp))
                        .put("playlist", json);
                // MODE_PRIVATE replaces any existing file of this name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(content.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
            end(LoaderState.DONE);
        }

        private boolean begin() {
            // CANCELLED is final: begin refuses to start, and end below keeps it, so a cancel set
            // from another thread is not overwritten.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private void end(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static String optString(JSONObject json, String key) {
            // isNull covers both a missing key and a JSON null, so both come back as null rather
            // than the text "null".
            return json.isNull(key) ? null : json.optString(key, null);
        }
    }
}
