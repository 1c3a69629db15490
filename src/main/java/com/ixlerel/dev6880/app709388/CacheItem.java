package com.ixlerel.dev6880.app709388;

/**
 * One entry of the audio cache: its file, whether the file is in the cache, its state and the
 * saved playback position.
 */
public class CacheItem {

    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by every key the cache does not hold, so callers must not change its fields.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The file is downloaded and kept in the cache. */
    public boolean pinned;
    /** Name of the file in the cache directory; "" for none. */
    public String fileName = "";
    public State state = State.NONE;
    /** Saved playback position in milliseconds. */
    public int progress;

    /** The item of a key the cache does not hold; never changed. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
