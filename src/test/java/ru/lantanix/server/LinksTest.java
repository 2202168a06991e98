/*
 * Runs GarageService under Robolectric against the panel, public brokers, bot and relay, and
 * checks each way data leaves it: plain HTTP, MQTT replies, the private broker, pairing through
 * the screen, Direct HTTPS, certificate install, the Telegram binding, the relay tunnel and panel
 * lookup. start writes a base enabled config; each test adds its own prefs before starting the
 * service, since the service reads them when it starts. Progress is observed through
 * GarageService's static status strings, which await polls, and stop destroys any service a test
 * started.
 */
package ru.lantanix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The service against the stand-ins that stubs/standins.sh prepares: the panel on this machine's end
 * of the panel network (10.211.0.1), mosquitto, the bot API and the relay.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * The viewer password; at 15 characters it meets the 12-character minimum that the screen
     * enforces.
     */
    private static final String VIEW = "garage-viewer-1";
    /**
     * Stays null in tests that only build the screen, which is why stop checks it.
     */
    private ServiceController<GarageService> service;
    private PanelStandIn panel;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        KeyStoreStandIn.install();
        panel = new PanelStandIn("10.211.0.1", 80, "panel-pass-1");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
        // Committed before any service or screen is built, so both read this base config when they
        // start.
        prefs.edit().putBoolean("enabled", true).putString("ip", "10.211.0.1")
                .putString("panelpw", "panel-pass-1").putString("viewpw", VIEW).commit();
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        panel.stop();
    }

    static void await(BooleanSupplier condition) throws Exception {
        // Polls up to 300 times at 100 ms, about 30 seconds, then asserts once more so a timeout
        // fails with a clear assertion.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sends Basic authentication as user garage, and any status other than 200 fails the test at
     * once.
     */
    private static String get(String origin, String path, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        connection.setRequestProperty("Authorization", "Basic " +
                Base64.getEncoder().encodeToString(("garage:" + password).getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void pollFromPanelIsStoredAndServed() throws Exception {
        // Flags 0 and start id 1 deliver one ordinary start command after create.
        service = Robolectric.buildService(GarageService.class).create().startCommand(0, 1);
        await(() -> GarageService.panelStatus.equals("Панель отвечает"));
        JSONObject state = new JSONObject(get("http://127.0.0.1:8080", "/state", VIEW));
        // Readings arrive in tenths of a degree, which is why 31,5 °C set below is later found as
        // 315 in the history.
        assertEquals(205, state.getJSONObject("data").getJSONArray("t").getInt(0));
        assertEquals("Бокс 1", state.getJSONObject("data").getJSONArray("n").getString(2));
        panel.set("T1 Подача", "31,5 °C");
        // retry forces a new poll, so the changed reading is fetched without waiting for the next
        // scheduled one.
        GarageService.retry();
        await(() -> {
            try {
                return get("http://127.0.0.1:8080", "/history?h=1&i=0", VIEW).contains("315");
            } catch (Exception notYet) {
                return false;
            }
        });
        // A wrong panel password after a retry must surface as the panel refusing the garage
        // login.
        prefs.edit().putString("panelpw", "wrong-pass").commit();
        GarageService.retry();
        await(() -> GarageService.panelStatus.contains("панель отклонила вход garage"));
    }

    private void startService() {
        service = Robolectric.buildService(GarageService.class).create().startCommand(0, 1);
    }

    @Test
    public void mqttViewerAndAdminGetRepliesSignedByTheDevice() throws Exception {
        // A 32-character hex token placed in slot 8, used below as a guest code on the second
        // broker.
        String admin = "0123456789abcdef0123456789abcdef";
        prefs.edit().putBoolean("mqtt", true).putString("mqCode", "owner-code-12").putString("guest8", admin).commit();
        startService();
        await(() -> GarageService.mqttA.endsWith("подключён") && GarageService.mqttB.endsWith("подключён")
                && GarageService.panelStatus.equals("Панель отвечает"));
        // The owner code is used on one public broker and the slot-8 token on the other, so both
        // links are exercised.
        try (MqttViewer viewer = new MqttViewer("test.mosquitto.org", 8886, "owner-code-12", null, null)) {
            assertEquals(205, new JSONObject(new String(viewer.ask("/state"), StandardCharsets.UTF_8))
                    .getJSONObject("data").getJSONArray("t").getInt(0));
        }
        try (MqttViewer viewer = new MqttViewer("broker.emqx.io", 8883, admin, null, null)) {
            // A reply splits into base64 public key, base64 signature and JSON body; the limit of
            // 3 keeps spaces inside the body intact.
            String[] signed = new String(viewer.ask("/v1/state"), StandardCharsets.UTF_8).split(" ", 3);
            java.security.Signature check = java.security.Signature.getInstance("SHA256withRSA");
            check.initVerify(java.security.KeyFactory.getInstance("RSA").generatePublic(
                    new java.security.spec.X509EncodedKeySpec(Base64.getDecoder().decode(signed[0]))));
            // The signed text binds the reply topic and request id, and names the path as /state
            // although the request was /v1/state.
            check.update(("GPV1 " + viewer.replyTopic + " " + viewer.requestId + " /state " + signed[2])
                    .getBytes(StandardCharsets.UTF_8));
            assertTrue(check.verify(Base64.getDecoder().decode(signed[1])));
            // The revision comes from the admin part of the state; reusing it after a save gets
            // conflict, because saving changes the revision.
            String rev = new JSONObject(signed[2]).getJSONObject("admin").getString("rev");
            String[] edited = new String(viewer.ask("/v1/rule/" + rev + "/0/x/150/."), StandardCharsets.UTF_8).split(" ", 3);
            JSONObject result = new JSONObject(edited[2]);
            assertEquals("saved", result.getString("result"));
            assertEquals(2, result.getJSONObject("data").getJSONArray("serverA").getInt(0));
            assertEquals("conflict", new JSONObject(new String(viewer.ask("/v1/rule/" + rev + "/0/x/x/."),
                    StandardCharsets.UTF_8).split(" ", 3)[2]).getString("result"));
        }
    }

    @Test
    public void privateLinkAnswersOnlyThroughVpnRoute() throws Exception {
        prefs.edit().putBoolean("mqtt", true).putString("mqCode", "owner-code-12").putBoolean("privateMqtt", true)
                .putString("privateHost", "10.211.0.1").putInt("privatePort", 1883)
                .putString("privateUser", "garage-private").putString("privatePass", "private-pass-1").commit();
        startService();
        await(() -> GarageService.mqttPrivate.contains("ожидание ZeroTier"));
        Launcher.vpnRoute("10.211.0.0/30");
        await(() -> GarageService.mqttPrivate.equals("Keenetic • подключён"));
        try (MqttViewer viewer = new MqttViewer("10.211.0.1", 1883, "owner-code-12", "garage-private", "private-pass-1")) {
            assertTrue(new JSONObject(new String(viewer.ask("/state"), StandardCharsets.UTF_8)).has("panel_status"));
        }
    }

    private static String text(MainActivity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The screen's last message, read after its once-a-second refresh has run.
     */
    private static String said(MainActivity screen) {
        // Idling the main looper for two seconds lets the once-a-second refresh run, and only the
        // first line is taken because later lines carry the channel state and countdown.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        return text(screen, R.id.pairInfo).split("\n")[0];
    }

    @Test
    public void viewerPairsOverMqttAndTheScreenApprovesAndClearsIt() throws Exception {
        prefs.edit().putBoolean("mqtt", true).putString("mqCode", "owner-code-12").commit();
        startService();
        await(() -> GarageService.live != null);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.findViewById(R.id.pair).performClick();
        // Splitting GP1:route:number:fingerprint on colons leaves the route at index 1, the number
        // at 2 and the fingerprint at 3.
        String[] invitation = said(screen).replace("Приглашение: ", "").split(":");
        // The viewer's first request is only heard once the service's second pairing channel is
        // connected.
        await(() -> GarageService.live.pair.channelB.equals("подключён"));
        try (MqttViewer link = new MqttViewer("test.mosquitto.org", 8886, invitation[1], null, null)) {
            MqttViewer.Pair viewer = new MqttViewer.Pair(link, invitation[2]);
            String proof = viewer.proof(invitation[3]);
            ((android.widget.EditText) screen.findViewById(R.id.slot)).setText("5");
            ((android.widget.EditText) screen.findViewById(R.id.proof)).setText("000000".equals(proof) ? "111111" : "000000");
            screen.findViewById(R.id.approve).performClick();
            assertEquals("Код не подошёл", said(screen));
            ((android.widget.EditText) screen.findViewById(R.id.proof)).setText(proof);
            // The new guest makes the links subscribe again; the guest asks once EMQX's link is back.
            await(() -> GarageService.mqttA.endsWith("подключён"));
            // Clearing the status makes the await below wait for the reconnect caused by adding
            // this guest rather than the earlier one.
            GarageService.mqttA = "";
            screen.findViewById(R.id.approve).performClick();
            assertEquals("Гость добавлен в слот 5", said(screen));
            await(() -> GarageService.mqttA.endsWith("подключён"));
            String token = viewer.token();
            // The token the viewer receives must be the one stored for slot 5.
            assertEquals(prefs.getString("guest5", ""), token);
            try (MqttViewer guest = new MqttViewer("broker.emqx.io", 8883, token, null, null)) {
                assertTrue(new JSONObject(new String(guest.ask("/state"), StandardCharsets.UTF_8)).has("panel_status"));
            }
        }
        // The service is still running here, so clear goes through updateGuest, and the slot must
        // end up empty.
        screen.findViewById(R.id.clear).performClick();
        assertEquals("", prefs.getString("guest5", ""));
    }

    /**
     * A TLS context that takes any server key and keeps the leaf it was shown in seen[0].
     */
    private static SSLContext showing(X509Certificate[] seen) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) { }
            // Only the leaf is kept, which is what pin is computed from.
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) { seen[0] = chain[0]; }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return context;
    }

    private static String pin(X509Certificate certificate) throws Exception {
        // URL-safe base64 without padding of the SHA-256 of the DER certificate, the same form as
        // Direct.pin.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
    }

    @Test
    public void directServesHttpsWithItsOwnPasswordAndPinnedKey() throws Exception {
        prefs.edit().putBoolean("direct", true).putString("directpw", "direct-pass-12").commit();
        startService();
        await(() -> Direct.status.equals("HTTPS • порт 8443 открыт на телефоне"));
        X509Certificate[] seen = new X509Certificate[1];
        // Direct must refuse the viewer password with 401 and accept its own; the pin is checked
        // both times because the handshake happens before any status is returned.
        for (String password : new String[] {VIEW, "direct-pass-12"}) {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:8443/state").openConnection();
            connection.setSSLSocketFactory(showing(seen).getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
            connection.setRequestProperty("Authorization", "Basic " +
                    Base64.getEncoder().encodeToString(("garage:" + password).getBytes(StandardCharsets.UTF_8)));
            assertEquals(password.equals(VIEW) ? 401 : 200, connection.getResponseCode());
            assertEquals(Direct.pin, pin(seen[0]));
        }
    }

    /**
     * Saves the screen and starts the service it asks for, as the phone would; returns the leaf that
     * 8443 then presents.
     */
    private X509Certificate saveAndConnect(MainActivity screen) throws Exception {
        screen.findViewById(R.id.save).performClick();
        // Robolectric does not run services that save starts, so the old one is destroyed and a
        // new one is built from the intent save issued.
        if (service != null) service.destroy();
        service = Robolectric.buildService(GarageService.class,
                org.robolectric.Shadows.shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
        await(() -> Direct.status.equals("HTTPS • порт 8443 открыт на телефоне"));
        X509Certificate[] seen = new X509Certificate[1];
        // A bare handshake is enough to capture the leaf; no HTTP request is sent.
        try (SSLSocket socket = (SSLSocket) showing(seen).getSocketFactory().createSocket("127.0.0.1", 8443)) {
            socket.startHandshake();
        }
        return seen[0];
    }

    @Test
    public void bundleInstalledFromTheScreenServesAfterRestartAndAWrongPasswordChangesNothing() throws Exception {
        prefs.edit().putBoolean("direct", true).putString("directpw", "direct-pass-12").commit();
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair pair = rsa.generateKeyPair();
        X500Principal name = new X500Principal("CN=garage.test");
        // Self-signed and valid from one minute ago until one day (86400000 ms) ahead.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L),
                name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore bundle = KeyStore.getInstance("PKCS12");
        bundle.load(null);
        bundle.setKeyEntry("garage", pair.getPrivate(), "bundle-pass-1".toCharArray(), new X509Certificate[] {certificate});
        File file = File.createTempFile("bundle", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bundle.store(out, "bundle-pass-1".toCharArray());
        }
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The good password installs the bundle first; the wrong one must fail and leave it in
        // place, so the same certificate is served after both restarts.
        for (String password : new String[] {"bundle-pass-1", "wrong-pass-1"}) {
            ((android.widget.EditText) screen.findViewById(R.id.p12pw)).setText(password);
            screen.findViewById(R.id.p12).performClick();
            Launcher.pick(screen, file.getPath());
            assertEquals(password.startsWith("wrong") ? "Сертификат не подошёл" : "Сертификат установлен • применится после перезапуска",
                    said(screen).split(":")[0]);
            assertEquals(certificate, saveAndConnect(screen));
            assertEquals("Сохранено • сервер запущен", said(screen));
            assertTrue(text(screen, R.id.directInfo).contains("Отпечаток: " + pin(certificate)));
        }
    }

    @Test
    public void botBindsChatByScreenCodeAndAnswersStatus() throws Exception {
        RemoteStandIns.Bot bot = new RemoteStandIns.Bot();
        try {
            prefs.edit().putString("token", "123456:ABCDEFGHIJKLMNOPQRSTuvwx").commit();
            MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            screen.findViewById(R.id.botCode).performClick();
            // Messages are queued before the service starts: the first /status comes before
            // binding and gets no reply, the code binds chat 777, and the second /status is
            // answered, so exactly two replies go out.
            bot.put(777, "/status");
            bot.put(777, prefs.getString("pair", ""));
            bot.put(777, "/status");
            startService();
            await(() -> bot.sent.size() >= 2);
            assertEquals("777 LantaNix: чат привязан", bot.sent.get(0));
            assertTrue(bot.sent.get(1).startsWith("777 LantaNix: "));
            assertEquals(2, bot.sent.size());
            await(() -> GarageService.botStatus.equals("Telegram отвечает"));
        } finally {
            bot.stop();
        }
    }

    @Test
    public void tunnelAnswersRelayedViewerWithItsPassword() throws Exception {
        // 32 lowercase hex characters, the form Tunnel.valid requires, since upper case is
        // refused.
        String key = "00112233445566778899aabbccddeeff";
        RemoteStandIns.Relay relay = new RemoteStandIns.Relay(9443, key);
        try {
            prefs.edit().putBoolean("useRelay", true).putString("relay", "https://relay.lantanix.test:9443")
                    .putString("key", key).commit();
            startService();
            assertTrue(new JSONObject(get("https://relay.lantanix.test:9443", "/state", VIEW)).has("panel_status"));
            assertEquals("Туннель • ретранслятор отвечает", GarageService.tunnelStatus);
            HttpURLConnection wrong = (HttpURLConnection) new URL("https://relay.lantanix.test:9443/state").openConnection();
            // Without credentials the relayed request gets 401, so the tunnel checks the viewer
            // password itself.
            assertEquals(401, wrong.getResponseCode());
        } finally {
            relay.stop();
        }
    }

    @Test
    public void lookupFillsIpOnTheScreen() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.findViewById(R.id.find).performClick();
        // The found address lands only in the ip field; nothing is saved until save is pressed.
        Launcher.answerLookup("10.211.0.2", "AA:BB:CC:00:11:22");
        assertEquals("10.211.0.2", text(screen, R.id.ip));
    }
}
