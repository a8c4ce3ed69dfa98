/*
 * Stand-in for the tracker server behind https://tracker.example/app/api/online.php, which cannot
 * be had here. It serves HTTPS on this machine with the certificate that the build makes once
 * (stubs/tracker.p12), takes the POSTed form (l: login, p: password, c: "lat|lon"), keeps each
 * login's last position and prints each post. Alone, after a build:
 * java stubs/tracker/TrackerServer.java [port]
 */
package tracker;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackerServer {
    static final String PATH = "/app/api/online.php";
    /** Made by the build; the tests trust the same file (surefire's argLine in pom.xml). */
    static final String KEYSTORE = "stubs/tracker.p12";
    static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    /** Each post's form fields, in the order they arrived. */
    public final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();
    /** Each login's last position, as sent in "c". */
    public final Map<String, String> positions = new ConcurrentHashMap<>();

    private TrackerServer(HttpsServer server) {
        this.server = server;
    }

    public static TrackerServer start(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        TrackerServer tracker = new TrackerServer(https);
        https.createContext(PATH, exchange -> {
            int status = 405;
            byte[] reply = "POST only".getBytes(StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                tracker.posts.add(form);
                tracker.positions.put(form.getOrDefault("l", ""), form.getOrDefault("c", ""));
                System.out.println("tracker: POST " + PATH + " " + form);
                status = 200;
                reply = "ok".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        https.start();
        return tracker;
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port);
        System.out.println("tracker: serving https://127.0.0.1:" + port + PATH);
    }
}
