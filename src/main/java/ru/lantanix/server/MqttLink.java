package ru.lantanix.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class MqttLink implements Runnable {
    interface Data { byte[] read(String path) throws Exception; }
    interface Status { void set(String value); }
    interface Identity { ReplySignature get() throws Exception; }
    private static final SecureRandom rng = new SecureRandom();
    private final Identity identity;
    private final String host, user, password;
    private final PrivateRoute privateRoute;
    private final int port;
    private final Data source;
    private final Status status;
    private final String base;
    private final SecretKeySpec key;
    private final Map<String, Long> recent = new LinkedHashMap<>();
    private long bucket; private int count;
    private boolean invite;
    private boolean owner;
    private volatile MqttLink[] viewers = new MqttLink[0];
    private volatile boolean closed;
    private volatile long epoch;
    private volatile Socket active;
    private volatile long attemptAt;
    interface PrivateRoute { boolean ready(); void bind(Socket socket) throws IOException; }

    MqttLink(String h, int p, String token, Data d, Status s) throws Exception {
        this(h, p, token, d, s, null);
    }

    MqttLink(String h, int p, String token, Data d, Status s, Identity id) throws Exception { this(h, p, token, d, s, id, null, null, null); }

    MqttLink(String h, int p, String token, Data d, Status s, Identity id, String u, String pass, PrivateRoute route) throws Exception {
        identity = id; if (route != null && (!Digest.local(h) || p < 1 || p > 65535 || u == null || !u.matches("[!-~]{1,64}") || pass == null || !pass.matches("[!-~]{1,128}"))) throw new IllegalArgumentException("private MQTT settings");
        user = u; password = pass; privateRoute = route;
        if (!token.matches("[!-~]{12,128}")) throw new IllegalArgumentException();
        host = h; port = p; status = s; source = d;
        base = "gp/" + Digest.hash("SHA-256", "topic:" + token).substring(0, 32);
        key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(("key:" + token).getBytes(StandardCharsets.US_ASCII)), "AES");
    }

    MqttLink invitation() { invite = true; return this; }
    void replaceViewers(List<String> t) throws Exception { replaceViewers(t, Collections.emptyMap()); }
    void replaceViewers(List<String> t, Map<String,Data> owned) throws Exception { List<MqttLink> next = new ArrayList<>(); for (String token : t) next.add(new MqttLink(host, port, token, source, status, identity, user, password, privateRoute)); for (Map.Entry<String,Data> e : owned.entrySet()) { if (t.contains(e.getKey())) throw new IllegalArgumentException(); MqttLink l = new MqttLink(host, port, e.getKey(), e.getValue(), status, identity, user, password, privateRoute); l.owner = true; next.add(l); } MqttLink[] old = viewers; viewers = next.toArray(new MqttLink[0]); for (MqttLink l : old) l.close(); networkChanged(); }
    synchronized void routeChanged(long since) { if (active != null && attemptAt >= since) return; networkChanged(); }
    synchronized void close() { closed = true; networkChanged(); }
    synchronized void networkChanged() { epoch++; notifyAll(); Socket s = active; if (s != null) try { s.close(); } catch (IOException ignored) {} }
    // AES-GCM with the topic as associated data; the 12-byte IV is prepended to the ciphertext.
    private byte[] crypto(boolean encrypt, String topic, byte[] in) throws Exception { byte[] iv = new byte[12]; if (encrypt) rng.nextBytes(iv); else System.arraycopy(in, 0, iv, 0, 12); Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv)); c.updateAAD(topic.getBytes(StandardCharsets.US_ASCII)); return !encrypt ? c.doFinal(in, 12, in.length - 12) : join(iv, c.doFinal(in)); }

    private static byte[] join(byte[]... parts) throws IOException { ByteArrayOutputStream o = new ByteArrayOutputStream(); for (byte[] p : parts) o.write(p); return o.toByteArray(); }
    private static byte[] field(String s) throws IOException { byte[] b = s.getBytes(StandardCharsets.US_ASCII); return join(new byte[] { (byte) (b.length >> 8), (byte) b.length }, b); }
    private static void send(OutputStream o, int type, byte[] payload) throws IOException { ByteArrayOutputStream l = new ByteArrayOutputStream(); l.write(type); int n = payload.length; do { int e = n % 128; n /= 128; if (n > 0) e += 128; l.write(e); } while (n > 0); o.write(join(l.toByteArray(), payload)); o.flush(); }
    // Reads an MQTT variable-length remaining length (at most four bytes) and then the packet body.
    private static byte[] packet(DataInputStream in) throws IOException { int n = 0, shift = 0; for (;;) { int b = in.readUnsignedByte(); n |= (b & 127) << shift; if (n > 4096) throw new IOException("size"); if (b < 128) break; if ((shift += 7) >= 28) throw new IOException("length"); } byte[] data = new byte[n]; in.readFully(data); return data; }

    private void answer(byte[] publish, OutputStream output) throws Exception {
        byte[] prefix = field(base + "/q");
        if (publish.length < prefix.length + 29 || publish.length > (invite ? 640 : 512) || !Arrays.equals(prefix, Arrays.copyOf(publish, prefix.length))) return;
        String[] q; try { q = new String(crypto(false, base + "/q", Arrays.copyOfRange(publish, prefix.length, publish.length)), StandardCharsets.US_ASCII).split(" ", -1); } catch (GeneralSecurityException unauthorized) { return; }
        if (q.length != 4 || !q[0].matches("[0-9]{10}") || !q[1].matches("[0-9a-f]{16}") || !q[2].matches("[0-9a-f]{16}") || !(owner && q[3].matches("/v1/(state|history\\?h=(1|24|168|720)&i=([0-9]|10|11)|rule/[!-~]{1,160})") || (invite ? q[3].matches("pair1:[A-Za-z0-9+/=]{392}:[0-9a-f]{64}(:[0-9a-f]{32})?") : q[3].matches("(/v1)?/(state|history\\?h=(1|24|168|720)&i=([0-9]|10|11))")))) return;
        long now = System.currentTimeMillis() / 1000;
        if (Math.abs(now - Long.parseLong(q[0])) > 120 || recent.containsKey(q[2])) return;
        // At most 90 requests per minute; request ids are remembered to reject replays.
        long minute = now / 60; if (minute != bucket) { bucket = minute; count = 0; } if (++count > 90) return; recent.put(q[2], now); if (recent.size() > 512) recent.remove(recent.keySet().iterator().next());

        byte[] reply;
        String topic = base + "/r/" + q[1];
        try {
            boolean encrypted = q[3].startsWith("/v1");
            if (owner && !encrypted || encrypted && identity == null) return;
            String requested = encrypted ? q[3].substring(3) : q[3];
            reply = source.read(requested);
            if (encrypted && reply != null && !closed) reply = identity.get().wrap(topic, q[2], requested, reply);
        } catch (Exception e) { return; } if (reply == null || reply.length > 120_000 || closed) return;
        send(output, 0x30, join(field(topic), crypto(true, topic, join((q[2] + " ").getBytes(StandardCharsets.US_ASCII), reply))));
    }

    private void session(long generation) throws Exception {
        try (Socket socket = new Socket()) {
            synchronized(this) { if (closed || epoch != generation) return; attemptAt = System.nanoTime(); active = socket; }
            if (privateRoute != null) {
                if (!privateRoute.ready()) throw new IOException("VPN required");
                privateRoute.bind(socket);
            }
            socket.setKeepAlive(true); socket.setTcpNoDelay(true); socket.connect(new InetSocketAddress(host, port), 9_500); socket.setSoTimeout(12_000);
            if (privateRoute != null) { if (!privateRoute.ready()) throw new IOException("VPN отключён"); exchange(socket, generation); return; }
            try (SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true)) { tls.setSoTimeout(12_000); SSLParameters p = tls.getSSLParameters(); p.setEndpointIdentificationAlgorithm("HTTPS"); tls.setSSLParameters(p); tls.startHandshake(); exchange(tls, generation); }
        } finally { active = null; }
    }

    private void exchange(Socket socket, long generation) throws Exception {
            OutputStream output = socket.getOutputStream(); DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            byte[] id = field("lx-" + Digest.random().substring(0, 20));
            send(output, 0x10, privateRoute == null ? join(field("MQTT"), new byte[] {4, 0x02, 0, 60}, id) : join(field("MQTT"), new byte[] {4, (byte) 0xC2, 0, 60}, id, field(user), field(password)));
            if (input.readUnsignedByte() != 0x20 || !Arrays.equals(packet(input), new byte[] {0,0})) throw new IOException("connect");
            MqttLink[] snapshot = viewers;
            byte[] subscriptions = join(new byte[] {0, 1}, field(base + "/q"), new byte[] {0});
            for (MqttLink l : snapshot) subscriptions = join(subscriptions, field(l.base + "/q"), new byte[] {0});
            send(output, 0x82, subscriptions);
            byte[] expected = new byte[3 + snapshot.length]; expected[1] = 1; if (input.readUnsignedByte() != 0x90 || !Arrays.equals(packet(input), expected)) throw new IOException("subscribe");

            if (closed || epoch != generation) return; status.set("подключён"); long lastReceived = System.nanoTime(); boolean pingOpen = false;
            // Sends a ping after 30 s of silence and gives up if no answer comes within 15 s.
            while (!closed && epoch == generation) {
                if (privateRoute != null && !privateRoute.ready()) throw new IOException("VPN отключён");
                long idle = (System.nanoTime() - lastReceived) / 1_000_000; if (pingOpen && idle >= 15_000) throw new SocketTimeoutException(); if (!pingOpen && idle >= 30_000) { send(output, 0xC0, new byte[0]); lastReceived = System.nanoTime(); pingOpen = true; }
                socket.setSoTimeout((int) Math.max(1, Math.min(30_000, pingOpen ? 15_000 - (System.nanoTime() - lastReceived) / 1_000_000 : 30_000 - idle)));
                int h; try { h = input.readUnsignedByte(); } catch (SocketTimeoutException none) { continue; }
                socket.setSoTimeout(12_000); byte[] body = packet(input);
                if (h == 0xD0 && body.length == 0) { lastReceived = System.nanoTime(); pingOpen = false; continue; }
                if (h == 0x30) { answer(body, output); for (MqttLink l : snapshot) if (!l.closed) l.answer(body, output); }
                else if (h != 0x31) throw new IOException("packet");
            }
    }

    @Override
    public void run() {
        int pause = 3;
        while (!closed && !Thread.currentThread().isInterrupted()) {
            long started = System.nanoTime(), generation = epoch;
            try {
                status.set("соединение…");
                session(generation);
            } catch (Exception e) {
                synchronized(this) {
                    if (closed) return;
                    if (epoch != generation) { pause = 3; continue; }
                    if (System.nanoTime() - started > 60L * 1_000_000_000L) pause = 3;
                    status.set((privateRoute != null && !privateRoute.ready() ? "ожидание ZeroTier" : e instanceof SSLException ? "ошибка TLS" : e instanceof UnknownHostException ? "ошибка DNS" : "нет связи") + " • повтор " + pause + " с");
                    try {
                        wait(pause * 1000L + rng.nextInt(1000));
                    } catch (InterruptedException stop) { return; }
                    pause = Math.min(60, pause * 2);
                }
            }
            if (epoch != generation) pause = 3;
        }
    }
}
