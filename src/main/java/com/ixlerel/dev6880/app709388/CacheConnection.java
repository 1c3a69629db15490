package com.ixlerel.dev6880.app709388;

/**
 * What the screens hold of the audio cache service.
 */
public interface CacheConnection {

    /**
     * Told of each change of a cache item, with the item's state.
     */
    interface StatusCallback {
        /**
         * Called once per change; key is the item's cache key, which is the track's url.
         */
        void setState(String key, CacheItem.State state);
    }
}
