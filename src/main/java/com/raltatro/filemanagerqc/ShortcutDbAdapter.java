/*
 * Stores shortcut paths in a single SQLite table through an SQLiteOpenHelper. open must come
 * before any query, insert or delete, because they use the database it obtains; close releases the
 * helper. Duplicate paths are not prevented.
 */
package com.raltatro.filemanagerqc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved shortcuts, one path a row.
 */
public class ShortcutDbAdapter {

    private static final String TABLE = "shortcuts";

    private final SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDb;

    public ShortcutDbAdapter(Context context) {
        this(context, "shortcuts.db");
    }

    /**
     * Package-private so another database file name can be supplied; schema version is 1.
     */
    ShortcutDbAdapter(Context context, String databaseName) {
        mHelper = new SQLiteOpenHelper(context, databaseName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public ShortcutDbAdapter open() {
        mDb = mHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mHelper.close();
    }

    public Cursor getAllShortcuts() {
        // Ordered by the autoincrement id, which gives insertion order.
        return mDb.query(TABLE, new String[] { "_id", "path" }, null, null, null, null, "_id");
    }

    public long insertShortcut(String path) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        // Returns the new row id, or -1 if the insert failed.
        return mDb.insert(TABLE, null, values);
    }

    public boolean deleteShortcut(long rowId) {
        // True only when a row with that id existed and was removed.
        return mDb.delete(TABLE, "_id = ?", new String[] { Long.toString(rowId) }) > 0;
    }
}
