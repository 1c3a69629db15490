package com.ixlerel.dev6880.app709388;

/**
 * Cache settings: caching is on, and queued downloads are resumed.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Always true, so checks on this never turn caching off.
     */
    public static boolean isEnabled() {
        return true;
    }

    public static boolean isDownloadQueueEnabled() {
        return true;
    }
}
