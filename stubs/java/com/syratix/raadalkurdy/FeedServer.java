package com.syratix.raadalkurdy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the podcast's feed host, which this machine lacks. A small HTTP server on the
 * loopback port that the feed URL in res/values/arrays.xml names (localhost:8290). It serves the
 * files of one folder (stubs/feed: an RSS 2.0 feed and its episodes' audio) with their content
 * types, and answers 404 for anything else.
 */
public final class FeedServer {
    public static final int PORT = 8290;

    private final HttpServer server;
    private volatile File folder;
    private final AtomicInteger requests = new AtomicInteger();

    public FeedServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Serves another folder from now on, as a feed host whose files changed. */
    public void setFolder(File folder) {
        this.folder = folder;
    }

    public int requestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml"))
            return "application/rss+xml";
        if (name.endsWith(".wav"))
            return "audio/wav";
        if (name.endsWith(".html"))
            return "text/html";
        return "application/octet-stream";
    }
}
