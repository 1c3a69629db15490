package com.ixlerel.dev6880.app709388;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of a live stream's Shoutcast server: the page /7.html on the stream's host
 * and port. Execute with the stream URL; the Callback hears of it on the main thread.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, LoadResult> {

    /** The server answered, but its 7.html is not the seven statistics fields. */
    static final int ERROR_BAD_RESPONSE = -1;
    /** The server could not be reached or read. */
    static final int ERROR_IO = -2;
    /** The server has no 7.html page (it answered with an error or with no text): not Shoutcast. */
    static final int ERROR_NOT_SHOUTCAST = -3;

    interface Callback {
        void onLoaded(LoadResult result);

        /** url is the stream URL whose statistics failed; code is one of the ERROR_ codes. */
        void onLoadError(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final Callback callback;
    private String url;
    private int errorCode;

    ShoutcastInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast serves its statistics to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String type = connection.getContentType();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || type == null || !type.startsWith("text/")) {
                errorCode = ERROR_NOT_SHOUTCAST;
                return null;
            }
            return parse(read(connection.getInputStream()));
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private LoadResult parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length == 7) {
            try {
                int[] numbers = new int[6];
                for (int i = 0; i < 6; i++) {
                    numbers[i] = Integer.parseInt(fields[i].trim());
                }
                return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                        numbers[5], fields[6].trim());
            } catch (NumberFormatException e) {
                // Falls through to the error below.
            }
        }
        errorCode = ERROR_BAD_RESPONSE;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result != null) {
            callback.onLoaded(result);
        } else {
            callback.onLoadError(url, errorCode);
        }
    }
}
