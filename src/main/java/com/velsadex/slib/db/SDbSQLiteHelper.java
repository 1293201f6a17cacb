/*
 * Wraps Android's SQLiteOpenHelper to open a writable database lazily, run statements and queries,
 * and report failures as text. onCreate and onUpgrade store the database they receive and pass the
 * owning SDbQuery to the event handler, so schema calls made from there use that connection. exec
 * and query clear mAllowClose while open() runs, so a create or upgrade callback started by
 * getWritableDatabase does not close the connection being opened. After a successful call, the
 * connection stays open until SDbQuery closes it.
 */
package com.velsadex.slib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class SDbSQLiteHelper extends SQLiteOpenHelper {
    private static final String TAG = "SDbSQLiteHelper";
    private static final boolean DEBUG = false;
    public static final String ERROR_DB_CAN_NOT_OPEN = "Can NOT open database.";

    private SDbQuery mDbQuery;
    /**
     * False only while exec or query is inside open(); the callbacks check it before closing.
     */
    private boolean mAllowClose = true;
    /**
     * mDbInEvent is kept after a callback returns; the schema methods return silently while it is
     * null.
     */
    private SQLiteDatabase mDb, mDbInEvent;
    private SOnDbEventHandler mOnDbEventHandler;
    private String mLastError;

    private static void log(String s) {
        if (DEBUG) Log.d(TAG, s);
    }

    SDbSQLiteHelper(Context context, SDbQuery dbQuery, String name, int version, SOnDbEventHandler onDbEventHandler) {
        super(context, name, null, version);
        mDbQuery = dbQuery;
        mOnDbEventHandler = onDbEventHandler;
        mAllowClose = true;
    }

    public String getError() {
        return mLastError;
    }

    /**
     * getWritableDatabase may first run onCreate or onUpgrade, which use mDbInEvent.
     */
    boolean open() {
        if (mDb == null) {
            mDb = getWritableDatabase();
        }
        return mDb != null;
    }

    @Override
    public void close() {
        super.close();
        log("closed");
        // Dropping mDb makes the next open() fetch the database again.
        if (mDb != null) mDb = null;
    }

    void createTable(String name, String schema) {
        if (mDbInEvent == null) return;
        if (name == null || name.isEmpty()) return;
        // The schema goes inside the parentheses as it is, e.g. ("t","id INTEGER") gives "CREATE
        // TABLE t ( id INTEGER );".
        String sql = "CREATE TABLE " + name + " ( " + schema + " );";
        mDbInEvent.execSQL(sql);
    }

    void initialData(String name, String column, String values) {
        if (mDbInEvent == null) return;
        if (name == null || name.isEmpty()) return;
        if (values == null || values.isEmpty()) return;
        String sql = "INSERT INTO " + name;
        if (column != null && !column.isEmpty()) {
            sql += " (" + column + ")";
        }
        // values must be whole tuples, e.g. "(1,'a'),(2,'b')"; the column list is optional.
        sql += " VALUES " + values + ";";
        mDbInEvent.execSQL(sql);
    }

    void dropTable(String name) {
        if (mDbInEvent == null) return;
        if (name == null || name.isEmpty()) return;
        String sql = "DROP TABLE " + name + ";";
        mDbInEvent.execSQL(sql);
    }

    void renameTable(String name, String newName) {
        if (mDbInEvent == null) return;
        if (name == null || name.isEmpty()) return;
        if (newName == null || newName.isEmpty()) return;
        String sql = "ALTER TABLE " + name + " RENAME TO " + newName + ";";
        mDbInEvent.execSQL(sql);
    }

    void renameTableColumn(String table, String name, String newName) {
        if (mDbInEvent == null) return;
        if (table == null || table.isEmpty()) return;
        if (name == null || name.isEmpty()) return;
        if (newName == null || newName.isEmpty()) return;
        String sql = "ALTER TABLE " + table + " RENAME COLUMN " + name + " TO " + newName + ";";
        mDbInEvent.execSQL(sql);
    }

    void addTableColumn(String table, String schema) {
        if (mDbInEvent == null) return;
        if (table == null || table.isEmpty()) return;
        if (schema == null || schema.isEmpty()) return;
        String sql = "ALTER TABLE " + table + " ADD COLUMN " + schema + ";";
        mDbInEvent.execSQL(sql);
    }

    /**
     * "" on success, or the SQLException message, which is also kept for getError().
     */
    String exec(String sql) {
        mAllowClose = false;
        if (open()) {
            mAllowClose = true;
            try {
                mDb.execSQL(sql);
                return "";
            } catch (SQLException e) {
                mLastError = e.getMessage();
                return mLastError;
            }
        } else {
            mLastError = ERROR_DB_CAN_NOT_OPEN;
            return mLastError;
        }
    }

    /**
     * Every value is read with getString, and a repeated column name keeps the last value. Gives
     * an empty list for no rows and null on failure.
     */
    List<HashMap<String, String>> query(String sql) {
        mAllowClose = false;
        if (open()) {
            Cursor c = null;
            try {
                List<HashMap<String, String>> dicts = new ArrayList<>();

                c = mDb.rawQuery(sql, null);
                if (c.moveToFirst()) {
                    do {
                        HashMap<String, String> dict = new HashMap<>();
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            dict.put(c.getColumnName(i), c.getString(i));
                        }
                        dicts.add(dict);
                    } while (c.moveToNext());
                }
                mAllowClose = true;
                c.close();
                return dicts;
            } catch (SQLException e) {
                if (c != null) c.close();
                mAllowClose = true;
                mLastError = e.getMessage();
                return null;
            }
        } else {
            mAllowClose = true;
            mLastError = ERROR_DB_CAN_NOT_OPEN;
            return null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mDbInEvent = db;
        if (mOnDbEventHandler != null) {
            mOnDbEventHandler.onCreate(mDbQuery);
        }
        // Skipped during open() from exec or query, which then keep using this connection.
        if (mAllowClose) {
            log("close by onCreate");
            close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mDbInEvent = db;
        if (mOnDbEventHandler != null) {
            mOnDbEventHandler.onUpgrade(mDbQuery, oldVersion, newVersion);
        }
        if (mAllowClose) {
            log("close by onUpgrade");
            close();
        }
    }
}
