package com.ixlerel.dev6880.app709388;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file: execute with its URL. The listener gets null when the file
 * cannot be read.
 */
final class UrlInfoTask extends TrackInfoTask.TagReader<String> {

    UrlInfoTask(TrackInfoListener listener) {
        // Only the overload that takes a header map accepts a network URL; the empty map sends no
        // extra headers.
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
