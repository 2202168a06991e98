/*
 * Viewer stand-in, not app code: a small MQTT 3.1.1 client that asks the server the way a viewer
 * does (wire format in README) and prints the decrypted reply. TLS unless a user is given (then plain
 * MQTT with user and password, as the private broker wants).
 *   java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/out/trust.p12
 *        -Djavax.net.ssl.trustStorePassword=changeit -cp target/test-classes:target/classes
 *        ru.lantanix.server.MqttViewer broker.emqx.io 8883 <code or guest token> /state
 * With "pair GP1:<route>:<number>:<fingerprint>" instead of the token and path it pairs: prints the
 * proof code to type on the screen, then the guest token once the owner has approved it.
 */
package ru.lantanix.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocketFactory;

public final class MqttViewer implements AutoCloseable {
    private static final SecureRandom rng = new SecureRandom();
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final String base;
    private final SecretKeySpec key;
    private int packetId;
    /**
     * Reply topic and request id of the last ask, which a "/v1" signature covers.
     */
    public String replyTopic, requestId;

    public MqttViewer(String host, int port, String token, String user, String password) throws Exception {
        socket = user == null ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
        socket.setSoTimeout(20_000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        base = "gp/" + hex(sha256("topic:" + token)).substring(0, 32);
        key = new SecretKeySpec(sha256("key:" + token), "AES");
        ByteArrayOutputStream connect = new ByteArrayOutputStream();
        connect.write(field("MQTT"));
        // Protocol level 4 is MQTT 3.1.1. Flags 0x02 ask for a clean session, and 0xC2 adds the
        // user-name and password flags. The keep-alive is 60 s, but this client never sends
        // PINGREQ, unlike a full MQTT client, so a broker may close a link that stays idle for
        // more than one and a half keep-alive periods.
        connect.write(new byte[] {4, (byte) (user == null ? 0x02 : 0xC2), 0, 60});
        connect.write(field("viewer-" + hex(random(6))));
        if (user != null) {
            connect.write(field(user));
            connect.write(field(password));
        }
        send(0x10, connect.toByteArray());
        if (in.readUnsignedByte() != 0x20 || read()[1] != 0) throw new IOException("CONNACK");
    }

    static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return text.toString();
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        rng.nextBytes(bytes);
        return bytes;
    }

    private static byte[] field(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[bytes.length + 2];
        result[0] = (byte) (bytes.length >> 8);
        result[1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, result, 2, bytes.length);
        return result;
    }

    private void send(int type, byte[] body) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(type);
        int length = body.length;
        do {
            packet.write((length % 128) | (length >= 128 ? 128 : 0));
            length /= 128;
        } while (length > 0);
        packet.write(body);
        out.write(packet.toByteArray());
        out.flush();
    }

    private byte[] read() throws IOException {
        int length = 0;
        for (int shift = 0, b = 128; b >= 128; shift += 7) {
            b = in.readUnsignedByte();
            length |= (b & 127) << shift;
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    private byte[] crypt(int mode, String topic, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(topic.getBytes(StandardCharsets.US_ASCII));
        return cipher.doFinal(data);
    }

    /**
     * Sends one request and returns the reply's payload, or throws when none comes within 20 s.
     */
    public byte[] ask(String path) throws Exception {
        String replyId = hex(random(8)), reply = base + "/r/" + replyId;
        requestId = hex(random(8));
        replyTopic = reply;
        ByteArrayOutputStream subscribe = new ByteArrayOutputStream();
        subscribe.write(new byte[] {0, (byte) ++packetId});
        subscribe.write(field(reply));
        subscribe.write(0);
        send(0x82, subscribe.toByteArray());
        while (in.readUnsignedByte() != 0x90) read();
        read();
        byte[] iv = random(12);
        byte[] sealed = crypt(Cipher.ENCRYPT_MODE, base + "/q", iv, (System.currentTimeMillis() / 1000 + " "
                + replyId + " " + requestId + " " + path).getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream publish = new ByteArrayOutputStream();
        publish.write(field(base + "/q"));
        publish.write(iv);
        publish.write(sealed);
        send(0x30, publish.toByteArray());
        byte[] topic = field(reply);
        while (true) {
            int type = in.readUnsignedByte();
            byte[] body = read();
            if (type != 0x30 || !Arrays.equals(topic, Arrays.copyOf(body, topic.length))) continue;
            byte[] plain = crypt(Cipher.DECRYPT_MODE, reply, Arrays.copyOfRange(body, topic.length, topic.length + 12),
                    Arrays.copyOfRange(body, topic.length + 12, body.length));
            String prefix = requestId + " ";
            if (!new String(plain, 0, prefix.length(), StandardCharsets.US_ASCII).equals(prefix)) throw new IOException("request id");
            return Arrays.copyOfRange(plain, prefix.length(), plain.length);
        }
    }

    /**
     * The pairing exchange of one viewer: its RSA key, the committed value and the opened boxes.
     */
    public static final class Pair {
        private final KeyPair keys;
        private final String number, reveal, request;
        private final MqttViewer link;

        public Pair(MqttViewer link, String number) throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            this.link = link;
            this.number = number;
            reveal = hex(random(16));
            request = "pair1:" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + ":"
                    + hex(sha256("commit:" + reveal));
        }

        private String open(byte[] reply) throws Exception {
            String box = new String(reply, StandardCharsets.US_ASCII).replaceAll("^\\{\"box\":\"|\"}$", "");
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            return new String(cipher.doFinal(Base64.getDecoder().decode(box)), StandardCharsets.US_ASCII);
        }

        /**
         * Sends the key, then the revealed value, and returns the proof code for the owner; the
         * fingerprint in the box must start with the one of the invitation.
         */
        public String proof(String fingerprint) throws Exception {
            String[] challenge = open(link.ask(request)).split(" ");
            if (!challenge[0].equals("GPC1") || !challenge[2].startsWith(fingerprint)) throw new IOException("fingerprint");
            link.ask(request + ":" + reveal);
            String check = hex(sha256("check:" + number + ":" + request + ":" + reveal + ":" + challenge[1] + ":" + challenge[2]));
            return String.format(Locale.ROOT, "%06d", Long.parseLong(check.substring(0, 12), 16) % 1_000_000L);
        }

        /**
         * The guest token once the owner approved, else null.
         */
        public String token() throws Exception {
            String[] grant = open(link.ask(request + ":" + reveal)).split(" ");
            return grant[0].equals("GPG1") ? grant[3] : null;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        boolean pairing = args[2].equals("pair");
        String[] invitation = pairing ? args[3].split(":") : null;
        String user = args.length > 5 ? args[4] : null, password = args.length > 5 ? args[5] : null;
        try (MqttViewer viewer = new MqttViewer(args[0], Integer.parseInt(args[1]), pairing ? invitation[1] : args[2], user, password)) {
            if (!pairing) {
                System.out.println(new String(viewer.ask(args[3]), StandardCharsets.UTF_8));
                return;
            }
            Pair pair = new Pair(viewer, invitation[2]);
            System.out.println("Код подтверждения: " + pair.proof(invitation[3]));
            for (String token; ; Thread.sleep(3000)) if ((token = pair.token()) != null) {
                System.out.println("Токен гостя: " + token);
                return;
            }
        }
    }
}
