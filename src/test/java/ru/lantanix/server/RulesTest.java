/*
 * Checks the service's pure helpers without a panel or brokers: the digest header, parsing of the
 * panel's event stream into channels, rule edits guarded by a revision, tunnel and reconnect rules
 * with screen hints, the pairing exchange, history bucketing and retention, the history cache, the
 * read-only HTTP handler over a loopback socket, and the invite QR, which ZXing must read back
 * unchanged. Each test builds its own inputs, so they share no state and can run in any order.
 */
package ru.lantanix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.qrcode.decoder.Decoder;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void digestAnswersRfcChallengeAndRefusesOthers() throws Exception {
        // For this fixed challenge, user, password, method, URI and client nonce the response hash
        // is fixed, and the opaque value must be echoed back.
        String header = Digest.make("Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", " +
                "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"",
                "Mufasa", "Circle Of Life", "GET", "/dir/index.html", "0a4f113b");
        assertTrue(header.contains("response=\"6629fae49393a05397450978507c4ef1\""));
        assertTrue(header.contains("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""));
        // Refused in turn: a non-Digest scheme, qop offering only auth-int, algorithm SHA-1, and a
        // challenge without a nonce; each must throw IllegalArgumentException.
        for (String bad : new String[] {"Basic realm=\"x\"", "Digest realm=\"r\", nonce=\"n\", qop=\"auth-int\"",
                "Digest realm=\"r\", nonce=\"n\", algorithm=SHA-1", "Digest realm=\"r\""})
            try {
                Digest.make(bad, "u", "p", "GET", "/", "c");
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
    }

    private static String event(String name, String state) throws Exception {
        // A state event whose JSON carries an id, the name and the state, ended by the blank line
        // that closes an event.
        return "event: state\ndata: " + new JSONObject().put("id", "sensor-" + name.hashCode())
                .put("name", name).put("state", state) + "\n\n";
    }

    private static String panel(String skip) throws Exception {
        // Opens with a ping event so that parse must skip events that are not state updates.
        StringBuilder sse = new StringBuilder("event: ping\ndata: {}\n\n");
        // Every required name except skip gets an event: switches ON apart from the one for Гараж
        // 4, a fixed map and alert string, empty names, one real temperature and "oops" for the
        // rest, which must not parse as readings.
        for (String name : Panel.REQUIRED) if (!name.equals(skip)) sse.append(event(name,
                name.startsWith("Включить") ? (name.endsWith("Гараж 4") ? "OFF" : "ON") :
                name.equals("GP Map") ? "0,1,9,3" : name.equals("GP Alerts") ? "200000000000" :
                name.startsWith("GP Name") ? "" : name.equals("T1 Подача") ? "21,47 °C" : "oops"));
        return sse.toString();
    }

    @Test
    public void panelStreamBecomesChannels() throws Exception {
        JSONObject snap = Panel.parse(new BufferedReader(new StringReader(panel(""))));
        // 21,47 °C becomes 215, a reading in tenths of a degree.
        assertEquals(215, snap.getJSONArray("t").getInt(0));
        assertEquals(2, snap.getJSONArray("a").getInt(0));
        assertFalse("GP Map 9 disables channel 2", snap.getJSONArray("e").getBoolean(2));
        assertFalse(snap.getJSONArray("e").getBoolean(5));
        // The channel whose value was "oops" has a null reading rather than a failed parse.
        assertTrue(snap.getJSONArray("t").isNull(1));
        assertEquals(3, snap.getJSONArray("a").getInt(1));
        assertEquals("Гараж 2", snap.getJSONArray("n").getString(3));
        // Only T1 has a reading, so one channel of nine is counted.
        assertEquals("Каналы с показаниями 1 из 9", Panel.channelInfo(snap));
        try {
            // A stream missing a required name is an IOException that names what is missing.
            Panel.parse(new BufferedReader(new StringReader(panel("GP Alerts"))));
            fail();
        } catch (IOException missing) {
            assertTrue(missing.getMessage().contains("GP Alerts"));
        }
    }

    @Test
    public void rulesEditNeedsCurrentRevisionAndRaiseAlerts() throws Exception {
        String[] saved = {""};
        // The saver records what the rules persist and reports success, so edits can be saved.
        MonitorRules rules = new MonitorRules("", next -> { saved[0] = next; return true; });
        String rev = new JSONObject(rules.state(new JSONObject(), true).getJSONObject("admin").toString()).getString("rev");
        // A made-up revision is a conflict even though the edit itself is well formed.
        assertEquals("conflict", rules.edit("/rule/" + "0".repeat(32) + "/0/x/250/."));
        assertEquals("invalid", rules.edit("/rule/" + rev + "/0/300/250/."));
        assertEquals("invalid", rules.edit("/rule/" + rev + "/0/x/9999/."));
        // A threshold of 9999, one of 300 in the other position, and this last segment are each
        // refused as invalid before any save.
        assertEquals("invalid", rules.edit("/rule/" + rev + "/0/x/x/0JPQsNGA0LDQtg"));
        assertEquals("saved", rules.edit("/rule/" + rev + "/0/x/250/."));
        // The same revision fails the second time, because the first save moved it on.
        assertEquals("conflict", rules.edit("/rule/" + rev + "/0/x/250/."));
        assertTrue(saved[0].contains("250"));
        JSONObject data = Panel.parse(new BufferedReader(new StringReader(panel(""))));
        data.getJSONArray("t").put(0, 260);
        data.getJSONArray("a").put(0, 0);
        // These rules are built from the saved text with a saver that always fails; apply only
        // raises alerts, so no save is needed.
        new MonitorRules(saved[0], next -> false).apply(data);
        assertEquals(2, data.getJSONArray("a").getInt(0));
        // panelA keeps the alert value the panel itself sent, next to the one the rules raised.
        assertEquals(0, data.getJSONArray("panelA").getInt(0));
    }

    @Test
    public void tunnelReconnectAndHints() {
        String key = "0123456789abcdef0123456789abcdef";
        assertTrue(Tunnel.valid("https://relay.example:8443", key));
        assertFalse(Tunnel.valid("http://relay.example", key));
        assertFalse(Tunnel.valid("https://relay.example/path", key));
        // The key in upper case is refused, so a valid key must be lowercase hex.
        assertFalse(Tunnel.valid("https://relay.example", key.toUpperCase()));
        assertTrue(Reconnect.auth("ESP HTTP 401"));
        assertEquals(20, Reconnect.delay(3, false));
        assertEquals(30, Reconnect.delay(2, true));
        assertFalse(Reconnect.matches("000000000000", "000000000000"));
        assertTrue(Diagnostics.hint("Ошибка ESP: ESP HTTP 401", true, "", "").contains("пароль"));
        assertEquals("Подключён один брокер. Второй подключится автоматически при восстановлении связи",
                Diagnostics.hint("Панель отвечает", true, "EMQX • подключён", "Mosquitto • ошибка TLS • повтор 3 с"));
        assertEquals("Проверьте дату и время телефона и доступ к сети",
                Diagnostics.hint("Панель отвечает", true, "EMQX • ошибка TLS • повтор 3 с", "Mosquitto • соединение…"));
        assertEquals("Проверьте датчики • предупреждений 2", Diagnostics.notice("Панель отвечает", false, "", "", 2));
    }

    private static String open(KeyPair viewer, byte[] box) throws Exception {
        // RSA-OAEP with SHA-256 for both the digest and MGF1, matching how the pairing boxes are
        // sealed.
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        c.init(Cipher.DECRYPT_MODE, viewer.getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        String json = new String(box, StandardCharsets.US_ASCII);
        // The reply is JSON whose box field holds the base64 ciphertext.
        return new String(c.doFinal(Base64.getDecoder().decode(new JSONObject(json).getString("box"))),
                StandardCharsets.US_ASCII);
    }

    @Test
    public void pairingGrantsTokenOnlyForTheRightProof() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair viewer = generator.generateKeyPair();
        String reveal = Digest.random(), pin = Digest.random() + Digest.random();
        // The first message carries the viewer's public key and a SHA-256 commitment to reveal;
        // the next one appends reveal itself.
        String first = "pair1:" + Base64.getEncoder().encodeToString(viewer.getPublic().getEncoded()) +
                ":" + Digest.hash("SHA-256", "commit:" + reveal);
        Pairing pairing = new Pairing();
        assertTrue(pairing.number.matches("[0-9]{6}"));
        // A message with the wrong prefix gets no answer.
        assertNull(pairing.request(first.replace("pair1:", "pair2:"), pin));
        String challenge = open(viewer, pairing.request(first, pin));
        // The sealed challenge starts with GPC1 and ends with the pin given for this request.
        assertTrue(challenge.startsWith("GPC1 ") && challenge.endsWith(" " + pin));
        pairing.request(first + ":" + reveal, pin);
        String proof = pairing.proof();
        assertTrue(proof.matches("[0-9]{6}"));
        String[] stored = {""};
        // A proof differing from the real one is refused, and the token callback is not reached.
        assertFalse(pairing.approve(proof.equals("000000") ? "000001" : "000000", token -> true));
        assertTrue(pairing.approve(proof, token -> { stored[0] = token; return true; }));
        // Once approved, the same first message is answered with a box ending in the stored token.
        assertTrue(open(viewer, pairing.request(first, pin)).endsWith(" " + stored[0]));
        // Tokens are 32 lowercase hex characters, the same form as the guest token used in the
        // link tests.
        assertTrue(stored[0].matches("[0-9a-f]{32}"));
    }

    @Test
    public void historyBucketsReadingsAndCountsGaps() throws Exception {
        // Each of these argument pairs must be refused by the constructor.
        for (int[] bad : new int[][] {{2, 0}, {24, 12}, {1, -1}})
            try {
                new History(10_000, bad[0], bad[1]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        assertEquals(216, new History(100_000, 24, 0).result().getInt("bucket"));
        History history = new History(10_000, 1, 1);
        history.add(6000, "[0,20]");
        history.add(6590, "[0]");
        history.add(6600, "[0,20]");
        history.add(6610, "[0,21.5]");
        history.add(6620, "[0,22]");
        history.add(6630, "[0,23]");
        history.add(6800, "[0,-24]");
        history.add(6810, "oops");
        // A stamp past the constructor's 10000 falls outside the window and is ignored.
        history.add(10_001, "[0,1]");
        JSONObject result = history.result();
        assertEquals(30, result.getInt("bucket"));
        assertEquals(2, result.getInt("gaps"));
        assertEquals(3, result.getInt("missing"));
        // last is the newest accepted stamp, 6800, not the ignored 10001; with no readings it is
        // -1.
        assertEquals(6800, result.getLong("last"));
        JSONArray data = result.getJSONArray("data");
        assertEquals(3, data.length());
        assertEquals("{\"stamp\":6600,\"lo\":20,\"hi\":22,\"v\":21,\"count\":2,\"gap\":true}",
                data.getJSONObject(0).toString());
        assertFalse(data.getJSONObject(1).has("gap"));
        // The negative reading keeps its sign as the low of its bucket.
        assertEquals(-24, data.getJSONObject(2).getInt("lo"));
        assertTrue(data.getJSONObject(2).getBoolean("gap"));
        assertEquals(-1, new History(10_000, 1, 0).result().getLong("last"));
        assertTrue(History.fresh(1000, 800, 0));
        assertFalse(History.fresh(1000, 700, 0));
        assertFalse(History.fresh(1000, 1001, 0));
        assertFalse(History.fresh(1000, 800, 300_000));
        History.Retention retention = new History.Retention();
        assertFalse(retention.due(0, 0));
        assertFalse(retention.due(299, 299_000));
        assertTrue(retention.due(300, 300_000));
        assertFalse(retention.due(1000, 600_000));
        assertTrue(retention.due(1300, 900_000));
        // Passing a smaller second argument than before does not make retention due.
        assertFalse(retention.due(1600, 800_000));
    }

    @Test
    public void historyCacheReusesFreshEntriesAndDropsFailures() throws Exception {
        HistoryCache cache = new HistoryCache();
        int[] loads = {0};
        // Each load returns its own count, so the value shows whether an entry was reused or
        // loaded again.
        Callable<byte[]> loader = () -> new byte[] {(byte) ++loads[0]};
        assertEquals(1, cache.get("a", 0, 0, loader)[0]);
        assertEquals(1, cache.get("a", 19_000, 19, loader)[0]);
        assertEquals(2, cache.get("a", 19_500, 30, loader)[0]);
        assertEquals(3, cache.get("a", 39_500, 50, loader)[0]);
        try {
            // A failing loader surfaces as ExecutionException and caches nothing, so the next get
            // for b loads again.
            cache.get("b", 0, 0, () -> { throw new IOException(); });
            fail();
        } catch (ExecutionException expected) {
        }
        assertEquals(4, cache.get("b", 0, 0, loader)[0]);
        // After a and b, CAPACITY-2 more keys fill the cache exactly; touching a and then adding c
        // evicts b, the entry used longest ago.
        for (int i = 0; i < HistoryCache.CAPACITY - 2; i++) cache.get("k" + i, 0, 0, loader);
        cache.get("a", 39_500, 50, loader);
        cache.get("c", 0, 0, loader);
        assertEquals(3, cache.get("a", 39_500, 50, loader)[0]);
        assertEquals(loads[0] + 1, cache.get("b", 0, 0, loader)[0]);
        cache.invalidate();
        // invalidate drops every entry, so a loads again.
        assertEquals(loads[0] + 1, cache.get("a", 39_500, 50, loader)[0]);
    }

    private static String ask(String key, String request) throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        // A server on a free loopback port with a backlog of 1; the client writes its request
        // before handle runs, so the request is already waiting when it is read.
        try (ServerSocket server = new ServerSocket(0, 1, local);
             Socket client = new Socket(local, server.getLocalPort())) {
            client.getOutputStream().write((request + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // The page source serves a single byte for / and null for every other path, which
            // becomes 404.
            ReadOnly.handle(server.accept(), key, path -> path.equals("/") ? new byte[] {'<'} : null);
            return new String(client.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    private static String basic(String user, String key) {
        return "\r\nAuthorization: Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + key).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readOnlyAnswersOnlyGarageWithTheKey() throws Exception {
        String key = "0123456789ab", basic = basic("garage", key);
        // The header name is sent in lower case, so its match must ignore case.
        String page = ask(key, "GET / HTTP/1.1\r\nHost: x" + basic.replace("Authorization", "authorization"));
        assertTrue(page.startsWith("HTTP/1.1 200 OK\r\n") && page.contains("text/html") && page.endsWith("\r\n\r\n<"));
        assertTrue(ask(key, "GET /none HTTP/1.1" + basic).startsWith("HTTP/1.1 404 "));
        String refused = ask(key, "GET / HTTP/1.1" + basic("admin", key));
        assertTrue(refused.startsWith("HTTP/1.1 401 ") && refused.contains("WWW-Authenticate: Basic"));
        assertTrue(ask(key, "GET / HTTP/1.1").startsWith("HTTP/1.1 401 "));
        assertTrue(ask(key, "POST / HTTP/1.1" + basic).startsWith("HTTP/1.1 400 "));
        // A double space in the request line is a bad request.
        assertTrue(ask(key, "GET  / HTTP/1.1" + basic).startsWith("HTTP/1.1 400 "));
        // A key one character shorter gets no reply at all, not even a refusal.
        assertEquals("", ask("0123456789a", "GET / HTTP/1.1" + basic("garage", "0123456789a")));
    }

    @Test
    public void inviteQrDecodesToItsLine() throws Exception {
        String line = "GP1:" + "0123456789abcdef".repeat(2) + ":123456:" + "fedcba9876543210".repeat(2) + "ab";
        // 78 characters fit, and one more must be refused by InviteQR.
        assertEquals(78, line.length());
        for (String text : new String[] {line, "GP1:x"}) {
            InviteQR qr = new InviteQR(text);
            BitMatrix bits = new BitMatrix(33);
            // Copying pix into a BitMatrix lets ZXing read the symbol, which must decode with no
            // corrected errors.
            for (int y = 0; y < 33; y++) for (int x = 0; x < 33; x++) if (qr.pix[y][x]) bits.set(x, y);
            DecoderResult decoded = new Decoder().decode(bits);
            assertEquals(text, decoded.getText());
            assertEquals(0, decoded.getErrorsCorrected().intValue());
        }
        try {
            new InviteQR(line + "0");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
