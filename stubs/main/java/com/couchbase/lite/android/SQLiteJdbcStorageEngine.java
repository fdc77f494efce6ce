/*
 * Stand-in for the native SQLite storage engine of Couchbase Lite's Android package: the same
 * SQLiteStorageEngine calls over one sqlite-jdbc connection. Transactions nest as on Android (an
 * inner end without success rolls the whole transaction back) and hold the connection for their
 * thread; the JSON, JSON_RAW, JSON_ASCII and REVID collations that the schema names are Java ones.
 */
package com.couchbase.lite.android;

import com.couchbase.lite.Manager;
import com.couchbase.lite.internal.database.ContentValues;
import com.couchbase.lite.storage.Cursor;
import com.couchbase.lite.storage.SQLException;
import com.couchbase.lite.storage.SQLiteJsonCollator;
import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.support.security.SymmetricKey;

import org.sqlite.Collation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs every statement under one ReentrantLock, which beginTransaction keeps until the outermost
 * endTransaction, so other threads wait out a whole transaction. Query rows are copied out before
 * the lock is released. Statement failures from JDBC are rethrown as Couchbase SQLException
 * holding the low byte of the JDBC error code.
 */
public class SQLiteJdbcStorageEngine implements SQLiteStorageEngine {

    private static final String[] CONFLICT_WORDS = {"", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"};

    private final ReentrantLock lock = new ReentrantLock();
    private Connection connection;
    private int transactionDepth = 0;
    private boolean innerSuccess = false;
    private boolean transactionFailed = false;

    public boolean open(String path, SymmetricKey encryptionKey) throws SQLException {
        try {
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + path);
            Collation.create(connection, "JSON", new JsonCollation(JsonCollation.UNICODE));
            Collation.create(connection, "JSON_ASCII", new JsonCollation(JsonCollation.ASCII));
            Collation.create(connection, "JSON_RAW", new JsonCollation(JsonCollation.RAW));
            Collation.create(connection, "REVID", new Collation() {
                protected int xCompare(String a, String b) {
                    return compareRevIds(a, b);
                }
            });
            return true;
        } catch (ClassNotFoundException | java.sql.SQLException e) {
            throw new SQLException(e);
        }
    }

