// Stand-in for the HasteLog paste service (hastebin protocol), on 127.0.0.1 only:
// POST /documents stores the body and answers {"key":"<key>"}; GET /<key> gives it back.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class HasteLogStandIn {

    /** The stored documents by key, in the order they came. */
    public final Map<String, String> documents = Collections.synchronizedMap(new LinkedHashMap<>());
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    public HasteLogStandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        HasteLogStandIn haste = new HasteLogStandIn(Integer.parseInt(args[0]));
        System.out.println("HasteLog stand-in on http://127.0.0.1:" + haste.port());
    }

    public int port()  { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        if (exchange.getRequestMethod().equals("POST") && path.equals("/documents")) {
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String key  = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            documents.put(key, text);
            System.out.println("HasteLog stand-in stored " + key + " (" + text.length() + " chars)");
            body = "{\"key\":\"" + key + "\"}";
        } else {
            body = documents.get(path.substring(1));
            if (body == null) {
                status = 404;
                body = "{\"message\":\"Document not found.\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }
}
