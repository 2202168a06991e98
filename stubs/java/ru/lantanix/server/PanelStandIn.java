/*
 * Device stand-in, not app code: the garage's ESPHome panel. Serves GET /events on port 80 behind
 * HTTP Digest (MD5, qop auth, user garage) as a server-sent-events stream with one state event for
 * every entity the app reads: twelve temperatures, the seven "Включить" switches, GP Map, GP Alerts
 * and GP Name1..7. Values can be changed while it runs (set, or "name=state" lines on stdin).
 * Start it at the panel's test host: ip netns exec garage-panel java -cp target/test-classes
 * ru.lantanix.server.PanelStandIn 10.211.0.2 <panel password>
 */
package ru.lantanix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends each authorized GET /events one state event per entity and then ends the response. An
 * ESPHome web server instead keeps its event stream open and pushes each later change, so a client
 * here sees values changed by set or stdin only on its next request.
 */
public final class PanelStandIn {
    private static final String[] SENSORS = {"T1 Подача", "T2 Обратка", "T3 Гараж", "Гараж 2", "Гараж 3",
            "Гараж 4", "Гараж 5", "Гараж 6", "Гараж 7", "T4 Улица", "Обратка после подмеса", "Перепад подачи и обратки"};
    private final Map<String, String> states = new LinkedHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final String password;
    private final HttpServer server;

    public PanelStandIn(String address, int port, String password) throws Exception {
        this.password = password;
        for (int i = 0; i < SENSORS.length; i++) states.put(SENSORS[i], (20 + i) + ".5 °C");
        for (int i : new int[] {3, 4, 5, 6, 7, 8, 10}) states.put("Включить " + SENSORS[i], "ON");
        states.put("GP Map", "0,1,2,3");
        states.put("GP Alerts", "000000000000");
        for (int i = 1; i <= 7; i++) states.put("GP Name" + i, "Бокс " + i);
        server = HttpServer.create(new InetSocketAddress(address, port), 8);
        server.createContext("/events", this::events);
        server.start();
    }

    public synchronized void set(String name, String state) {
        states.put(name, state);
    }

    public void stop() {
        server.stop(0);
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private boolean authorized(String header) throws Exception {
        if (header == null || !header.startsWith("Digest ")) return false;
        Map<String, String> field = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))").matcher(header);
        while (m.find()) field.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        if (!nonces.contains(field.getOrDefault("nonce", "")) || !"garage".equals(field.get("username"))) return false;
        String ha1 = md5("garage:garage-panel:" + password), ha2 = md5("GET:" + field.get("uri"));
        return "/events".equals(field.get("uri")) && md5(ha1 + ":" + field.get("nonce") + ":" + field.get("nc") + ":"
                + field.get("cnonce") + ":" + field.get("qop") + ":" + ha2).equals(field.get("response"));
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void events(HttpExchange exchange) {
        try (exchange) {
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                byte[] nonce = new byte[16];
                new SecureRandom().nextBytes(nonce);
                String value = md5(new String(nonce, StandardCharsets.ISO_8859_1));
                nonces.add(value);
                exchange.getResponseHeaders().add("WWW-Authenticate",
                        "Digest realm=\"garage-panel\", nonce=\"" + value + "\", qop=\"auth\", algorithm=MD5");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            StringBuilder stream = new StringBuilder();
            synchronized (this) {
                for (Map.Entry<String, String> entity : states.entrySet())
                    stream.append("event: state\ndata: {\"id\":").append(quote("entity-" + entity.getKey().hashCode()))
                            .append(",\"name\":").append(quote(entity.getKey())).append(",\"state\":")
                            .append(quote(entity.getValue())).append("}\n\n");
            }
            exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(stream.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception failed) {
            System.err.println("panel: " + failed);
        }
    }

    public static void main(String[] args) throws Exception {
        PanelStandIn panel = new PanelStandIn(args[0], 80, args[1]);
        System.out.println("panel at http://" + args[0] + "/events; type name=state to change a value");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            int equals = line.indexOf('=');
            if (equals > 0) panel.set(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
        }
        Thread.currentThread().join();
    }
}