    public int getVersion() {
        Cursor cursor = rawQuery("PRAGMA user_version", null);
        try {
            return cursor.moveToNext() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    public boolean isOpen() {
        return connection != null;
    }

    public void beginTransaction() {
        lock.lock();
        if (transactionDepth == 0) {
            try {
                // Android's beginTransaction opens an EXCLUSIVE transaction; this stub uses
                // IMMEDIATE, which blocks other writers but still lets readers on other
                // connections in.
                execSQL("BEGIN IMMEDIATE");
            } catch (SQLException e) {
                lock.unlock();
                throw e;
            }
            transactionFailed = false;
        }
        transactionDepth++;
        innerSuccess = false;
    }

    public void setTransactionSuccessful() {
        // Android throws IllegalStateException when no transaction is open or the current one is
        // already marked successful; this stub only sets the flag.
        innerSuccess = true;
    }

    /**
     * Where Android throws IllegalStateException for an endTransaction with no open transaction,
     * this stub lowers the depth below zero and then fails in lock.unlock() with
     * IllegalMonitorStateException.
     */
    public void endTransaction() {
        if (!innerSuccess)
            transactionFailed = true;
        innerSuccess = false;
        transactionDepth--;
        try {
            if (transactionDepth == 0)
                execSQL(transactionFailed ? "ROLLBACK" : "COMMIT");
        } finally {
            lock.unlock();
        }
    }

    public void execSQL(String sql) throws SQLException {
        execSQL(sql, new Object[0]);
    }

    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        lock.lock();
        try {
            if (bindArgs == null || bindArgs.length == 0) {
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate(sql);
                }
            } else {
                try (PreparedStatement statement = prepare(sql, bindArgs)) {
                    statement.execute();
                }
            }
        } catch (java.sql.SQLException e) {
            throw error(e);
        } finally {
            lock.unlock();
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, selectionArgs);
             ResultSet resultSet = statement.executeQuery()) {
            int columns = resultSet.getMetaData().getColumnCount();
            List<Object[]> rows = new ArrayList<Object[]>();
            while (resultSet.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++)
                    row[i] = resultSet.getObject(i + 1);
                rows.add(row);
            }
            return new RowsCursor(rows);
        } catch (java.sql.SQLException e) {
            throw error(e);
        } finally {
            lock.unlock();
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertOrThrow(table, nullColumnHack, values);
        } catch (SQLException e) {
            return -1;
        }
    }

    /**
     * nullColumnHack is ignored. Android inserts NULL into that column when values is empty, but
     * here empty values build an INSERT with empty column and value lists, which SQLite rejects.
     */
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        return insertRow(table, values, CONFLICT_NONE);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        try {
            return insertRow(table, values, conflictAlgorithm);
        } catch (SQLException e) {
            return -1;
        }
    }

    private long insertRow(String table, ContentValues values, int conflictAlgorithm) {
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            columns.append(columns.length() == 0 ? "" : ",").append(entry.getKey());
            marks.append(marks.length() == 0 ? "?" : ",?");
            args.add(entry.getValue());
        }
        String sql = "INSERT" + CONFLICT_WORDS[conflictAlgorithm] + " INTO " + table
                + " (" + columns + ") VALUES (" + marks + ")";
        lock.lock();
        try (PreparedStatement statement = prepare(sql, args.toArray())) {
            if (statement.executeUpdate() == 0)
                return -1;
            try (Statement query = connection.createStatement();
                 ResultSet rowId = query.executeQuery("SELECT last_insert_rowid()")) {
                return rowId.getLong(1);
            }
        } catch (java.sql.SQLException e) {
            throw error(e);
        } finally {
            lock.unlock();
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Android throws IllegalArgumentException for empty values; here they give an UPDATE with
        // nothing after SET, which fails as an SQL error.
        StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
        List<Object> args = new ArrayList<Object>();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            sql.append(args.isEmpty() ? "" : ",").append(entry.getKey()).append("=?");
            args.add(entry.getValue());
        }
        if (whereClause != null && !whereClause.isEmpty())
            sql.append(" WHERE ").append(whereClause);
        if (whereArgs != null)
            for (String arg : whereArgs)
                args.add(arg);
        return executeUpdate(sql.toString(), args.toArray());
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        String sql = "DELETE FROM " + table;
        if (whereClause != null && !whereClause.isEmpty())
            sql += " WHERE " + whereClause;
        return executeUpdate(sql, whereArgs);
    }

    public void close() {
        // Like Android's connection pool, closing does not wait for a transaction that another
        // thread left open; it waits up to a second for the lock, time for a running statement.
        boolean locked = false;
        try {
            locked = lock.tryLock(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            if (connection != null)
                connection.close();
        } catch (java.sql.SQLException e) {
            throw error(e);
        } finally {
            connection = null;
            if (locked)
                lock.unlock();
        }
    }

    public boolean supportEncryption() {
        return false;
    }

    public byte[] derivePBKDF2SHA256Key(String password, byte[] salt, int rounds) {
        return null;
    }

    private int executeUpdate(String sql, Object[] args) {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, args)) {
            return statement.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw error(e);
        } finally {
            lock.unlock();
        }
    }

    private PreparedStatement prepare(String sql, Object[] args) throws java.sql.SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        if (args != null)
            for (int i = 0; i < args.length; i++)
                statement.setObject(i + 1, args[i]);
        return statement;
    }

    private static SQLException error(java.sql.SQLException e) {
        return new SQLException(e.getErrorCode() & 0xff, e);
    }

    /** Revision ids compare by their generation as a number, then by the rest as text. */
    static int compareRevIds(String a, String b) {
        int dashA = a.indexOf('-');
        int dashB = b.indexOf('-');
        if (dashA > 0 && dashB > 0) {
            try {
                int byGeneration = Long.compare(Long.parseLong(a.substring(0, dashA)),
                        Long.parseLong(b.substring(0, dashB)));
                if (byGeneration != 0)
                    return byGeneration;
                return a.substring(dashA + 1).compareTo(b.substring(dashB + 1));
            } catch (NumberFormatException e) {
                // not numbered revisions: compared as text below
            }
        }
        return a.compareTo(b);
    }

    /**
     * CouchDB's order of JSON values: null, false, true, numbers, strings, arrays, objects.
     * Strings compare by Unicode collation, or by code unit for ASCII; RAW compares the JSON text.
     */
    static class JsonCollation extends Collation {
        static final int UNICODE = 0, ASCII = 1, RAW = 2;
        private final int mode;

        JsonCollation(int mode) {
            this.mode = mode;
        }

        protected int xCompare(String a, String b) {
            if (mode == RAW)
                return a.compareTo(b);
            try {
                return compareValues(Manager.getObjectMapper().readValue(a, Object.class),
                        Manager.getObjectMapper().readValue(b, Object.class));
            } catch (IOException e) {
                return a.compareTo(b);
            }
        }

        private static int rank(Object value) {
            if (value == null) return 0;
            if (Boolean.FALSE.equals(value)) return 1;
            if (Boolean.TRUE.equals(value)) return 2;
            if (value instanceof Number) return 3;
            if (value instanceof String) return 4;
            if (value instanceof List) return 5;
            return 6;
        }

        private int compareValues(Object a, Object b) {
            int byRank = Integer.compare(rank(a), rank(b));
            if (byRank != 0)
                return byRank;
            switch (rank(a)) {
                case 3:
                    return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
                case 4:
                    return mode == ASCII ? ((String) a).compareTo((String) b)
                            : SQLiteJsonCollator.compareStringsUnicode((String) a, (String) b);
                case 5:
                    return compareSequences(((List<?>) a).iterator(), ((List<?>) b).iterator());
                case 6:
                    return compareSequences(entries((Map<?, ?>) a), entries((Map<?, ?>) b));
                default:
                    return 0;
            }
        }

        private static Iterator<?> entries(Map<?, ?> map) {
            List<Object> flat = new ArrayList<Object>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                flat.add(entry.getKey());
                flat.add(entry.getValue());
            }
            return flat.iterator();
        }

        private int compareSequences(Iterator<?> a, Iterator<?> b) {
            while (a.hasNext() && b.hasNext()) {
                int result = compareValues(a.next(), b.next());
                if (result != 0)
                    return result;
            }
            return Boolean.compare(a.hasNext(), b.hasNext());
        }
    }

    /** The rows of a query, read whole, so that no statement stays open across threads. */
    static class RowsCursor implements Cursor {
        private final List<Object[]> rows;
        private int position = -1;

        RowsCursor(List<Object[]> rows) {
            this.rows = rows;
        }

        public boolean moveToNext() {
            if (position < rows.size())
                position++;
            return position < rows.size();
        }

        public boolean isAfterLast() {
            return rows.isEmpty() || position >= rows.size();
        }

        public String getString(int column) {
            Object value = rows.get(position)[column];
            // Android's cursor throws SQLiteException when a BLOB is read as a string; this stub
            // decodes the bytes as UTF-8.
            if (value instanceof byte[])
                return new String((byte[]) value, StandardCharsets.UTF_8);
            return value == null ? null : value.toString();
        }

        public int getInt(int column) {
            return (int) getLong(column);
        }

        public long getLong(int column) {
            Object value = rows.get(position)[column];
            if (value instanceof Number)
                return ((Number) value).longValue();
            try {
                return value == null ? 0 : Long.parseLong(getString(column));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public byte[] getBlob(int column) {
            Object value = rows.get(position)[column];
            if (value instanceof String)
                return ((String) value).getBytes(StandardCharsets.UTF_8);
            return (byte[]) value;
        }

        public void close() {
        }

        public boolean isNull(int column) {
            return rows.get(position)[column] == null;
        }
    }
}
