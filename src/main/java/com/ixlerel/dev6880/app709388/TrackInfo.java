package com.ixlerel.dev6880.app709388;

/**
 * Tags read from a track: artist, album and year, each "" when the track has none.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
