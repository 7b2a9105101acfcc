// Stand-in for the benchmark site's results server (www.benchsite.example/upload3.jsp), which can't be
// had here. Start: java stubs/server/ResultsServer.java PORT [FILE]; the emulator reaches it as its
// HTTP proxy, so it also takes the absolute request URI that a proxy receives.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResultsServer {
    public static void main(String[] args) throws IOException {
        Path store = Paths.get(args.length > 1 ? args[1] : "uploads.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/upload3.jsp", exchange -> upload(exchange, store));
        server.start();
        System.out.println("Results server listening on port " + server.getAddress().getPort() + ", storing uploads in "
                + store.toAbsolutePath());
    }

    /**
     * Stores a form-encoded upload as one line, password left out, and answers with what it stored. An upload
     * without login or password is refused and not stored.
     */
    private static void upload(HttpExchange exchange, Path store) throws IOException {
        if(!exchange.getRequestMethod().equals("POST")) {
            respond(exchange, 405, "Uploads are POSTed.");
            return;
        }

        Map<String, String> fields = new LinkedHashMap<>();
        for(String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if(equals > 0) {
                fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }

        String login = fields.getOrDefault("login", "");
        if(login.isEmpty() || fields.getOrDefault("password", "").isEmpty()) {
            respond(exchange, 200, "Upload refused: login and password are required.");
            return;
        }

        fields.remove("password");
        synchronized (ResultsServer.class) {
            Files.write(store, (fields + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        respond(exchange, 200, "Thank you, " + login + "! Stored the results of " + fields.get("deviceName")
                + ": Triangles ps " + fields.get("trianglesPerSecond") + ", KTexels ps " + fields.get("ktexelsPerSecond")
                + ", ZaltaRix LQ " + fields.get("lowQualityScore") + ", ZaltaRix HQ " + fields.get("highQualityScore") + ".");
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
