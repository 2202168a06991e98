/*
 * Serves one read-only HTTP request per connection. handle checks the transport, reads the request
 * line and headers through line, and compares the Basic credential with the key. It then asks the
 * Source for the path and answers through reply. Every failure either sends an empty-bodied error
 * or just closes the socket, because every exception is swallowed and try-with-resources closes
 * it.
 */
package ru.lantanix.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

import javax.net.ssl.SSLSocket;

//只读数据通道：仅响应 GET，并以 Basic 认证校验访问密码。
//非 TLS 连接只接受本机回环地址。
final class ReadOnly {
    /**
     * Returns the body for a request path, or null to produce a 404; the root path is sent as HTML
     * and any other path as JSON.
     */
    interface Source { byte[] read(String endpoint) throws Exception; }

    /**
     * Reads up to LF and drops every CR; returns null at end of stream, and throws after 8192
     * characters without LF so no single line can grow without bound.
     */
    private static String line(BufferedReader r) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 8192; i++) {
            int c = r.read();
            if (c < 0) return null;
            if (c == '\n') return s.toString();
            if (c != '\r') s.append((char) c);
        }
        throw new IOException();
    }

    /**
     * Content-Length comes from body, so body must not be null; any code other than 200, 401, 403
     * and 404 is labelled Bad Request, and only 401 carries a Basic challenge.
     */
    static void reply(OutputStream out, int code, String type, byte[] body)
            throws IOException {
        String reason = code == 200 ? "OK" : code == 401 ? "Unauthorized"
                : code == 404 ? "Not Found" : code == 403 ? "Forbidden"
                : "Bad Request";
        String h = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Connection: close\r\n"
                + "Cache-Control: no-store\r\n"
                + "X-Content-Type-Options: nosniff\r\n"
                + "Content-Security-Policy: default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; connect-src 'self'; frame-ancestors 'none'; base-uri 'none'\r\n"
                + (code == 401 ? "WWW-Authenticate: Basic realm=\"LantaNix\"\r\n" : "")
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length
                + "\r\n\r\n";
        out.write(h.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    static void handle(Socket socket, String key, Source source) {
        try (Socket s = socket) {
            // A stalled client throws a timeout after 5 seconds, which the catch turns into a
            // closed connection.
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            //非 TLS 连接只接受本机回环地址，避免局域网其他主机截获 Basic。
            if (!(s instanceof SSLSocket) && !s.getInetAddress().isLoopbackAddress()) {
                reply(out, 403, "text/plain", new byte[0]);
                return;
            }
            //请求头最多读取 64 行、共 16 KB，只取其中的 Authorization。
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            String first = line(r);
            if (first == null) return;
            String[] p = first.split(" ");
            // Only the exact three-token form passes, e.g. "GET / HTTP/1.1"; a doubled space or an
            // extra token changes the split count and gets 400.
            if (p.length != 3 || !p[0].equals("GET")) { reply(out, 400, "text/plain", new byte[0]); return; }
            String l, auth = "";
            int total = 0, n = 0;
            boolean ended = false;
            while (n++ < 64) {
                l = line(r);
                if (l == null) return;
                if (l.isEmpty()) { ended = true; break; }
                // Only header text counts toward the 16384-character budget, and going over it
                // closes the connection without a reply.
                if ((total += l.length()) > 16384) return;
                // The header name matches in any case, substring(14) skips "authorization:", and a
                // later Authorization line replaces an earlier one.
                if (l.toLowerCase(Locale.ROOT).startsWith("authorization:"))
                    auth = l.substring(14).trim();
            }
            // Reaching 64 header lines without the blank terminator closes the connection
            // silently.
            if (!ended) return;
            //密码过短时不提供任何访问，直接关闭连接。
            if (key.length() < 12) {
                return;
            }
            // Builds the whole header a client would send for user garage and this key, "Basic "
            // prefix included; an absent header leaves auth empty, so the check fails.
            String expected = "Basic " + Base64.getEncoder()
                    .encodeToString(("garage:" + key).getBytes(StandardCharsets.UTF_8));
            if (!MessageDigest.isEqual(auth.getBytes(StandardCharsets.UTF_8),
                    expected.getBytes(StandardCharsets.UTF_8))) {
                reply(out, 401, "text/plain", new byte[0]);return;
            }
            byte[] b = source.read(p[1]);
            if (b == null) { reply(out, 404, "text/plain", new byte[0]); return; }
            // p[1] is passed unchanged, query string included, so the Source decides what each
            // path means.
            reply(out, 200, p[1].equals("/") ? "text/html; charset=utf-8" : "application/json; charset=utf-8", b);
        } catch (Exception ignored) {}
    }
}
