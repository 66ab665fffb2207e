/* Plain stand-in of the app server's push endpoints, for runs and tests on this machine only: an
 * HTTP server on 127.0.0.1 (PushHttpConsts.setHost points the app at it) that answers the hangyan
 * register request (success, with the device's mask bucket computed from its imei), the signature
 * request (for a caller with a Cookie header: a fresh nonce, an expiry a day ahead in
 * milliseconds and a signature over cookie, nonce and expiry; success false without one) and the
 * vendors' token reports (success when a token is given). It records each request's path and
 * query, in order. Runs inside the Android runtime (Robolectric), whose org.json it uses. */
package appserver;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class AppServer implements Closeable {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Listens on 127.0.0.1:port; port 0 takes a free one. */
    public AppServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/push/", this::handle);
        server.start();
    }

    /** scheme://host:port, for PushHttpConsts.setHost. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Path and query of each request received, oldest first. */
    public List<String> getRequests() {
        return requests;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        Uri uri = Uri.parse(exchange.getRequestURI().toString());
        String path = uri.getPath();
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (path.equals("/push/hangyan/register")) {
                String imei = uri.getQueryParameter("imei");
                boolean ok = !isEmpty(imei) && !isEmpty(uri.getQueryParameter("keyfrom"));
                answer.put("success", ok);
                if (ok) {
                    answer.put("mask", Math.floorMod(imei.hashCode(), 100));
                }
            } else if (path.equals("/push/signature")) {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                if (isEmpty(cookie) || isEmpty(uri.getQueryParameter("keyfrom"))) {
                    answer.put("success", false).put("errorCode", 401).put("msg", "not signed in");
                } else {
                    String nonce = UUID.randomUUID().toString();
                    long expire = System.currentTimeMillis() + DAY;
                    answer.put("success", true).put("nonce", nonce).put("expire_time", expire)
                            .put("signature", sha256(cookie + nonce + expire));
                }
            } else if (path.matches("/push/\\w+/register")) {
                answer.put("success", !isEmpty(uri.getQueryParameter("token")));
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 500;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty() || s.equals("null");
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
