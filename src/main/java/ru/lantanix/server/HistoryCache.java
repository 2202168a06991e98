/*
 * Serves response bytes per key, storing a new entry whose FutureTask wraps the loader whenever
 * the old one is stale, and evicting the least recently used key once the map holds more than
 * CAPACITY. The instance lock guards only the map; the load runs outside it.
 */
package ru.lantanix.server;

import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Caches history responses per key for up to 20 s; concurrent requests for the same key share
 * one computation. An entry is replaced when the clocks disagree, and dropped when it fails.
 */
final class HistoryCache {
  static final int CAPACITY = 12;
  /**
   * The true argument orders entries by access, so the first key in iteration order is the least
   * recently used one.
   */
  private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);

  synchronized void invalidate() {
    entries.clear();
  }

  byte[] get(String key, long at, long wall, Callable<byte[]> loader) throws Exception {
    Entry entry;
    synchronized (this) {
      entry = entries.get(key);
      if (entry == null || at < entry.at || at - entry.at >= 20_000L || wall < entry.wall || Math.abs((wall - entry.wall) * 1000 - (at - entry.at)) > 2_000L) {
        entry = new Entry(at, wall, loader);
        entries.put(key, entry);
        if (entries.size() > CAPACITY) entries.remove(entries.keySet().iterator().next());
      }
    }
    // FutureTask.run does nothing once the task has started, so only the first caller runs the
    // loader and the others wait in get.
    entry.task.run();
    try {
      return entry.task.get();
    } catch (ExecutionException e) {
      synchronized (this) {
        // The two-argument remove leaves in place any newer entry that another caller stored for
        // the key.
        entries.remove(key, entry);
      }
      throw e;
    }
  }

  private static final class Entry {
    final long at, wall;
    final FutureTask<byte[]> task;

    Entry(long at, long wall, Callable<byte[]> loader) {
      this.at = at;
      this.wall = wall;
      this.task = new FutureTask<>(loader);
    }
  }
}
