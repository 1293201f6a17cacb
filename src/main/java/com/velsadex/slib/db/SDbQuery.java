/*
 * Builds SQL text for one table from chained calls and runs it through a SQLite helper. Callers
 * get a Query from table(name), chain where, orderBy, limit, offset, distinct or leftJoin, then
 * end with one terminal call such as insert, update, delete, get, first, value, count, sum, max or
 * min. Each terminal call that reaches the database ends in finish(), which closes the helper and
 * clears conditions, limit and offset, while join and sort stay on the Query. Rows come back as
 * maps from column name to string, and write calls return an empty string on success or the error
 * text. Schema calls are forwarded to the helper as they are.
 */
package com.velsadex.slib.db;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDbQuery {
    private static final String TAG = "SDbQuery";
    private static final boolean DEBUG = false;
    public static final String ERROR_DB_NOT_READY = "Database is not ready yet.";

    /**
     * Only "sqlite" is listed; engine() matches against it, and every forwarding method checks
     * that mDbType equals the first entry.
     */
    private final String[] SUPPORTED_DB = {"sqlite"};
    /**
     * Stays "sqlite" even when engine() rejects a type, so forwarding then depends only on whether
     * a helper exists.
     */
    private String mDbType = SUPPORTED_DB[0];

    private SOnDbEventHandler mOnDbEventHandler;
    private Context mContext = null;
    private String mDbName = null;
    private int mVersion = 1;
    /**
     * Created only by engine() on a matching type; while it is null, raw() returns
     * ERROR_DB_NOT_READY and query() returns null.
     */
    private SDbSQLiteHelper mSDbSQLiteHelper;

    /** A value as an SQL literal: null gives NULL, text is quoted with its quotes doubled. */
    private static String literal(String val) {
        // For example O'Neil becomes 'O''Neil'.
        return val == null ? "NULL" : "'" + val.replace("'", "''") + "'";
    }

    private static void log(String s) {
        if (DEBUG) Log.d(TAG, s);
    }

    /**
     * One condition; a null column makes op raw text that is written as it is and starts a new
     * group, so no AND is put before the next condition.
     */
    public static class WhereClause {
        String column;
        String op;
        String val;

        public WhereClause(String column, String op, String val) {
            this.column = column;
            this.op = op;
            this.val = val;
        }

        public WhereClause(String column, String val) {
            this.column = column;
            this.op = "=";
            this.val = val;
        }
    }

    /**
     * Direction is compared with "desc" ignoring case; any other text gives ASC.
     */
    public static class OrderClause {
        String column;
        String direction;

        public OrderClause(String column, String direction) {
            this.column = column;
            this.direction = direction;
        }

        public OrderClause(String column) {
            this.column = column;
            this.direction = "ASC";
        }
    }

    public static class Query {
        private SDbQuery mDb;
        private String mTable;
        /**
         * Holds a single join; a later leftJoin call replaces it, and finish() does not clear it.
         */
        private String mLeftJoin = "";
        private List<WhereClause> mWhereList;
        private int mOffset = 0;
        /**
         * Zero or less writes no LIMIT; first() sets it to 1 and finish() puts it back to 0.
         */
        private int mLimit = 0;
        private String mSort = "";
        private boolean mDistinct = false;

        Query(SDbQuery db, String table) {
            mDb = db;
            mTable = table;
        }

        /**
         * The pieces are joined with spaces and placed between "FROM table" and the WHERE part.
         */
        public Query leftJoin(String table, String column1, String op, String column2) {
            mLeftJoin = " LEFT JOIN " + table + " ON " + column1 + " " + op + " " + column2;
            return this;
        }

        /**
         * Empty op and value make getConditionClause write the column text alone, so a whole
         * expression can be given as one condition.
         */
        public Query where(String column) {
            if (mWhereList == null) {
                mWhereList = new ArrayList<>();
            }
            List<WhereClause> list = new ArrayList<>();
            list.add(new WhereClause(column, "", ""));
            return where(list);
        }

        /**
         * Each call adds a condition that is joined to the earlier ones with AND.
         */
        public Query where(String column, String op, String val) {
            if (mWhereList == null) {
                mWhereList = new ArrayList<>();
            }
            List<WhereClause> list = new ArrayList<>();
            list.add(new WhereClause(column, op, val));
            return where(list);
        }

        /**
         * Example: [a,"=","1"], [null," OR ",""], [b,"=","2"] gives " WHERE a = '1' OR b = '2'",
         * because the raw clause resets newGroup and no AND is added.
         */
        public Query where(List<WhereClause> list) {
            if (mWhereList == null) {
                mWhereList = new ArrayList<>();
            }
            mWhereList.addAll(list);
            return this;
        }

        public Query offset(int offset) {
            mOffset = offset;
            return this;
        }

        public Query limit(int limit) {
            mLimit = limit;
            return this;
        }

        /**
         * Replaces any earlier sort; an empty column clears it. The column is wrapped in
         * backticks, e.g. ("name","DESC") gives " ORDER BY `name` DESC".
         */
        public Query orderBy(String column, String direction) {
            mSort = "";
            if (!column.isEmpty()) {
                mSort = " ORDER BY `" + column + "` ";
                if (direction.equalsIgnoreCase("desc")) {
                    mSort += "DESC";
                } else {
                    mSort += "ASC";
                }
            }
            return this;
        }

        /**
         * A null list keeps the current sort; otherwise it is rebuilt, skipping empty columns,
         * e.g. [name desc, id] gives " ORDER BY `name` DESC,`id` ASC". If every column is empty,
         * the sort ends up cleared.
         */
        public Query orderBy(List<OrderClause> orderClauses) {
            if (orderClauses == null) return this;
            mSort = "";
            for (OrderClause orderClause : orderClauses) {
                if (orderClause.column.isEmpty()) continue;
                if (mSort.isEmpty()) {
                    mSort = " ORDER BY ";
                } else {
                    mSort += ",";
                }
                mSort += "`" + orderClause.column + "` ";
                if (orderClause.direction.equalsIgnoreCase("desc")) {
                    mSort += "DESC";
                } else {
                    mSort += "ASC";
                }
            }
            return this;
        }

        /**
         * Stays on until count, sum, max or min resets it; get and first leave it set.
         */
        public Query distinct() {
            mDistinct = true;
            return this;
        }

        /**
         * Appends WHERE, ORDER BY, LIMIT and OFFSET in that order, e.g. where("age",">","3") with
         * limit 10 gives " WHERE age > '3' LIMIT 10".
         */
        private String getConditionClause() {
            StringBuilder condition = new StringBuilder();
            if (mWhereList != null && !mWhereList.isEmpty()) {
                condition.append(" WHERE ");
                // True at the start and after a raw clause, so the next condition gets no leading
                // AND.
                boolean newGroup = true;
                for (int i = 0; i < mWhereList.size(); i++) {
                    WhereClause clause = mWhereList.get(i);
                    if (clause.column == null) {
                        condition.append(clause.op);
                        newGroup = true;
                    } else {
                        if (!newGroup) {
                            condition.append(" AND ");
                        }
                        String sql = clause.column;
                        // An empty op comes from where(column), whose text is written with no
                        // operator or value.
                        if (!clause.op.isEmpty()) {
                            // A null value is SQL NULL, which "=" and "!=" only match as IS and IS NOT.
                            String op = clause.val != null ? clause.op : clause.op.equals("=") ? "IS"
                                    : clause.op.equals("!=") || clause.op.equals("<>") ? "IS NOT" : clause.op;
                            // Example: ("x","<>",null) gives "x IS NOT NULL", while ("x",">",null)
                            // keeps the operator and gives "x > NULL".
                            sql += " " + op + " " + literal(clause.val);
                        }
                        condition.append(sql);
                        newGroup = false;
                    }
                }
            }
            if (!mSort.isEmpty()) {
                condition.append(mSort);
            }
            if (mLimit > 0) {
                condition.append(" LIMIT ");
                condition.append(mLimit);
            }
            if (mOffset > 0) {
                condition.append(" OFFSET ");
                condition.append(mOffset);
            }
            return condition.toString();
        }

        /**
         * Runs after each terminal call, so every statement reopens the database through the
         * helper, and the same Query can then start new conditions.
         */
        private void finish() {
            mDb.close();
            mWhereList = null;
            mLimit = 0;
            mOffset = 0;
        }

        /**
         * Returns the new row id as text, the error text of a failed insert, or ERROR_DB_NOT_READY
         * on an empty map or missing table. Columns and values come from the same entry walk, so
         * they stay paired whatever order the HashMap gives.
         */
        public String insert(HashMap<String, String> dict) {
            if (mDb == null || mTable == null || mTable.isEmpty()
                    || dict == null || dict.isEmpty()) {
                return ERROR_DB_NOT_READY;
            }
            String sql = "INSERT INTO " + mTable;
            StringBuilder column = new StringBuilder();
            StringBuilder value = new StringBuilder();
            for (Map.Entry<String, String> entry : dict.entrySet()) {
                if (column.length() > 0) column.append(",");
                column.append(entry.getKey());
                if (value.length() > 0) value.append(",");
                value.append(literal(entry.getValue()));
            }
            sql += " (" + column.toString() + ") VALUES (" + value.toString() + ");";
            // run sql and get <last_insert_rowid>; a failed insert returns its error text
            String err = mDb.raw(sql);
            // raw() gives "" only on success; ERROR_DB_NOT_READY from a missing helper is
            // non-empty and is returned too.
            if (!err.isEmpty()) {
                finish();
                return err;
            }
            // Runs before finish(), because the helper keeps its connection open between raw() and
            // query(), and last_insert_rowid() applies to that connection.
            sql = "SELECT last_insert_rowid();";
            List<HashMap<String, String>> list = mDb.query(sql);
            String id = null;
            if (list != null && list.size() > 0) {
                // The result column is named by the expression text, so that exact string is the
                // key.
                id = list.get(0).get("last_insert_rowid()");
            }
            finish();
            return id;
        }

        /**
         * Builds one multi-row INSERT whose columns are the first map's keys. A key missing from a
         * later map gives NULL for that row, and extra keys are ignored. Returns "" or the error
         * text, with no row id.
         */
        public String insert(List<HashMap<String, String>> dicts) {
            if (mDb == null || mTable == null || mTable.isEmpty()
                    || dicts == null || dicts.isEmpty()) {
                return ERROR_DB_NOT_READY;
            }
            String sql = "INSERT INTO " + mTable;
            StringBuilder column = new StringBuilder();
            StringBuilder value = new StringBuilder();
            HashMap<String, String> dict = dicts.get(0);
            for (Map.Entry<String, String> entry : dict.entrySet()) {
                if (column.length() > 0) column.append(",");
                column.append(entry.getKey());
                if (value.length() > 0) value.append(",");
                value.append(literal(entry.getValue()));
            }
            sql += " (" + column.toString() + ") VALUES (" + value.toString() + ")";
            for (int i = 1; i < dicts.size(); i++) {
                dict = dicts.get(i);
                StringBuilder item = new StringBuilder();
                // values follow the first map's columns
                for (String key : dicts.get(0).keySet()) {
                    if (item.length() > 0) item.append(",");
                    item.append(literal(dict.get(key)));
                }
                sql += ",(" + item.toString() + ")";
            }
            sql += ";";
            String rst = mDb.raw(sql);
            finish();
            return rst;
        }

        /**
         * Without conditions every row is updated; any sort or limit on the Query is also
         * appended.
         */
        public String update(HashMap<String, String> dict) {
            if (mDb == null || mTable == null || mTable.isEmpty()
                    || dict == null || dict.isEmpty()) {
                return ERROR_DB_NOT_READY;
            }
            String sql = "UPDATE " + mTable + " SET ";
            StringBuilder set = new StringBuilder();
            for (Map.Entry<String, String> entry : dict.entrySet()) {
                if (set.length() > 0) set.append(",");
                set.append(entry.getKey());
                set.append("=");
                set.append(literal(entry.getValue()));
            }
            sql += set.toString() + getConditionClause() + ";";
            String rst = mDb.raw(sql);
            finish();
            return rst;
        }

        /**
         * Without conditions every row of the table is deleted. Returns "" or the error text.
         */
        public String delete() {
            if (mDb == null || mTable == null || mTable.isEmpty()) {
                return ERROR_DB_NOT_READY;
            }
            String sql = "DELETE FROM " + mTable;
            sql += getConditionClause() + ";";
            String rst = mDb.raw(sql);
            finish();
            return rst;
        }

        /**
         * Null when no row matches, the query fails or the key does not match the result's column
         * name.
         */
        public String value(String column) {
            List<String> columns = new ArrayList<>();
            columns.add(column);
            HashMap<String, String> dict = first(columns);
            if (dict != null) {
                return dict.get(column);
            }
            return null;
        }

        /**
         * A null list selects "*".
         */
        public List<HashMap<String, String>> get(List<String> columns) {
            return query(columns);
        }

        public List<HashMap<String, String>> get() {
            return get(null);
        }

        /**
         * Forces LIMIT 1 and returns null when there is no row or the query fails.
         */
        public HashMap<String, String> first(List<String> columns) {
            limit(1);
            List<HashMap<String, String>> dicts = query(columns);
            if (dicts != null && dicts.size() >= 1) {
                return dicts.get(0);
            }
            return null;
        }

        public HashMap<String, String> first() {
            return first(null);
        }

        /**
         * Reads the result by the same "COUNT(col)" or "COUNT(DISTINCT col)" text it selected,
         * since that is the result column's name. Gives 0 on no row, a failed query or unparseable
         * text.
         */
        public int count(String column) {
            List<String> columns = new ArrayList<>();
            String columnStr = mDistinct ? "COUNT(" + "DISTINCT " : "COUNT(";
            mDistinct = false;
            columnStr += column + ")";
            columns.add(columnStr);
            List<HashMap<String, String>> dicts = query(columns);
            if (dicts != null && dicts.size() >= 1) {
                HashMap<String, String> dict = dicts.get(0);
                if (dict == null) return 0;
                try {
                    return Integer.valueOf(dict.get(columnStr));
                } catch (Exception e) {
                    return 0;
                }
            }
            return 0;
        }

        /**
         * Parsed as a double and then truncated, e.g. "7.9" gives 7. A NULL sum from no matching
         * rows makes parseDouble throw, which gives 0.
         */
        public int sum(String column) {
            List<String> columns = new ArrayList<>();
            String columnStr = mDistinct ? "SUM(" + "DISTINCT " : "SUM(";
            mDistinct = false;
            columnStr += column + ")";
            columns.add(columnStr);
            List<HashMap<String, String>> dicts = query(columns);
            if (dicts != null && dicts.size() >= 1) {
                HashMap<String, String> dict = dicts.get(0);
                if (dict == null) return 0;
                try {
                    return (int) Double.parseDouble(dict.get(columnStr));
                } catch (Exception e) {
                    return 0;
                }
            }
            return 0;
        }

        /**
         * Same as sum: the value is truncated toward zero, and NULL or bad text gives 0.
         */
        public int max(String column) {
            List<String> columns = new ArrayList<>();
            String columnStr = mDistinct ? "MAX(" + "DISTINCT " : "MAX(";
            mDistinct = false;
            columnStr += column + ")";
            columns.add(columnStr);
            List<HashMap<String, String>> dicts = query(columns);
            if (dicts != null && dicts.size() >= 1) {
                HashMap<String, String> dict = dicts.get(0);
                if (dict == null) return 0;
                try {
                    return (int) Double.parseDouble(dict.get(columnStr));
                } catch (Exception e) {
                    return 0;
                }
            }
            return 0;
        }

        /**
         * The cast truncates toward zero, so "-2.5" gives -2. NULL from no rows gives 0.
         */
        public int min(String column) {
            List<String> columns = new ArrayList<>();
            String columnStr = mDistinct ? "MIN(" + "DISTINCT " : "MIN(";
            mDistinct = false;
            columnStr += column + ")";
            columns.add(columnStr);
            List<HashMap<String, String>> dicts = query(columns);
            if (dicts != null && dicts.size() >= 1) {
                HashMap<String, String> dict = dicts.get(0);
                if (dict == null) return 0;
                try {
                    return (int) Double.parseDouble(dict.get(columnStr));
                } catch (Exception e) {
                    return 0;
                }
            }
            return 0;
        }

        /**
         * Assembles SELECT [DISTINCT] columns FROM table, then the join, then the condition tail.
         * Returns the helper's rows or null, and finish() runs either way once the table check
         * passes.
         */
        private List<HashMap<String, String>> query(List<String> columns) {
            if (mDb == null || mTable == null || mTable.isEmpty()) {
                return null;
            }

            String columnStr;
            if (columns != null) {
                StringBuilder set = new StringBuilder();
                for (String item : columns) {
                    if (set.length() > 0) set.append(",");
                    set.append(item);
                }
                columnStr = set.toString();
            } else {
                columnStr = "*";
            }

            String sql = mDistinct ? "SELECT " + "DISTINCT " : "SELECT ";
            sql += columnStr + " FROM " + mTable;
            if (!mLeftJoin.isEmpty()) {
                sql += mLeftJoin;
            }
            sql += getConditionClause() + ";";
            log(sql);
            List<HashMap<String, String>> dicts = mDb.query(sql);
            finish();
            return dicts;
        }
    }

    /**
     * engine() builds the helper here; no database is opened until the first raw() or query().
     */
    public SDbQuery(Context context, String name, int version, SOnDbEventHandler onDbEventHandler, String dbType) {
        mContext = context;
        mDbName = name;
        mVersion = version;
        mOnDbEventHandler = onDbEventHandler;
        engine(dbType);
    }

    public SDbQuery(Context context, String name, int version, SOnDbEventHandler onDbEventHandler) {
        this(context, name, version, onDbEventHandler, "sqlite");
    }

    /**
     * Matches ignoring case and builds a new helper on each match. An unknown type only logs a
     * warning and leaves the earlier type and helper in place.
     */
    public void engine(String dbType) {
        boolean done = false;
        for (String db : SUPPORTED_DB) {
            if (dbType.toLowerCase().equals(db)) {
                done = true;
                mDbType = db;
                mSDbSQLiteHelper = new SDbSQLiteHelper(mContext, this, mDbName, mVersion, mOnDbEventHandler);
                break;
            }
        }
        if (!done) {
            Log.w(TAG, "DO NOT SUPPORT DB " + dbType);
        }
    }

    /**
     * The helper runs this and the schema calls below only while it holds the database from
     * onCreate or onUpgrade; at other times they return without effect.
     */
    public void createTable(String name, String schema) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.createTable(name, schema);
            }
        }
    }

    public void initialData(String name, String column, String value) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.initialData(name, column, value);
            }
        }
    }

    public void dropTable(String name) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.dropTable(name);
            }
        }
    }

    public void renameTable(String name, String newName) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.renameTable(name, newName);
            }
        }
    }

    public void renameTableColumn(String table, String name, String newName) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.renameTableColumn(table, name, newName);
            }
        }
    }

    public void addTableColumn(String table, String schema) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.addTableColumn(table, schema);
            }
        }
    }

    /**
     * A new Query on each call, so builder state is never shared between tables.
     */
    public Query table(String name) {
        return new Query(this, name);
    }

    /**
     * "" on success, otherwise the SQLite message or ERROR_DB_NOT_READY.
     */
    public String raw(String sql) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                return mSDbSQLiteHelper.exec(sql);
            } else {
                return ERROR_DB_NOT_READY;
            }
        } else {
            return ERROR_DB_NOT_READY;
        }
    }

    /**
     * Null when no helper exists or the query fails; an empty list means no rows.
     */
    private List<HashMap<String, String>> query(String sql) {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                return mSDbSQLiteHelper.query(sql);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Called only by Query.finish().
     */
    private void close() {
        if (mDbType.equals(SUPPORTED_DB[0])) {
            if (mSDbSQLiteHelper != null) {
                mSDbSQLiteHelper.close();
            }
        }
    }
}
