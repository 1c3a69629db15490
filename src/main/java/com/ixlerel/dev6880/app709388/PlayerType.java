package com.ixlerel.dev6880.app709388;

/**
 * The kinds of player the screens can use; this app streams through {@link AudioService}.
 */
public enum PlayerType {
    /**
     * The only value, so code switching on it has one case.
     */
    STREAM
}
