/*
 * Fetches one reading of the garage panel from an ESPHome server-sent-events stream and turns it
 * into a compact JSON snapshot of twelve channels. read opens the stream through connect and
 * retries once with a Digest Authorization header after a 401. parse then reads lines via line,
 * keeps the latest state event for each entity name in REQUIRED, and hands the collected map to
 * snapshot. snapshot uses temperature for each channel and yields arrays n (names), t (tenths of a
 * degree), e (enabled flags) and a (alert levels), which channelInfo can summarise. ENTITIES, NAMES
 * and every snapshot array share the same channel index.
 */
package ru.lantanix.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Panel {
    /**
     * ESPHome entity names read for each channel index.
     */
    static final String[] ENTITIES = new String[] {
            "T1 Подача", "T2 Обратка", "T3 Гараж", "Гараж 2", "Гараж 3", "Гараж 4",
            "Гараж 5", "Гараж 6", "Гараж 7", "T4 Улица", "Обратка после подмеса", "Перепад подачи и обратки"
    };
    /**
     * Default display names, used when a channel has no custom name.
     */
    static final String[] NAMES = new String[] {
            "Подача", "Обратка", "Гараж 1", "Гараж 2", "Гараж 3", "Гараж 4", "Гараж 5",
            "Гараж 6", "Гараж 7", "Улица", "После подмеса", "Перепад"
    };
    /**
     * Channel indices whose enabled flag comes from a "Включить" switch entity; channels 0, 1, 2
     * and 9 get theirs from GP Map, and 11 is derived.
     */
    static final int[] SWITCH = new int[] {3, 4, 5, 6, 7, 8, 10};
    /**
     * Every entity that snapshot needs, including the seven custom names GP Name1 to GP Name7;
     * parse returns early only once all of them have arrived.
     */
    static final Set<String> REQUIRED = new HashSet<>();
    /**
     * REQUIRED without the custom names; these must arrive or parse fails. Insertion order is kept
     * so the error message names the first missing entity in channel order.
     */
    private static final Set<String> CORE = new LinkedHashSet<>();

    static {
        REQUIRED.addAll(Arrays.asList(ENTITIES));
        for (int i : SWITCH) {
            REQUIRED.add("Включить " + ENTITIES[i]);
        }
        REQUIRED.add("GP Map");
        REQUIRED.add("GP Alerts");
        for (int i = 1; i <= 7; i++) {
            REQUIRED.add("GP Name" + i);
        }
        CORE.addAll(Arrays.asList(ENTITIES));
        for (int i : SWITCH) {
            CORE.add("Включить " + ENTITIES[i]);
        }
        CORE.add("GP Map");
        CORE.add("GP Alerts");
    }

    static HttpURLConnection connect(String ip) throws Exception {
        // The address is checked with Digest.local before any connection is opened.
        if (!Digest.local(ip)) {
            throw new IllegalArgumentException("Локальный IPv4 панели");
        }
        HttpURLConnection connection =
                (HttpURLConnection) new URL("http://" + ip + "/events")
                        .openConnection(Proxy.NO_PROXY);
        // Redirects stay off and Proxy.NO_PROXY is used, so the request reaches only the address
        // checked above.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000);
        // Each blocking read may wait 6 s; parse keeps its own overall deadline on top of this.
        connection.setReadTimeout(6000);
        connection.setRequestProperty("Accept", "text/event-stream");
        return connection;
    }

    /**
     * Reads one line a character at a time, up to 8192 characters, dropping every CR so LF and
     * CRLF endings both work, e.g. "data: x\r\n" gives "data: x". At end of stream it returns the
     * pending text, or null when nothing is pending, which parse treats as the end.
     */
    static String line(BufferedReader reader, long deadline) throws IOException {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 8192; i++) {
            // The deadline is checked on every 32nd character, so a server that trickles bytes
            // within the read timeout still cannot outlast the caller's budget.
            if ((i & 31) == 0 && System.nanoTime() >= deadline) {
                throw new SocketTimeoutException();
            }
            int value = reader.read();
            if (value == -1) {
                return out.length() == 0 ? null : out.toString();
            }
            if (value == '\n') {
                return out.toString();
            }
            if (value != '\r') {
                out.append((char) value);
            }
        }
        throw new IOException("SSE line too long");
    }

    static JSONObject read(String ip, String password) throws Exception {
        HttpURLConnection connection = connect(ip);
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                String challenge = connection.getHeaderField("WWW-Authenticate");
                // A fresh connection is needed for the authorized attempt because the first one
                // has already consumed its response; the finally block disconnects whichever
                // connection is current.
                connection.disconnect();
                connection = connect(ip);
                // The user name is fixed as garage, and the method and path must match the request
                // that connect builds.
                connection.setRequestProperty("Authorization",
                        Digest.make(challenge, "garage", password, "GET", "/events", Digest.random()));
                code = connection.getResponseCode();
            }
            if (code != 200) {
                throw new IOException("ESP HTTP " + code);
            }
            String type = connection.getContentType();
            // Anything other than an event stream is rejected before reading, so an unrelated web
            // server is not parsed as ESPHome.
            if (type == null || !type.toLowerCase(Locale.ROOT).contains("text/event-stream")) {
                throw new IOException("Не поток ESPHome");
            }
            try (BufferedReader reader =
                         new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                return parse(reader);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses SSE: event: sets the type, data: lines are joined with newlines, and a blank line
     * dispatches the event. Only state events count. Reading stops after 2000 lines, after 15 s or
     * at end of stream, and one event may hold at most 32768 characters.
     */
    static JSONObject parse(BufferedReader reader) throws Exception {
        Map<String, JSONObject> values = new HashMap<>();
        Map<String, String> entities = new HashMap<>();
        long deadline = System.nanoTime() + 15_000_000_000L;
        StringBuilder payload = new StringBuilder();
        String event = "";
        for (int i = 0; i < 2000 && System.nanoTime() < deadline; i++) {
            String row;
            try {
                row = line(reader, deadline);
            } catch (SocketTimeoutException timeout) {
                // A timeout before any value has arrived is a real failure; after that it only
                // ends reading, and the completeness check below decides.
                if (values.isEmpty()) {
                    throw timeout;
                }
                break;
            }
            if (row == null) {
                break;
            }
            if (row.startsWith("event:")) {
                event = row.substring(6).trim();
            } else if (row.startsWith("data:")) {
                // The length limit counts the raw row, data: prefix included.
                if (payload.length() + row.length() > 32768) {
                    throw new IOException("SSE event too long");
                }
                if (payload.length() > 0) {
                    payload.append('\n');
                }
                payload.append(row.substring(5).trim());
            } else if (row.isEmpty()) {
                if (event.equals("state") && payload.length() > 0) {
                    JSONObject value = new JSONObject(payload.toString());
                    String key = value.optString("id", "");
                    String name = value.optString("name", "");
                    // Events without a name reuse the name learned earlier for the same id,
                    // otherwise the part of the id after the last slash, e.g. id "sensor/x" gives
                    // "x".
                    if (name.isEmpty()) {
                        name = entities.containsKey(key)
                                ? entities.get(key) : key.substring(key.lastIndexOf('/') + 1);
                    }
                    if (REQUIRED.contains(name)) {
                        // Mapping id to name lets later name-less events for the same entity
                        // resolve.
                        if (!key.isEmpty()) {
                            entities.put(key, name);
                        }
                        // Events with neither field leave any earlier value untouched.
                        if (value.has("state") || value.has("value")) {
                            values.put(name, value);
                        }
                        // With all core entities present, a full snapshot is attempted when the
                        // names have arrived too; either way at most 2 more seconds are allowed,
                        // since min can only shorten the deadline.
                        if (values.keySet().containsAll(CORE)) {
                            if (values.keySet().containsAll(REQUIRED)) {
                                try {
                                    return snapshot(values);
                                } catch (IOException | NumberFormatException ignored) {
                                    // Keep reading; a later event may make the snapshot valid.
                                }
                            }
                            deadline = Math.min(deadline, System.nanoTime() + 2_000_000_000L);
                        }
                    }
                }
                // Each blank line ends the event whatever its type, so the buffers are reset here.
                payload.setLength(0);
                event = "";
            }
        }
        // Core entities still missing after reading make the call fail; with three missing, the
        // message names the first in CORE order and adds "и ещё 2".
        List<String> missing = new ArrayList<>(CORE);
        missing.removeAll(values.keySet());
        if (!missing.isEmpty()) {
            throw new IOException("Неполные данные ESPHome: нет «" + missing.get(0) + "»"
                    + (missing.size() > 1 ? " и ещё " + (missing.size() - 1) : ""));
        }
        // Missing custom names are filled with empty objects, so snapshot falls back to NAMES.
        for (int i = 1; i <= 7; i++) {
            String key = "GP Name" + i;
            if (!values.containsKey(key)) {
                values.put(key, new JSONObject());
            }
        }
        // Unlike the attempt inside the loop, errors from snapshot propagate here.
        return snapshot(values);
    }

    /**
     * Builds the twelve-channel result; every channel starts enabled, and a malformed GP Map,
     * switch or GP Alerts value throws IOException.
     */
    static JSONObject snapshot(Map<String, JSONObject> values) throws Exception {
        boolean[] enabled = new boolean[12];
        Arrays.fill(enabled, true);
        // GP Map is a comma list whose first four codes belong to channels 0, 1, 2 and 9; code 9
        // disables the channel and 0 to 8 keep it enabled, e.g. "0,1,9,3" disables channel 2.
        // Extra items are ignored.
        String[] map = values.get("GP Map").optString("state").split(",");
        if (map.length < 4) {
            throw new IOException("GP Map");
        }
        int[] targets = new int[] {0, 1, 2, 9};
        for (int i = 0; i < 4; i++) {
            int code;
            try {
                code = Integer.parseInt(map[i].trim());
            } catch (NumberFormatException error) {
                throw new IOException("GP Map");
            }
            if (code < 0 || code > 9) {
                throw new IOException("GP Map range");
            }
            enabled[targets[i]] = code < 9;
        }
        for (int i : SWITCH) {
            JSONObject state = values.get("Включить " + ENTITIES[i]);
            // A boolean value takes priority; otherwise the state text must be ON or OFF in any
            // letter case.
            Object checked = state.opt("value");
            String text = state.optString("state");
            if (checked instanceof Boolean) {
                enabled[i] = (Boolean) checked;
            } else if (text.equalsIgnoreCase("ON") || text.equalsIgnoreCase("OFF")) {
                enabled[i] = text.equalsIgnoreCase("ON");
            } else {
                throw new IOException("switch state");
            }
        }
        // The difference channel needs both supply and return readings, so it is enabled only when
        // both of them are.
        enabled[11] = enabled[0] && enabled[1];
        String levels = values.get("GP Alerts").optString("state");
        // Exactly one alert digit from 0 to 3 per channel.
        if (!levels.matches("[0-3]{12}")) {
            throw new IOException("GP Alerts");
        }
        JSONArray n = new JSONArray();
        JSONArray t = new JSONArray();
        JSONArray e = new JSONArray();
        JSONArray a = new JSONArray();
        for (int i = 0; i < 12; i++) {
            // Only channels 2 to 8 have custom names, stored as GP Name1 to GP Name7; an empty
            // name falls back to NAMES, and longer names are cut to 64 characters.
            String name = i >= 2 && i <= 8
                    ? values.get("GP Name" + (i - 1)).optString("state", NAMES[i]) : NAMES[i];
            n.put(name.isEmpty() ? NAMES[i] : name.substring(0, Math.min(name.length(), 64)));
            double temp = temperature(values.get(ENTITIES[i]));
            // Temperatures are stored as rounded tenths, e.g. 21.47 becomes 215; disabled
            // channels, and readings that are not finite or exceed 180 degrees in magnitude,
            // become null.
            t.put(enabled[i] && Double.isFinite(temp) && Math.abs(temp) <= 180
                    ? Math.round(temp * 10) : JSONObject.NULL);
            e.put(enabled[i]);
            // The alert level is 0 when the channel is disabled, 3 when it is enabled but has no
            // reading, and otherwise the channel's digit from GP Alerts.
            a.put(!enabled[i] ? 0 : t.isNull(i) ? 3 : levels.charAt(i) - '0');
        }
        return new JSONObject().put("n", n).put("t", t).put("e", e).put("a", a);
    }

    /**
     * Counts enabled channels, and those with readings, over the first eleven only, leaving out
     * the derived difference channel; the text ends with "valid из enabled", e.g. "5 из 7".
     */
    static String channelInfo(JSONObject snap) throws Exception {
        JSONArray e = snap.getJSONArray("e");
        JSONArray t = snap.getJSONArray("t");
        int enabled = 0;
        int valid = 0;
        for (int i = 0; i < 11; i++) {
            if (e.getBoolean(i)) {
                enabled++;
                if (!t.isNull(i)) {
                    valid++;
                }
            }
        }
        if (enabled == 0) {
            return "Все каналы отключены";
        }
        return (valid == 0 ? "Нет показаний • проверьте датчики" : "Каналы с показаниями")
                + " " + valid + " из " + enabled;
    }

    /**
     * Prefers the numeric value field and gives NaN if it is not a number. Otherwise it parses the
     * state text after dropping a trailing °C and turning a decimal comma into a dot, e.g. "21,5
     * °C" gives 21.5. Text that is not a plain number with at most three integer digits gives NaN.
     */
    static double temperature(JSONObject value) {
        if (value.has("value")) {
            return value.optDouble("value", Double.NaN);
        }
        String raw = value.optString("state", "").trim()
                .replaceFirst("\\s*°C$", "").trim().replace(',', '.');
        if (!raw.matches("[+-]?[0-9]{1,3}(\\.[0-9]+)?")) {
            return Double.NaN;
        }
        return Double.parseDouble(raw);
    }
}
