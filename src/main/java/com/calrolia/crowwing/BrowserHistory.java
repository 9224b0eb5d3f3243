/*
 * Stores visited pages in a SQLite table with one row per URL and returns the most recent ones.
 * get creates a single process-wide instance from the application context. All database work runs
 * in submission order on its one worker thread, and read and clear deliver results through a
 * main-thread handler. record replaces the row for a URL with a fresh timestamp and prunes the
 * table in the same transaction.
 */
package com.calrolia.crowwing;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class BrowserHistory extends SQLiteOpenHelper {
    private static final int MAX_ENTRIES = 500;
    /**
     * Shared by pruning and reading so both agree on which rows are newest, and it matches the
     * index built in onCreate.
     */
    private static final String ORDER = "visited_at DESC, _id DESC";

    private static BrowserHistory instance;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private BrowserHistory(Context context) {
        super(context, "browser-history.db", null, 1);
    }

    /**
     * synchronized so concurrent first calls still create only one instance; keeping the
     * application context avoids holding an activity.
     */
    static synchronized BrowserHistory get(Context context) {
        if (instance == null) {
            instance = new BrowserHistory(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The UNIQUE url column is what makes the CONFLICT_REPLACE insert in record replace an
        // earlier visit instead of adding a row.
        database.execSQL("""
                CREATE TABLE visits (
                    _id INTEGER PRIMARY KEY,
                    url TEXT NOT NULL UNIQUE,
                    title TEXT NOT NULL,
                    visited_at INTEGER NOT NULL
                )""");
        database.execSQL("CREATE INDEX visits_by_time ON visits (visited_at DESC, _id DESC)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

    void record(PageEntry entry) {
        worker.execute(() -> {
            try {
                var database = getWritableDatabase();
                database.beginTransaction();
                try {
                    var values = new ContentValues();
                    values.put("url", entry.url);
                    values.put("title", entry.title);
                    values.put("visited_at", System.currentTimeMillis());
                    // REPLACE deletes the old row and inserts a new one with a new _id and
                    // timestamp, so a revisit moves to the top.
                    database.insertWithOnConflict(
                            "visits", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    // Pruning in the same transaction keeps at most MAX_ENTRIES rows; _id orders
                    // visits with equal timestamps.
                    database.execSQL("DELETE FROM visits WHERE _id NOT IN (SELECT _id FROM visits ORDER BY "
                            + ORDER + " LIMIT " + MAX_ENTRIES + ")");
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } catch (SQLiteException ignored) {
                // Failures are silently ignored.
            }
        });
    }

    void updateTitle(PageEntry entry) {
        // Empty titles are skipped so a title-less load does not blank a known title.
        if (entry.title.isEmpty()) {
            return;
        }
        worker.execute(() -> {
            try {
                var values = new ContentValues();
                values.put("title", entry.title);
                // The title <> ? condition skips a row that already has this title, and a URL with
                // no row changes nothing.
                getWritableDatabase().update(
                        "visits",
                        values,
                        "url = ? AND title <> ?",
                        new String[] {entry.url, entry.title});
            } catch (SQLiteException ignored) {
                // Failures are silently ignored.
            }
        });
    }

    /**
     * Rows that PageEntry.from rejects are dropped, so fewer than MAX_ENTRIES may arrive; a
     * database error delivers null, so consumers must handle null as well as an empty list.
     */
    void read(Consumer<List<PageEntry>> consumer) {
        worker.execute(() -> {
            var entries = new ArrayList<PageEntry>();
            try (var cursor = getReadableDatabase().query(
                    "visits", new String[] {"url", "title"}, null, null, null, null,
                    ORDER, String.valueOf(MAX_ENTRIES))) {
                while (cursor.moveToNext()) {
                    var entry = PageEntry.from(cursor.getString(0), cursor.getString(1));
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
                // Posting to the main looper runs the consumer on the UI thread.
                main.post(() -> consumer.accept(entries));
            } catch (SQLiteException ignored) {
                main.post(() -> consumer.accept(null));
            }
        });
    }

    /**
     * Deletes every row and reports true, or false on a database error, on the main thread.
     */
    void clear(Consumer<Boolean> consumer) {
        worker.execute(() -> {
            try {
                getWritableDatabase().delete("visits", null, null);
                main.post(() -> consumer.accept(true));
            } catch (SQLiteException ignored) {
                main.post(() -> consumer.accept(false));
            }
        });
    }
}
