// A replacement for the app's REST backend, for tests and local runs: the HTTP server.
package com.elsanor.stubs.backend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the app's REST backend, with all state in memory. The app is pointed at
 * baseUrl(); it adds "/legacy/api/v1..." for v1 calls and the bare path for v2 calls. Uploads go
 * to a second listener whose address app_status hands out as post_url.
 */
public final class BackendServer {

    private static final String LEGACY = "/legacy/api/v1";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store = new Store();
    private final UploadServer uploads;
    private final Routes routes;

    private BackendServer() throws IOException {
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        uploads = new UploadServer(store, pool, store.randomHex(32).getBytes(StandardCharsets.UTF_8));
        routes = new Routes(store, baseUrl(), uploads);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1, on a free port. */
    public static BackendServer start() throws IOException {
        return new BackendServer();
    }

    /** "http://127.0.0.1:PORT", without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        uploads.stop();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start();
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            String path = ex.getRequestURI().getRawPath();
            boolean legacy = path.startsWith(LEGACY + "/");
            Routes.Req r = new Routes.Req();
            r.method = ex.getRequestMethod().toUpperCase();
            r.token = ex.getRequestHeaders().getFirst("X-STOREHOUSE-AUTH-TOKEN");
            r.query = query(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            try {
                r.body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new Routes.Fail(400, "The request body is not a JSON object.");
            }
            synchronized (store) {
                out = routes.dispatch(r, legacy, legacy ? path.substring(LEGACY.length()) : path).toString();
            }
        } catch (Routes.Fail f) {
            status = f.status;
            out = error(f.status, f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            out = error(500, "Server error: " + e);
        }
        byte[] body = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** The error envelope; without a message it is the bare {"data":{},"meta":{}} of a 401 that logs out. */
    private static String error(int status, String message) {
        String bare = "{\"data\":{},\"meta\":{}";
        return message == null ? bare + "}"
                : bare + ",\"error\":{\"code\":" + status + ",\"message\":" + JSONObject.quote(message) + "}}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.replace("+", " ").split("=", 2);
                q.put(UploadServer.decode(kv[0]), kv.length > 1 ? UploadServer.decode(kv[1]) : "");
            }
        }
        return q;
    }
}
