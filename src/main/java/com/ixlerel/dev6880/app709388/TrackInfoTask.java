package com.ixlerel.dev6880.app709388;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of a track's info (ShoutcastInfoTask, FileInfoTask, UrlInfoTask) that
 * reports its result on the main thread; cancel(true) drops it unreported.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads artist, album and year with MediaMetadataRetriever from the source the subclass sets,
     * and hands them to the listener: null when the source cannot be read.
     */
    abstract static class TagReader<Source> extends TrackInfoTask<Source, TrackInfo> {

        private final TrackInfoListener listener;

        TagReader(TrackInfoListener listener) {
            this.listener = listener;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, Source source);

        /** Called once the source has been read or has failed. */
        void done(Source source) {
        }

        @Override
        protected TrackInfo doInBackground(Source... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, sources[0]);
                return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException | RuntimeException e) {
                    // Released as far as it can be.
                }
                done(sources[0]);
            }
        }

        private static String tag(MediaMetadataRetriever retriever, int key) {
            String value = retriever.extractMetadata(key);
            return value != null ? value : "";
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            listener.onTrackInfoLoaded(info);
        }
    }
}
