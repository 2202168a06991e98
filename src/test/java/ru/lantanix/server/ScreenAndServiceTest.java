package ru.lantanix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScreenAndServiceTest {
    private ServiceController<GarageService> service;

    @After
    public void stop() {
        if (service != null) service.destroy();
    }

    /**
     * Returns the body only for status 200, otherwise an empty string; the status always goes out
     * through code[0]. A null password sends no Authorization header, and the user name is fixed,
     * so password "x" sends "Basic " + Base64("garage:x").
     */
    private static String get(String path, String password, int[] code) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        if (password != null) connection.setRequestProperty("Authorization", "Basic " +
                Base64.getEncoder().encodeToString(("garage:" + password).getBytes(StandardCharsets.UTF_8)));
        // Sends the request; if nothing listens yet this throws IOException to the caller.
        code[0] = connection.getResponseCode();
        // Skips getInputStream for any status other than 200, because it throws for error statuses
        // such as 401.
        if (code[0] != 200) return "";
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void screenSavesSettingsStartsServiceThatServesPageAndState() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.enabled)).setChecked(true);
        ((EditText) screen.findViewById(R.id.ip)).setText("10.211.0.2");
        ((EditText) screen.findViewById(R.id.viewpw)).setText("short");
        screen.findViewById(R.id.save).performClick();
        SharedPreferences prefs = screen.getSharedPreferences("config", 0);
        // The checkbox is ticked, yet the refused save must leave "enabled" false in the "config"
        // preferences.
        assertFalse("a short viewer password is refused", prefs.getBoolean("enabled", false));

        ((EditText) screen.findViewById(R.id.viewpw)).setText("garage-viewer-1");
        screen.findViewById(R.id.save).performClick();
        assertTrue(prefs.getBoolean("enabled", false));
        assertEquals("10.211.0.2", prefs.getString("ip", ""));
        // The shadow records the service Intent the accepted save started; the same Intent then
        // builds the service below.
        Intent started = Shadows.shadowOf(screen).getNextStartedService();
        assertEquals(GarageService.class.getName(), started.getComponent().getClassName());

        // No panel runs here: without an ip the poll stays off the network.
        prefs.edit().remove("ip").commit();
        service = Robolectric.buildService(GarageService.class, started).create().startCommand(0, 1);
        int[] code = new int[1];
        // Polls up to 50 times 100 ms, about 5 s, until an unauthenticated request gets 401; an
        // IOException means the server is not listening yet.
        for (int i = 0; i < 50 && code[0] != 401; i++) {
            Thread.sleep(100);
            try { get("/", null, code); } catch (java.io.IOException notYet) { }
        }
        assertEquals(401, code[0]);
        get("/", "wrong-password-1", code);
        assertEquals(401, code[0]);
        String page = get("/", "garage-viewer-1", code);
        assertTrue(page.contains("/history?h="));
        JSONObject state = new JSONObject(get("/state", "garage-viewer-1", code));
        assertTrue(state.has("panel_status"));
        get("/history?h=24&i=3", "garage-viewer-1", code);
        assertEquals(200, code[0]);
        get("/history?h=5&i=3", "garage-viewer-1", code);
        // Hours value 5 must be refused; only "not 200" is checked, not a particular code.
        assertFalse(code[0] == 200);
        // Advances the main looper 2 s so that screen updates posted to the main thread run before
        // the text views are read.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(((TextView) screen.findViewById(R.id.status)).getText().toString().contains("http://127.0.0.1:8080"));
        assertFalse(((TextView) screen.findViewById(R.id.hint)).getText().toString().isEmpty());
    }

    @Test
    public void bootStartsEnabledServiceOnly() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("config", 0);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With no "enabled" preference, boot starts nothing.
        assertEquals(null, Shadows.shadowOf(app).getNextStartedService());
        prefs.edit().putBoolean("enabled", true).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(GarageService.class.getName(),
                Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A successful start on boot must not set "bootFailed".
        assertFalse(prefs.getBoolean("bootFailed", false));
    }
}
