/*
 * Relays commands from a remote HTTPS server to the local Source. run loops over step, which
 * long-polls origin/_gp/poll, validates the command, reads the requested path and posts the result
 * to origin/_gp/<id>/<status>. exchange makes each HTTP call and records it in active, so close
 * can abort a blocked poll from another thread. Failures are reported through Status and retried
 * after a delay that doubles from 2 up to 60 seconds.
 */
package ru.lantanix.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

//协议：轮询与回复均带 Bearer 密钥；命令携带本机 Basic 头的 SHA-256，与本地一致才读取数据，否则回复 401。
final class Tunnel implements Runnable {
    interface Source { byte[] read(String endpoint) throws Exception; }
    interface Status { void set(String text); }

    private final String origin, key;
    private final byte[] expected;
    private final Source source;
    private final Status status;
    /**
     * Volatile because close is called from a different thread than run.
     */
    private volatile boolean stopped;
    private volatile HttpURLConnection active;

    //只接受无凭据、无路径、无查询和片段的 HTTPS 根地址。
    static boolean valid(String origin, String key) {
        if (!key.matches("[a-f0-9]{32}")) return false;
        try {
            URI uri = new URI(origin);
            return "https".equals(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null && uri.getRawPath().isEmpty()
                    && uri.getQuery() == null && uri.getFragment() == null
                    && (uri.getPort() == -1 || uri.getPort() > 0 && uri.getPort() < 65536);
        } catch (Exception ignored) { return false; }
    }

    Tunnel(String origin, String key, String garageKey, Source source, Status status) {
        if (!valid(origin, key)) throw new IllegalArgumentException();
        this.origin = origin;
        this.key = key;
        this.source = source;
        this.status = status;
        // Hashes the same Basic header that ReadOnly checks, kept as ASCII bytes to compare with
        // the hash field of each command.
        String basic = "Basic " + Base64.getEncoder()
                .encodeToString(("garage:" + garageKey).getBytes(StandardCharsets.UTF_8));
        try { expected = Digest.hash("SHA-256", basic).getBytes(StandardCharsets.US_ASCII); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    void close() {
        stopped = true;
        HttpURLConnection old = active;
        // disconnect runs on a new thread, so close returns without waiting for network teardown.
        if (old != null) new Thread(old::disconnect).start();
    }

    private String exchange(String path, byte[] rawPayload) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(origin + "/_gp/" + path).openConnection();
        // Set before the stopped check, so a close that runs during this call either sees this
        // connection or is caught by that check.
        active = connection;
        try {
            if (stopped) throw new InterruptedIOException();
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(9000);
            //轮询为长轮询，读取超时长于回复。
            connection.setReadTimeout(rawPayload == null ? 35000 : 10000);
            connection.setRequestProperty("Authorization", "Bearer " + key);
            if (rawPayload != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(rawPayload.length);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(rawPayload);
                }
            }
            int code = connection.getResponseCode();
            // For a poll, 204 means no command and returns empty; for a reply, 204 or 410 both
            // count as done.
            if (code == 204 || rawPayload != null && code == 410) return "";
            // Any other poll code, or any other reply code, throws "HTTP code"; run shows 403 as a
            // key hint.
            if (code != 200 || rawPayload != null) throw new IOException("HTTP " + code);
            //轮询响应最多 256 字节。
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                for (int b; (b = stream.read()) != -1; ) {
                    // Reading one byte at a time and failing at 256 stored bytes caps memory,
                    // whatever the server sends.
                    if (response.size() >= 256) throw new IOException();
                    response.write(b);
                }
                return response.toString("US-ASCII");
            }
        } finally {
            active = null;
            connection.disconnect();
        }
    }

    void step() throws Exception {
        String command = exchange("poll", null);
        if (stopped) return;
        status.set("Туннель • ретранслятор отвечает");
        if (command.isEmpty()) return;
        // A command is "id hash path"; the -1 limit keeps empty trailing fields, so an extra space
        // changes the count and fails.
        String[] parts = command.split(" ", -1);
        if (parts.length != 3 || !parts[0].matches("[a-f0-9]{32}") || !parts[2]
                .matches("/(state|history\\?h=(1|24|168|720)&i=([0-9]|10|11))?")) throw new IOException();
        int statusCode; byte[] payload = new byte[0];
        // A hash mismatch still sends a reply, status 401 with an empty body.
        if (!MessageDigest.isEqual(expected, parts[1].getBytes(StandardCharsets.US_ASCII))) statusCode = 401;
        else try { payload = source.read(parts[2]);
            // A null result, a result over 196608 bytes, or any Source exception becomes status
            // 500 with an empty body.
            if (payload == null || payload.length > 192 * 1024) throw new IOException();statusCode = 200;
        } catch (Exception ignored) { payload = new byte[0];statusCode = 500; }
        exchange(parts[0] + "/" + statusCode, payload);
    }

    @Override public void run() {
        int delay = 2;
        while (!stopped && !Thread.currentThread().isInterrupted()) {
            // Success resets the delay; each failure waits, then doubles it: 2, 4, 8, up to 60.
            try { step(); delay = 2; }
            catch (Exception e) {
                // After close, the exception from the aborted connection ends the loop without a
                // status update.
                if (stopped) break;
                String message = "HTTP 403".equals(e.getMessage())
                        ? "проверьте ключ" : e.getClass().getSimpleName();
                status.set("Туннель • " + message + " • повтор через " + delay + " с");
                try { Thread.sleep(delay * 1000L); } catch (InterruptedException ignored) { break; }
                delay = Math.min(60, delay * 2);
            }
        }
    }
}
