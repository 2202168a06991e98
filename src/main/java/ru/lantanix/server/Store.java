/*
 * Keeps JSON snapshots in SQLite. save writes each snapshot's "t" array to history, keyed by the
 * second, and the whole object to a single latest row. It prunes history older than 30 days when
 * History.Retention says pruning is due. state returns the latest row with a freshness flag, and
 * history feeds the rows of a time window to a History builder. savedAt and elapsedAt are shared
 * by save and state under the object lock and tie a wall-clock second to a monotonic time.
 */
package ru.lantanix.server;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import org.json.JSONObject;

final class Store extends SQLiteOpenHelper {
    private long savedAt = -1, elapsedAt = -1;
    private final History.Retention retention = new History.Retention();

    Store(Context context) {
        super(context, "garage.db", null, 1);
        // Write-ahead logging lets reads in state and history proceed while save writes.
        setWriteAheadLoggingEnabled(true);
    }

    @Override public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE history(ts INTEGER PRIMARY KEY, vals TEXT NOT NULL)");
        database.execSQL("CREATE TABLE latest(id INTEGER PRIMARY KEY,ts INTEGER,data TEXT)");
    }
    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

    static long now() { return System.currentTimeMillis() / 1000; }

    synchronized void save(JSONObject data) throws Exception {
        SQLiteDatabase database = getWritableDatabase();
        long now = now(), elapsed = SystemClock.elapsedRealtime();
        database.beginTransaction();
        try {
            // ts is the primary key, so two saves in the same second replace each other;
            // getJSONArray throws if "t" is absent, which rolls back and leaves savedAt unchanged.
            database.execSQL("INSERT OR REPLACE INTO history VALUES(?,?)",
                new Object[]{now, data.getJSONArray("t").toString()});
            // latest only ever holds the row with id 1, overwritten on each save.
            database.execSQL("INSERT OR REPLACE INTO latest VALUES(1,?,?)",
                new Object[]{now, data.toString()});
            // 30 * 86400 is thirty days in seconds; Retention.due decides how often the delete
            // runs.
            if (retention.due(now, elapsed)) database.execSQL(
                "DELETE FROM history WHERE ts<?", new Object[]{now - 30 * 86400});
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
        // Set only after the commit, so state compares against a row that was actually written.
        savedAt = now;
        elapsedAt = elapsed;
    }

    synchronized JSONObject state() throws Exception {
        JSONObject result = new JSONObject().put("now", now()).put("seen", 0).put("data", JSONObject.NULL);
        try (Cursor cursor = getReadableDatabase()
                .rawQuery("SELECT ts,data FROM latest WHERE id=1", null)) {
            if (cursor.moveToFirst()) result.put("seen", cursor.getLong(0))
                .put("data", new JSONObject(cursor.getString(1)));
        }
        long seen = result.getLong("seen");
        // If the latest row is the one this instance saved, heardAgo is the monotonic milliseconds
        // since then, unaffected by clock changes; a row from before a restart gives -1, since
        // savedAt starts at -1.
        long heardAgo = seen == savedAt ? SystemClock.elapsedRealtime() - elapsedAt : -1;
        result.put("fresh", History.fresh(result.getLong("now"), seen, heardAgo));
        return result;
    }

    JSONObject history(int hours, int index) throws Exception {
        History builder = new History(now(), hours, index);
        try (Cursor cursor = getReadableDatabase().rawQuery(
            History.QUERY,
            new String[]{Long.toString(builder.left), Long.toString(builder.now)})) {
            while (cursor.moveToNext()) {
                // Checking per row lets an interrupted request stop scanning a long window.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                builder.add(cursor.getLong(0), cursor.getString(1));
            }
        }
        return builder.result();
    }
}
