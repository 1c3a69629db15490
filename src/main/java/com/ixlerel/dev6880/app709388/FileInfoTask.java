package com.ixlerel.dev6880.app709388;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file: execute with its AssetFileDescriptor, which it closes when
 * done. The listener gets null when the file cannot be read.
 */
final class FileInfoTask extends TrackInfoTask.TagReader<AssetFileDescriptor> {

    FileInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // Offset and length limit reading to this asset inside the file the descriptor belongs to.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    @Override
    void done(AssetFileDescriptor file) {
        try {
            // Closed whether or not the tags could be read.
            file.close();
        } catch (IOException e) {
            // Nothing is left to read from it.
        }
    }
}
