// Stand-in for the benchmark site's results server (https://www.benchsite.example/upload3.jsp), which can't
// be had here. Start: java stubs/server/ResultsServer.java PORT [FILE]. The emulator reaches it as its
// HTTPS proxy: each CONNECT, whatever host it names, is tunnelled to an HTTPS server that answers for the
// site with a self-signed certificate. keytool makes that certificate on the first start, into
// benchsite.p12 beside FILE (password "benchsite"), which is also the emulator's trust store.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs two loopback servers that main wires together: an HTTPS server on a free port, whose key
 * pair keytool creates once into a PKCS12 store beside the upload file, and a plain socket on the
 * given port that acts as a proxy. Each accepted connection gets its own thread in tunnel. That
 * thread reads the request head byte by byte up to the blank line and answers anything but CONNECT
 * with 405. Otherwise it relays bytes both ways to the HTTPS server. POSTs to upload3.jsp are
 * decoded into ordered fields and refused unless login and password are both non-empty. Accepted
 * uploads are appended without the password, one line each, under a class-wide lock.
 */
public class ResultsServer {
    private static final String PASSWORD = "benchsite";

    public static void main(String[] args) throws Exception {
        Path store = Paths.get(args.length > 1 ? args[1] : "uploads.txt").toAbsolutePath();
        Path keyStore = store.resolveSibling("benchsite.p12");
        if(!Files.exists(keyStore)) {
            new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "benchsite", "-keyalg", "RSA", "-dname", "CN=www.benchsite.example",
                    "-ext", "SAN=dns:www.benchsite.example", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", keyStore.toString(), "-storepass", PASSWORD)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer site = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.setHttpsConfigurator(new HttpsConfigurator(tls));
        site.createContext("/upload3.jsp", exchange -> upload(exchange, store));
        site.start();

        ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Results server listening on port " + proxy.getLocalPort() + ", storing uploads in " + store);
        while(true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, site.getAddress().getPort())).start();
        }
    }

    /**
     * Reads the client's request head and, for a CONNECT, answers that the tunnel stands, then passes the
     * bytes both ways between the client and the HTTPS server.
     */
    private static void tunnel(Socket client, int sitePort) {
        try (client) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while(!head.toString().endsWith("\r\n\r\n")) {
                int read = in.read();
                if(read == -1) {
                    return;
                }
                head.append((char) read);
            }

            OutputStream out = client.getOutputStream();
            if(!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket site = new Socket(InetAddress.getLoopbackAddress(), sitePort)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));

                Thread back = new Thread(() -> {
                    try {
                        site.getInputStream().transferTo(out);
                        client.shutdownOutput();
                    } catch (IOException e) {
                    }
                });
                back.start();
                in.transferTo(site.getOutputStream());
                site.shutdownOutput();
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("Tunnel closed: " + e);
        }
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
