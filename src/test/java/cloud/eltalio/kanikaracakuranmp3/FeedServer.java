package cloud.eltalio.kanikaracakuranmp3;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the stand-in feed folder (stubs/podcast) on localhost:8071, the address the app's feed
 * entry names, as `python3 -m http.server 8071 --directory stubs/podcast` does. A test can make a
 * path answer something else, or stop the server to make the feed unreachable.
 */
final class FeedServer {
    static final String BASE = "http://localhost:8071/";
    private static final Path FOLDER = Paths.get("stubs", "podcast");
    private static final Map<String, byte[]> overrides = new ConcurrentHashMap<>();
    private static final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private static HttpServer server;

    private FeedServer() {
    }

    /**
     * Overrides and failures are cleared on every start, even when the server from an earlier test
     * is still running and reused.
     */
    static synchronized void start() throws IOException {
        overrides.clear();
        failures.clear();
        if (server != null) {
            return;
        }
        // Loopback only, on the port BASE names; a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8071), 0);
        server.createContext("/", exchange -> {
            // Drops the leading "/", so "/episode1.wav" names FOLDER/episode1.wav.
            String name = exchange.getRequestURI().getPath().substring(1);
            Path file = FOLDER.resolve(name);
            // A failure wins over an override, and an override over the file on disk.
            Integer failure = failures.get(name);
            byte[] body = overrides.get(name);
            int status = 200;
            if (failure != null) {
                status = failure;
                body = "<html><body>error</body></html>".getBytes(StandardCharsets.UTF_8);
            } else if (body == null && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else if (body == null) {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
            // Error answers are HTML; .wav files are audio and everything else is sent as an RSS
            // feed.
            exchange.getResponseHeaders().set("Content-Type", status != 200 ? "text/html"
                    : name.endsWith(".wav") ? "audio/wav" : "application/rss+xml");
            // body is never null here, and its length is sent as a fixed Content-Length.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    static synchronized void stop() {
        if (server != null) {
            // A delay of 0 closes the port at once, so the next start can bind it again.
            server.stop(0);
            server = null;
        }
    }

    /** The path answers this text instead of its file. */
    static void serve(String path, String text) {
        overrides.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The path answers this HTTP error status. */
    static void fail(String path, int status) {
        failures.put(path, status);
    }
}
