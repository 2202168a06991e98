package ru.lantanix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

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
    private static final String VIEW = "garage-viewer-1";
    private ServiceController<GarageService> service;
    private PanelStandIn panel;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        KeyStoreStandIn.install();
        panel = new PanelStandIn("10.211.0.1", 80, "panel-pass-1");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
        prefs.edit().putBoolean("enabled", true).putString("ip", "10.211.0.1")
                .putString("panelpw", "panel-pass-1").putString("viewpw", VIEW).commit();
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        panel.stop();
    }

    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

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
        service = Robolectric.buildService(GarageService.class).create().startCommand(0, 1);
        await(() -> GarageService.panelStatus.equals("Панель отвечает"));
        JSONObject state = new JSONObject(get("http://127.0.0.1:8080", "/state", VIEW));
        assertEquals(205, state.getJSONObject("data").getJSONArray("t").getInt(0));
        assertEquals("Бокс 1", state.getJSONObject("data").getJSONArray("n").getString(2));
        panel.set("T1 Подача", "31,5 °C");
        GarageService.retry();
        await(() -> {
            try {
                return get("http://127.0.0.1:8080", "/history?h=1&i=0", VIEW).contains("315");
            } catch (Exception notYet) {
                return false;
            }
        });
        prefs.edit().putString("panelpw", "wrong-pass").commit();
        GarageService.retry();
        await(() -> GarageService.panelStatus.contains("панель отклонила вход garage"));
    }

    private void startService() {
        service = Robolectric.buildService(GarageService.class).create().startCommand(0, 1);
    }

    @Test
    public void mqttViewerAndAdminGetRepliesSignedByTheDevice() throws Exception {
        String admin = "0123456789abcdef0123456789abcdef";
        prefs.edit().putBoolean("mqtt", true).putString("mqCode", "owner-code-12").putString("guest8", admin).commit();
        startService();
        await(() -> GarageService.mqttA.endsWith("подключён") && GarageService.mqttB.endsWith("подключён")
                && GarageService.panelStatus.equals("Панель отвечает"));
        try (MqttViewer viewer = new MqttViewer("test.mosquitto.org", 8886, "owner-code-12", null, null)) {
            assertEquals(205, new JSONObject(new String(viewer.ask("/state"), StandardCharsets.UTF_8))
                    .getJSONObject("data").getJSONArray("t").getInt(0));
        }
        try (MqttViewer viewer = new MqttViewer("broker.emqx.io", 8883, admin, null, null)) {
            String[] signed = new String(viewer.ask("/v1/state"), StandardCharsets.UTF_8).split(" ", 3);
            java.security.Signature check = java.security.Signature.getInstance("SHA256withRSA");
            check.initVerify(java.security.KeyFactory.getInstance("RSA").generatePublic(
                    new java.security.spec.X509EncodedKeySpec(Base64.getDecoder().decode(signed[0]))));
            check.update(("GPV1 " + viewer.replyTopic + " " + viewer.requestId + " /state " + signed[2])
                    .getBytes(StandardCharsets.UTF_8));
            assertTrue(check.verify(Base64.getDecoder().decode(signed[1])));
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
}
