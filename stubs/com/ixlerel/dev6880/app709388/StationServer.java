/*
 * Stand-in for the internet radio station (a Shoutcast-style server) that the app's remote sample
 * tracks point at. It is not part of the app: it runs on this machine so that runs and tests need
 * no outside server.
 *
 * Serves the files of stubs/station (relative to the working directory) at
 * http://localhost:<port>/<name>, a live stream (a generated tone as 8 kHz 8-bit mono WAV) at
 * /stream, and Shoutcast v1 statistics at /7.html, computed from its own /stream connections.
 * Setting (system property): station.port (default 8765).
 */
package com.ixlerel.dev6880.app709388;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StationServer {

    private static final int MAX_LISTENERS = 32;
    private static final String NAME = "Localhost Radio";
    private static final int SAMPLE_RATE = 8000;           // 8-bit mono: one byte per sample
    private static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
    private static final int TONE_HZ = 440;
    private static final int CHUNK_MILLIS = 250;
    private static final long MAX_STREAM_MILLIS = 60_000;

    private static StationServer running;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path dir = Paths.get("stubs/station").toAbsolutePath().normalize();
    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile boolean up;

    private StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts the server if it is not running; returns the running server. */
    public static synchronized StationServer start() {
        if (running == null) {
            try {
                StationServer station = new StationServer(Integer.getInteger("station.port", 8765));
                station.server.start();
                station.up = true;
                running = station;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    /** Stops the running server, ending its open streams. */
    public static synchronized void stop() {
        if (running != null) {
            running.up = false;
            running.server.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("GET")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                // The last field of a Shoutcast v1 7.html is the current song title; this stub
                // sends the station name there.
                String body = "<html><body>" + currentListeners.get() + "," + (up ? 1 : 0) + ","
                        + peakListeners.get() + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                        + BITRATE_KBPS + "," + NAME + "</body></html>";
                send(exchange, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = dir.resolve(path.substring(1)).normalize();
                if (path.length() < 2 || !dir.equals(file.getParent()) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, contentType(file.getFileName().toString()), Files.readAllBytes(file));
                }
            }
        }
    }

    private static String contentType(String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "wav": return "audio/x-wav";
            case "mp3": return "audio/mpeg";
            case "m3u": return "audio/x-mpegurl";
            case "pls": return "audio/x-scpls";
            case "html": return "text/html";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        send(exchange, 200, type, body);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Sends a sine tone as an endless WAV until the client leaves, the time limit or stop(). */
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.getResponseHeaders().set("icy-name", NAME);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        int now = currentListeners.incrementAndGet();
        peakListeners.accumulateAndGet(now, Math::max);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            // A Shoutcast v1 server answers with an "ICY 200 OK" status line; this stub sends a
            // plain HTTP status line.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            byte[] chunk = new byte[SAMPLE_RATE * CHUNK_MILLIS / 1000];
            long sample = 0;
            // This stub ends every stream after 60 seconds, while a Shoutcast server keeps
            // streaming until the listener leaves.
            long end = System.currentTimeMillis() + MAX_STREAM_MILLIS;
            while (up && System.currentTimeMillis() < end) {
                for (int i = 0; i < chunk.length; i++, sample++) {
                    chunk[i] = (byte) (128 + 96 * Math.sin(2 * Math.PI * TONE_HZ * sample / SAMPLE_RATE));
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(CHUNK_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left or the server stopped.
        } finally {
            currentListeners.decrementAndGet();
        }
    }

    /** A WAV header for 8 kHz 8-bit mono PCM whose length is unknown (the largest sizes). */
    private static byte[] wavHeader() {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE);
        header.putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1 - 36);
        return header.array();
    }
}
