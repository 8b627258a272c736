// A replacement for the app's REST backend, for tests and local runs: the S3-style upload host.
package com.elsanor.stubs.backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the app's direct uploads: a multipart POST to post_url (AWSAccessKeyId, Content-Type,
 * Policy, Signature, acl, key, then file) and serves each file at post_url/key. A plain socket
 * listener, not the JDK HttpServer, because the app sends both "Transfer-Encoding: chunked" and
 * a Content-Length, which that server refuses with a 400; here chunked wins. The policy from
 * app_status is signed; an upload must bring it unchanged, unexpired, with a key under its prefix.
 */
final class UploadServer {

    private static final String ACCESS_KEY = "ELSANORLOCALACCESSKEY";

    private final Store st;
    private final ServerSocket socket;
    private final byte[] secret;

    UploadServer(Store st, ExecutorService pool, byte[] secret) throws IOException {
        this.st = st;
        this.secret = secret;
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** The direct-upload parameters (DU) for a user, whose files go under uploads/USERID/. */
    JSONObject params(Store.User u) throws JSONException {
        String prefix = "uploads/" + u.id + "/";
        JSONObject policy = new JSONObject().put("expiration", Instant.now().plusSeconds(86400).toString())
                .put("conditions", new JSONArray().put(new JSONObject().put("acl", "private"))
                        .put(new JSONArray().put("starts-with").put("$key").put(prefix)));
        String encoded = Base64.getEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("key_prefix", prefix).put("post_url", baseUrl()).put("policy", encoded)
                .put("access_key", ACCESS_KEY).put("signature", sign(encoded));
    }

    private String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            c.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); h.indexOf(':') > 0; h = line(in)) {
                int colon = h.indexOf(':');
                headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? chunked(in)
                    : in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0").trim()));
            Store.Upload u;
            synchronized (st) {
                u = st.uploads.get(decode(request[1].substring(1).replaceFirst("\\?.*$", "")));
            }
            if (request[0].equals("POST")) {
                upload(headers.getOrDefault("content-type", ""), body, out);
            } else if (!request[0].equals("GET")) {
                respond(out, 405, error("MethodNotAllowed", "Use POST or GET."), "");
            } else if (u == null) {
                respond(out, 404, error("NoSuchKey", "The specified key does not exist."), "");
            } else {
                // Every stored key is served to any GET with no authentication, even though the
                // signed policy asks for a private acl; Amazon S3 answers an anonymous GET of a
                // private object with 403 AccessDenied.
                respond(out, 200, u.data, "Content-Type: " + u.contentType + "\r\n");
            }
        } catch (IOException | RuntimeException e) {
            // a broken request or connection: nothing to answer
        }
    }

    private void upload(String contentType, byte[] body, OutputStream out) throws IOException, JSONException {
        Map<String, byte[]> fields = new HashMap<>();
        String fileType = "application/octet-stream";
        String boundary = contentType.replaceFirst(".*boundary=\"?([^\";]+).*", "$1");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8), data = new byte[body.length + 2];
        System.arraycopy(body, 0, data, 2, body.length);
        data[0] = '\r';
        data[1] = '\n';
        for (int pos = indexOf(data, delimiter, 0); pos >= 0 && pos + delimiter.length + 4 <= data.length
                && data[pos + delimiter.length] != '-'; ) {
            int start = pos + delimiter.length + 2;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (end < 0) {
                break;
            }
            String partHeaders = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = partHeaders.replaceFirst("(?s).*[ ;]name=\"([^\"]*)\".*", "$1");
            fields.put(name, Arrays.copyOfRange(data, headersEnd + 4, end));
            if (name.equals("file")) {
                fileType = partHeaders.replaceFirst("(?s).*Content-Type: *([^\r\n]+).*", "$1");
            }
            pos = end;
        }
        String key = text(fields, "key"), problem = check(fields, key);
        if (problem != null) {
            respond(out, problem.startsWith("A key") ? 400 : 403, error("AccessDenied", problem), "");
            return;
        }
        Store.Upload u = new Store.Upload();
        u.data = fields.get("file");
        u.contentType = fields.containsKey("Content-Type") ? text(fields, "Content-Type") : fileType;
        synchronized (st) {
            st.uploads.put(key, u);
        }
        respond(out, 204, new byte[0], "Location: " + baseUrl() + "/" + key + "\r\n");
    }

    private static String text(Map<String, byte[]> fields, String name) {
        return fields.containsKey(name) ? new String(fields.get(name), StandardCharsets.UTF_8) : "";
    }

    /** Why the signed policy does not allow this upload, or null when it does. */
    private String check(Map<String, byte[]> fields, String key) throws JSONException {
        String policy = text(fields, "Policy");
        if (key.isEmpty() || !fields.containsKey("file")) {
            return "A key field and a file part are required.";
        }
        if (!ACCESS_KEY.equals(text(fields, "AWSAccessKeyId")) || !sign(policy).equals(text(fields, "Signature"))) {
            return "The signature does not match the policy; fetch fresh parameters from app_status.";
        }
        JSONObject p = new JSONObject(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8));
        // Only the expiration and the key prefix, read from the second policy condition, are
        // checked here. Amazon S3 instead checks every condition of a POST policy against the form
        // fields, including the acl entry, and rejects the upload when any one of them fails.
        String prefix = p.getJSONArray("conditions").getJSONArray(1).getString(2);
        if (Instant.parse(p.getString("expiration")).isBefore(Instant.now())) {
            return "The policy has expired.";
        }
        return key.startsWith(prefix) ? null : "The key must start with " + prefix + ".";
    }

    private static byte[] error(String code, String message) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static void respond(OutputStream out, int status, byte[] body, String headers) throws IOException {
        String type = status >= 300 ? "Content-Type: application/xml\r\n" : "";
        String length = status == 204 ? "" : "Content-Length: " + body.length + "\r\n";
        out.write(("HTTP/1.1 " + status + (status < 300 ? " OK" : " Error") + "\r\n" + type + length + headers
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] chunked(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int n = size(line(in)); n > 0; n = size(line(in))) {
            b.write(in.readNBytes(n));
            line(in);
        }
        while (!line(in).isEmpty()) {
            // trailers
        }
        return b.toByteArray();
    }

    private static int size(String chunkLine) {
        return Integer.parseInt(chunkLine.split(";")[0].trim(), 16);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
