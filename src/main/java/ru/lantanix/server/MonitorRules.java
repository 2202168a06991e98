/*
 * Holds the rule configuration as JSON with a rev string and an items object keyed by sensor
 * index. edit checks one rule token against the current rev, builds a modified copy, and adopts it
 * only after Save.commit accepts it. apply overlays the rules onto a state snapshot's data, and
 * state also gives owners a copy of the configuration. edit, state and apply all lock the
 * instance.
 */
package ru.lantanix.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

// Alarm rules for the 12 sensors: optional lo/hi limits (or "x" for none) and, for sensors 2..8, a
// Base64URL-encoded UTF-8 display name of 1-24 characters. An edit must carry the current revision.
final class MonitorRules {
  private final Save save;

  interface Save { boolean commit(String next); }
  private JSONObject config;

  MonitorRules(String current, Save save) throws Exception {
    this.save = save;
    // An empty stored string starts a new configuration with a random rev and no items.
    config = current.isEmpty() ? new JSONObject().put("rev", Digest.random()).put("items", new JSONObject()) : new JSONObject(current);
  }

  private static int limit(String value) throws Exception {
    // The pattern allows up to four digits, so 9999 passes it and is then rejected by the range
    // check.
    if (!value.matches("-?[0-9]{1,4}")) throw new IllegalArgumentException();
    int result = Integer.parseInt(value);
    if (result < -1800 || result > 1800) throw new IllegalArgumentException();
    return result;
  }

  synchronized String edit(String token) throws Exception {
    // The expected form is /rule/<rev>/<index>/<lo>/<hi>/<name>; the limit -1 keeps empty fields,
    // and the leading slash makes p[0] empty.
    String[] p = token.split("/", -1);
    if (p.length != 7 || !p[0].isEmpty() || !p[1].equals("rule") || !p[3].matches("[0-9]|10|11"))
      return "invalid";
    if (!config.getString("rev").equals(p[2])) return "conflict";
    // Working on a copy leaves config unchanged when validation or the commit fails.
    JSONObject c = new JSONObject(config.toString());
    JSONObject items = c.getJSONObject("items");
    JSONObject rule = new JSONObject();
    try {
      if (!p[4].equals("x")) rule.put("lo", limit(p[4]));
      if (!p[5].equals("x")) rule.put("hi", limit(p[5]));
      // Missing limits default to values just outside the valid range, so lo 5 alone is compared
      // with 1801 and passes, while lo 5 with hi 5 is rejected.
      if (rule.optInt("lo", -1801) >= rule.optInt("hi", 1801)) return "invalid";
      if (!p[6].equals(".")) {
        if (!p[6].matches("[A-Za-z0-9_-]{1,96}") || !p[3].matches("[2-8]")) return "invalid";
        // Malformed Base64 throws IllegalArgumentException, which the catch below turns into
        // invalid.
        byte[] raw = Base64.getUrlDecoder().decode(p[6]);
        String name = new String(raw, StandardCharsets.UTF_8);
        // Decoding and re-encoding must give the same bytes, which rejects malformed UTF-8 that
        // the decoder would replace.
        if (!Arrays.equals(raw, name.getBytes(StandardCharsets.UTF_8)) || !name.matches("[\\p{L}\\p{N} ._()\u2116-]{1,24}") || name.trim().isEmpty())
          return "invalid";
        rule.put("name", name.trim());
      }
    } catch (IllegalArgumentException broken) {
      return "invalid";
    }
    // A rule with no limits and no name deletes that sensor's entry.
    if (rule.length() == 0) items.remove(p[3]);
    else items.put(p[3], rule);
    c.put("rev", Digest.random());
    if (!save.commit(c.toString())) return "storage";
    config = c;
    return "saved";
  }

  synchronized JSONObject state(JSONObject out, boolean owner) throws Exception {
    JSONObject data = out.optJSONObject("data");
    if (data != null) apply(data);
    if (owner) out.put("admin", new JSONObject(config.toString()));
    return out;
  }

  synchronized void apply(JSONObject data) throws Exception {
    JSONArray e = data.getJSONArray("e");
    JSONArray t = data.getJSONArray("t");
    JSONArray panel = data.getJSONArray("a");
    // A configured rule name replaces the reported sensor name.
    JSONArray hubNames = data.getJSONArray("n");
    JSONArray kept = new JSONArray(panel.toString()), effective = new JSONArray();
    for (int i = 0; i < 12; i++) {
      JSONObject rule = config.getJSONObject("items").optJSONObject("" + i);
      int state = 0;
      if (rule != null) {
        if (rule.has("name")) hubNames.put(i, rule.getString("name"));
        if (e.getBoolean(i) && !t.isNull(i)) {
          int value = t.getInt(i);
          // State 1 means below lo and 2 means above hi, so a value of 30 with hi 25 gives 2.
          state = value < rule.optInt("lo", -1801) ? 1 : value > rule.optInt("hi", 1801) ? 2 : 0;
          // The panel's own nonzero state is kept, and the untouched copy is published as panelA
          // next to the server's states in serverA.
          if (state > 0 && kept.optInt(i) == 0) panel.put(i, state);
        }
      }
      effective.put(state);
    }
    data.put("panelA", kept).put("serverA", effective);
  }

}
