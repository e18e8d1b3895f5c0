/*
 * Runs the JDK's built-in HTTP server on the loopback address and maps each request path to a file
 * under a root folder, answering with that file's bytes or with 404 when no regular file is there.
 * The constructor starts serving at once, port() reports the bound port, and close() stops it.
 * Callers therefore open it in try-with-resources or close it in an @After.
 */
package com.mivorio.dev459376.app704211;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves a folder over HTTP on this machine (127.0.0.1), as the podcast's web host would: the
 * start serves stubs/podcast-host/ on port 8080, tests serve it or their own files.
 */
public final class PodcastHost implements AutoCloseable {
    /**
     * Owned by this instance: started in the constructor and stopped only by close().
     */
    private final HttpServer server;

    public PodcastHost(File root, int port) throws IOException {
        // A backlog of 0 lets the server pick its system default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // The URI path is appended to root, so /episodes/episode-1.wav reads
            // root/episodes/episode-1.wav; the query string is not part of getPath().
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                // Directories and missing paths fail isFile() and get 404 with -1, meaning no
                // body; close() ends the exchange since no body stream was opened.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The whole file is read first so its exact length can be sent as the Content-Length
            // before any body byte.
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The sample podcast of stubs/podcast-host/. */
    public static File sampleRoot() {
        // Resolved against the working directory, so this is only found when running from the
        // project root.
        return new File(System.getProperty("user.dir"), "stubs/podcast-host");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Matches the extension case-sensitively: "feed.xml" gives application/rss+xml, while
     * "TONE.WAV" falls through to application/octet-stream.
     */
    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for exchanges in progress.
        server.stop(0);
    }
}
