package com.ixlerel.dev6880.app709388;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HttpURLConnection, reporting progress to a listener.
 */
public final class DownloadUtils {

    public interface ProgressListener {
        /** Bytes between two onProgress calls. Asked once the total is known. */
        int getProgressInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** The size the server announces, 0 when unknown. */
        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Sends acceptContentType as the Accept header and refuses a response whose MIME type is one
     * of unacceptableMimeTypes. onProgress is called every interval and once at the end; when it
     * returns true the download stops. A download that stops early or fails leaves no file.
     */
    public static void download(String fromUri, File toFile, String acceptContentType,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean complete = false;
        try {
            if (acceptContentType != null) {
                connection.setRequestProperty("Accept", acceptContentType);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // Drops parameters and case, e.g. "Audio/MPEG; charset=x" gives "audio/mpeg", so
            // unacceptableMimeTypes must hold lower-case types. A missing header gives "", which
            // the set may also list.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // getContentLength returns -1 when the size is unknown; this clamps it to the 0 the
            // listener expects.
            listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            int interval = listener.getProgressInterval();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                boolean stopped = false;
                for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Reports each time at least interval bytes came in since the last report, so
                    // reports land on read boundaries, not exact multiples. An interval of 0 or
                    // less reports after every read.
                    if (bytes - reported >= interval) {
                        reported = bytes;
                        stopped = listener.onProgress(bytes);
                    }
                }
                // Final report for bytes the loop has not yet reported; skipped when the last read
                // was already reported.
                if (!stopped && reported != bytes) {
                    stopped = listener.onProgress(bytes);
                }
                // A stop asked for on the last report still counts as incomplete, so the file is
                // deleted.
                complete = !stopped;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            // Also runs when an exception is thrown, so a partial file is removed; a failed delete
            // is ignored.
            if (!complete) {
                toFile.delete();
            }
        }
    }
}
