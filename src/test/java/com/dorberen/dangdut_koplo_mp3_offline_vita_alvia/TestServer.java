/*
 * Serves fixed responses from an HttpServer bound to the loopback address on a free port, with one
 * handler for every path. The handler runs on a cached thread pool, so a slow download does not
 * hold up other requests. url() builds client addresses from the actual port, and stop() ends both
 * the server and the handler threads.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An HTTP server on this machine's loopback: /song.mp3 (audio), /page.mp3 (an HTML page),
 * /slow.mp3 (audio, a byte every 20 ms for at most 10 s) and 404 for anything else.
 */
final class TestServer {
    static final byte[] SONG = "ID3 not really an mp3".getBytes();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body and type are picked before the path check, and the 404 branch ignores them.
            byte[] body = path.equals("/page.mp3") ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (!path.equals("/song.mp3") && !path.equals("/page.mp3") && !path.equals("/slow.mp3")) {
                // A length of -1 tells HttpServer to send no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("/slow.mp3")) {
                // The declared length of 500 matches the loop: 500 bytes at 20 ms each take about
                // 10 s.
                exchange.sendResponseHeaders(200, 500);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < 500; i++) {
                        out.write(1);
                        out.flush();
                        Thread.sleep(20);
                    }
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.setExecutor(executor);
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
        // shutdownNow interrupts running handlers, which ends a slow.mp3 loop through the caught
        // InterruptedException.
        executor.shutdownNow();
    }
}
