/*
 * Folds one sensor slot's readings into fixed-width buckets covering the last 1, 24, 168 or 720
 * hours before now, with readings fed in ascending ts order as QUERY returns them. Each add call
 * checks the value, tracks gaps, and closes the previous bucket through flush when the bucket
 * index changes. result closes the open bucket and returns the summary. Bucket and gap state
 * carries over from one add call to the next.
 */
package ru.lantanix.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aggregates one sensor's readings from the history table (ts, JSON array of 12 values) into
 * time buckets with lo/hi/average/count, marking buckets that contain a gap.
 */
final class History {
  static final String QUERY = "SELECT ts,vals FROM history WHERE ts BETWEEN ? AND ? ORDER BY ts";
  private final JSONArray points = new JSONArray();
  private final int index;
  final long now, left, width;
  private long bucket = -1, first, last = -1;
  private int low, high, count, gaps, invalid;
  // Set after an invalid reading; the next accepted reading then counts as a gap.
  private boolean missing;
  private long sum;
  // Whether the current bucket contains a gap.
  private boolean broken;

  History(long now, int hours, int index) {
    if ((hours != 1 && hours != 24 && hours != 168 && hours != 720) || index < 0 || index > 11)
      throw new IllegalArgumentException();
    this.now = now;
    this.index = index;
    // The 24-hour horizon gets buckets of (86400 + 399) / 400 = 216 s, and the 1-hour horizon's
    // quotient of 9 s is raised to 30 s.
    left = now - hours * 3600L;
    // At most about 400 buckets per horizon, each at least 30 s wide.
    width = Math.max(30, (hours * 3600 + 399) / 400);
  }

  void add(long ts, String json) throws JSONException {
    if (ts < left || ts > now)
      return;
    Object value = null;
    try {
      value = new JSONArray(json).opt(index);
    } catch (JSONException ignored) {
      // An unparsable row is counted as an invalid reading.
    }
    double v = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    // Rejects non-numbers, NaN, infinities, magnitudes over 1800 and fractional values such as
    // 21.5; an index past the array's end gives null from opt and also lands here.
    if (!Double.isFinite(v) || Math.abs(v) > 1800 || v != Math.rint(v)) {
      invalid++;
      missing = true;
      return;
    }
    int sample = (int) v;
    // A gap needs an earlier accepted reading, so invalid rows before the first valid one mark no
    // gap; after that, an invalid row in between or a step over 90 s, such as 100 s after last,
    // counts as a gap.
    boolean gap = last >= 0 && (missing || ts - last > 90);
    if (gap) gaps++;
    missing = false;
    // Buckets are aligned to multiples of width from ts zero, not to left, so the first bucket may
    // begin before the window.
    long b = ts / width;
    if (b != bucket) {
      flush();
      bucket = b;
      first = ts;
      low = high = sample;
      broken = gap;
    } else if (gap) broken = true;
    low = Math.min(low, sample);
    high = Math.max(high, sample);
    sum += sample;
    count++;
    last = ts;
  }

  private void flush() throws JSONException {
    if (count == 0)
      return;
    // stamp is the ts of the bucket's first reading, and v is the mean as a double, so samples 20,
    // 21 and 21 give about 20.67.
    JSONObject b = new JSONObject().put("stamp", first).put("lo", low).put("hi", high)
      .put("v", sum / (double) count).put("count", count);
    if (broken)
      b.put("gap", true);
    points.put(b);
    count = 0;
    sum = 0;
  }

  JSONObject result() throws JSONException {
    flush();
    // missing reports the count of invalid readings, and last stays -1 when no reading was
    // accepted.
    return new JSONObject().put("now", now).put("bucket", width).put("data", points)
      .put("gaps", gaps).put("missing", invalid).put("last", last);
  }

  // Whether the last reading is under 5 minutes old and the check age is within range.
  static boolean fresh(long now, long last, long checkedAt) {
    return last > 0 && last <= now && now - last < 300L && checkedAt >= 0 && checkedAt < 300_000L;
  }

  /**
   * Fires once every 5 minutes of monotonic time while the wall and monotonic clocks agree
   * within 5 s; a disagreement or a backwards step resets the baseline.
   */
  static final class Retention {
    private long wall;
    private long mono = -1;

    /**
     * The first call, a backward mono step or a skew over 5 s only rebases and returns false; wall
     * is scaled by 1000 to mono's units, so 300 wall units matched with 300000 mono passes. After
     * a true result the next interval counts from that call.
     */
    boolean due(long wall, long mono) {
      if (this.mono < 0 || mono < this.mono ||
        Math.abs((wall - this.wall) * 1000 - (mono - this.mono)) > 5_000) {
        this.wall = wall;
        this.mono = mono;
        return false;
      }
      if (mono - this.mono < 300_000L) return false;
      this.wall = wall;
      this.mono = mono;
      return true;
    }
  }
}
