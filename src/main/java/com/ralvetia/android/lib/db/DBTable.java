/*
 * Base for one SQLite table whose rows map to items of type T. Subclasses supply the create and
 * upgrade SQL, build items with newItem, copy data between items, cursors and ContentValues with
 * the two populate methods, and give each item's _id through idOf. setDb must be called before any
 * query, and setAppDb before delete or deleteAll, which ask the app database first. Reads go
 * through queryFor and forEachRowIn, which closes the cursor it is given. Insert, update and
 * delete each run in their own transaction around pre and post hooks. exportTo and importFrom move
 * rows as tab-separated text with a header line.
 */
package com.ralvetia.android.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ralvetia.android.lib.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

public abstract class DBTable<T>
{
    /**
     * Callback for each cursor row; returning false stops forEachRowIn before the next row.
     */
    public static abstract class RowListener
    {
        protected abstract boolean onRow(Cursor c);
    }

    /**
     * Callback for each mapped item; returning false stops the walk, as with RowListener.
     */
    public static abstract class ItemListener<T>
    {
        protected abstract boolean onItem(T item);
    }

    /**
     * Taken from the runtime class, so log lines carry the concrete subclass name rather than
     * DBTable.
     */
    protected final String TAG = getClass().getSimpleName();

    protected final String mTableName;
    /**
     * Projection used by findById, queryFor and findAll; exportTo selects every stored column
     * instead.
     */
    protected final String[] mColumnNames;

    protected Context mContext;
    protected SQLiteDatabase mDb;
    protected AbstractAppDB mAppDb;
    /**
     * Set through setItemType; deleteAll passes it to the app database's pre-delete-all check.
     */
    protected Class<T> mItemType;

    /**
     * Starts true; doGetUpgradeTableSql overwrites it with the table.upgrade.required flag, so
     * isExportNeeded reflects the last call to it.
     */
    protected boolean mExportNeeded = true;

    public DBTable(String tableName, String[] columnNames)
    {
        mTableName = tableName;
        mColumnNames = columnNames;
    }

    protected abstract String[] getCreateTableSql(Context context) throws Exception;
    protected abstract String[] getUpgradeTableSql(Context context, int oldVersion, int newVersion) throws Exception;

    /**
     * When a pre hook returns false, the write is skipped, but the transaction is still marked
     * successful and the item comes back unchanged.
     */
    protected boolean onPreInsert(T item) { return true; }
    /**
     * newId is -1 when SQLiteDatabase.insert fails; insert returns this hook's result, while
     * bulkInsert drops it.
     */
    protected abstract T onPostInsert(T item, long newId);
    protected boolean onPreDelete(T item) { return true; }
    protected T onPostDelete(T item) { return item; }
    protected boolean onExternalPreDeleteItem(Object item) { return true; }
    protected boolean onExternalPreDeleteAll(Class<?> type) { return true; }
    protected boolean onPreUpdate(T item) { return true; }

    /**
     * A null order lets SQLite choose the row order for findAll and exportTo.
     */
    protected String getOrderByForFindAll() { return null; }
    protected abstract T newItem();
    protected abstract long idOf(T t);
    public abstract T populate(T t, Cursor c);
    public abstract ContentValues populate(ContentValues v, T t);

    protected void close() { }

    public String getTableName() { return mTableName; }

    public String[] getColumnNames() { return mColumnNames; }

    public String[] getExportColumnNames(int oldVersionNumber, int newVersionNumber)
    {
        // The single * selects every column of the table.
        return new String[] { "*" };
    }

    public void onDatabaseCreate(Context context) throws Exception { }
    public void onBeforeDatabaseUpgrade(Context context, int oldVersionNumber, int newVersionNumber)
            throws Exception { }
    public void onAfterDatabaseUpgrade(Context context, int oldVersionNumber, int newVersionNumber)
            throws Exception { }

    public DBTable<T> setContext(Context context)
    {
        mContext = context;
        return this;
    }

    public DBTable<T> setDb(SQLiteDatabase db)
    {
        mDb = db;
        return this;
    }

    public DBTable<T> setAppDb(AbstractAppDB appdb)
    {
        mAppDb = appdb;
        return this;
    }

    /**
     * Unchecked cast; the caller must pass the Class that matches T.
     */
    public DBTable<T> setItemType(Class<?> type)
    {
        mItemType = (Class<T>) type;
        return this;
    }

    /**
     * Returns null when no row has that _id, and maps only the first row otherwise. The id is
     * formatted into the where clause as a decimal number, so no selection args are needed. The
     * cursor is closed in finally.
     */
    public T findById(long id)
            throws SQLException
    {
        Log.v(TAG, "findById(): id=" + id);
        T item = null;

        Cursor c = mDb.query(
                mTableName,
                mColumnNames,
                String.format("%s = %d", "_id", id),
                null,
                null,
                null,
                null);

        try {
            if (c.moveToFirst()) {
                item = populate(newItem(), c);
            }
        }
        finally
        {
            c.close();
        }

        return item;
    }

    /**
     * Closes the cursor when done, even when the listener stops early or throws, so the caller
     * must not use it afterwards. An empty cursor never calls the listener.
     */
    public void forEachRowIn(Cursor c, RowListener listener)
    {
        try {
            if (c.moveToFirst()) {
                do {
                    if (!listener.onRow(c)) {
                        break;
                    }
                } while (c.moveToNext());
            }
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Each row is mapped into a fresh item from newItem before the listener sees it.
     */
    public void forEachItemIn(Cursor c, final ItemListener<T> listener)
    {
        forEachRowIn(c, new RowListener() {
            @Override
            protected boolean onRow(Cursor c)
            {
                return listener.onItem(populate(newItem(), c));
            }
        });
    }

    /**
     * Returns an open cursor that the caller owns and must close, for example by handing it to
     * forEachRowIn or forEachItemIn.
     */
    public Cursor queryFor(String whereClause, String[] whereArgs, String groupBy, String having, String orderBy)
    {
        return mDb.query(mTableName, mColumnNames, whereClause, whereArgs, groupBy, having, orderBy);
    }

    /**
     * count(_id) counts rows with a non-null _id; the result stays 0 if the query yields no row.
     */
    public long count()
            throws SQLException
    {
        long number = 0;

        String sql = String.format("select count(%s) as sz from %s", "_id", mTableName);
        Cursor c = mDb.rawQuery(sql, null);
        try {
            if (c.moveToNext()) {
                number = c.getLong(0);
            }
        }
        finally
        {
            c.close();
        }

        return number;
    }

    /**
     * A null item from populate ends the walk, so the rows after it are not returned. For example,
     * if the third row maps to null, the list holds two items.
     */
    public ArrayList<T> findAll()
            throws SQLException
    {
        final ArrayList<T> rows = new ArrayList<T>();

        Cursor c = queryFor(null, null, null, null, getOrderByForFindAll());

        forEachItemIn(c, new ItemListener<T>() {
            @Override
            protected boolean onItem(T item)
            {
                boolean added = item != null;
                if (added) {
                    rows.add(item);
                }
                return added;
            }
        });

        return rows;
    }

    /**
     * Inserts all items in one transaction without calling onPreInsert, and skips any item whose
     * populate gives null. An exception before setTransactionSuccessful rolls back the whole
     * batch.
     */
    public void bulkInsert(Iterable<T> items)
    {
        mDb.beginTransaction();
        try {
            for (T item : items) {
                ContentValues v = populate(new ContentValues(), item);
                if (v != null) {
                    long newId = mDb.insert(mTableName, null, v);
                    onPostInsert(item, newId);
                }
            }
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * Returns what onPostInsert gives, or the input item when the hook or populate declines.
     */
    public T insert(T item)
    {
        mDb.beginTransaction();

        try {
            if (onPreInsert(item)) {
                ContentValues v = populate(new ContentValues(), item);
                if (v != null) {
                    long newId = mDb.insert(mTableName, null, v);
                    item = onPostInsert(item, newId);
                }
            }
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }

        return item;
    }

    /**
     * Matches the row by idOf(item) against _id and returns the item as passed, whatever the
     * number of rows changed.
     */
    public T update(T item)
    {
        mDb.beginTransaction();

        try {
            if (onPreUpdate(item)) {
                ContentValues v = populate(new ContentValues(), item);
                if (v != null) {
                    mDb.update(
                            mTableName,
                            v,
                            String.format("%s = %d", "_id", idOf(item)),
                            null);
                }
            }
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }

        return item;
    }

    public T delete(T item)
    {
        mDb.beginTransaction();

        try {
            // The app-wide check runs first and short-circuits, so onPreDelete is called only
            // after it agrees.
            if (mAppDb.onExternalTablePreDeleteItem(item) && onPreDelete(item)) {
                mDb.delete(
                        mTableName,
                        String.format("%s = %d", "_id", idOf(item)),
                        null);
                item = onPostDelete(item);
            }
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }

        return item;
    }

    /**
     * A refused deleteAll leaves the transaction unmarked, so endTransaction rolls it back;
     * nothing was written in that case.
     */
    public void deleteAll()
    {
        mDb.beginTransaction();

        try {
            if (mAppDb.onExternalTablePreDeleteAll(mItemType)) {
                mDb.delete(mTableName, null, null);
                mDb.setTransactionSuccessful();
            }
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * Joins values with tabs and writes null as an empty string. For example, the values 3, null
     * and "a" give "3\t\ta". A backslash, tab or line break in a value is written as \\, \t, \n
     * or \r, so each row stays one line of fields; importFrom reads them back.
     */
    protected String toExportString(Cursor c, String[] cols)
    {
        StringBuilder buf = new StringBuilder();
        // The last column is appended after the loop, so the line carries no trailing tab.
        final int n = c.getColumnCount();
        for (int i = 0; i < n - 1; ++ i) {
            String s = c.getString(i);
            if (s == null) {
                s = "";
            }
            buf.append(escape(s)).append("\t");
        }
        String s = c.getString(n - 1);
        if (s == null) {
            s = "";
        }
        buf.append(escape(s));
        return buf.toString();
    }

    private static String escape(String s)
    {
        // Backslashes are doubled first; doing it later would double the backslashes just added
        // for tabs and line breaks.
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String s)
    {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < s.length(); ++ i) {
            char ch = s.charAt(i);
            // A backslash and the next char are read as a pair: t, n and r become control chars,
            // and any other char stands for itself. For example, a, backslash, t, b gives a, tab,
            // b, and a double backslash gives one. A backslash at the very end is kept.
            if (ch == '\\' && i + 1 < s.length()) {
                ch = s.charAt(++ i);
                ch = ch == 't' ? '\t' : ch == 'n' ? '\n' : ch == 'r' ? '\r' : ch;
            }
            buf.append(ch);
        }
        return buf.toString();
    }

    public boolean isExportNeeded()
    {
        return mExportNeeded;
    }

    /**
     * Writes a header line of column names, then one tab-separated line per row, using the
     * platform default charset. A failed row write is logged and stops the export, which then
     * returns false.
     */
    public boolean exportTo(final OutputStream out, boolean upgrading, int oldVer, int newVer)
            throws Exception
    {
        boolean ok = true;
        // Held in an array so the anonymous listener can record a failed write.
        final boolean[] written = { true };

        // A null projection exports every stored column, not only mColumnNames.
        Cursor c = mDb.query(getTableName(), null, null, null, null, null, getOrderByForFindAll());
        if (c != null) {
            final int num = c.getColumnCount();
            final String[] cols = new String[num];
            for (int i = 0; i < num; ++ i) {
                cols[i] = c.getColumnName(i);
            }

            try {
                String colNames = Strings.join(cols, '\t');
                Log.v(TAG, String.format("Exporting columns: %s", colNames));
                // importFrom decodes with the same platform default charset, so a file reads back
                // correctly only under matching defaults.
                out.write(colNames.getBytes());
                out.write("\n".getBytes());
                forEachRowIn(c, new RowListener() {
                    @Override
                    protected boolean onRow(Cursor c)
                    {
                        boolean keepGoing = false;
                        try {
                            out.write(toExportString(c, cols).getBytes());
                            out.write("\n".getBytes());
                            keepGoing = true;
                        }
                        catch (IOException ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                            written[0] = false;
                        }
                        return keepGoing;
                    }
                });
            }
            finally
            {
                c.close();
            }
        }

        return ok && written[0];
    }

    public boolean importFrom(InputStream in, boolean upgrading, int oldVer, int newVer)
            throws Exception
    {
        boolean ok = true;

        // Decodes with the platform default charset, matching the bytes exportTo writes.
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        String[] cols = null;
        SQLiteStatement insert = null;
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            if (cols == null) {
                // The first line is taken as the header. For the header a, b, c this builds insert
                // into T(a,b,c) values(?,?,?). Header names go into the SQL unescaped and
                // unquoted.
                cols = line.split("\t");
                StringBuilder params = new StringBuilder();
                int n = cols.length;
                String colNames;
                StringBuilder colBuf = new StringBuilder();
                for (int i = 0; i < n - 1; ++ i) {
                    colBuf.append(cols[i]).append(",");
                    params.append("?,");
                }
                colBuf.append(cols[n - 1]);
                params.append("?");

                colNames = colBuf.toString();

                String sql = String.format(
                        "insert into %s(%s) values(%s)",
                        getTableName(),
                        colNames,
                        params);

                insert = mDb.compileStatement(sql);
            } else if (insert != null) {
                // Keep trailing empty fields so every column gets bound for this row.
                String[] f = line.split("\t", -1);
                int n = f.length;
                for (int i = 0; i < n; ++ i) {
                    // SQLite parameters start at 1, hence i + 1. Every value is bound as text,
                    // numeric columns included.
                    insert.bindString(i + 1, unescape(f[i]));
                }
                // A failing insert throws SQLException and stops the import at that line.
                insert.executeInsert();
            } else {
                Log.w(TAG, "Insert statement was never compiled!");
            }
        }
        if (insert != null) {
            insert.close();
        }

        return ok;
    }

    protected String[] doGetUpgradeTableSql(Context context,
                                            String nameOfSqlFile,
                                            int oldVersionNumber,
                                            int newVersionNumber,
                                            String[] defaultResourceNames)
            throws IOException
    {
        // Boolean.valueOf gives false when the key is missing or holds anything but true, ignoring
        // case.
        Properties props = loadProperties(context, nameOfSqlFile);

        // If the returned array is empty, then this table is not part of the upgrade
        // path.
        Boolean upgradeRequired = Boolean.valueOf(props.getProperty("table.upgrade.required"));
        mExportNeeded = upgradeRequired;
        if (upgradeRequired) {
            // Check if SQL is overridden.
            ArrayList<String> sql = new ArrayList<String>();
            // Indexes must run from 0 without gaps. For versions 3 to 4 the keys are
            // table.upgrade.3.4.0, table.upgrade.3.4.1 and so on, and the first missing index ends
            // the list.
            for (int i = 0; ; ++ i) {
                String key = String.format("table.upgrade.%d.%d.%d", oldVersionNumber, newVersionNumber, i);
                String v = props.getProperty(key);
                if (v == null) {
                    break;
                }
                sql.add(v);
            }

            if (sql.size() > 0) {
                return sql.toArray(new String[sql.size()]);
            } else {
                // With no version-specific statements, the default resource keys are looked up in
                // the same file.
                return loadSqlStatements(context, nameOfSqlFile, defaultResourceNames);
            }
        } else {
            return new String[0];
        }
    }

    /**
     * Returns null when the key is absent; the asset is loaded again on each call.
     */
    protected static String loadSqlStatement(Context context, String nameOfSqlFile, String sqlKey)
            throws IOException
    {
        String sql = null;
        Properties props = loadProperties(context, nameOfSqlFile);
        sql = props.getProperty(sqlKey);
        return sql;
    }

    /**
     * Keys absent from the file are skipped, so the result can be shorter than sqlKeys; the order
     * follows sqlKeys.
     */
    protected static String[] loadSqlStatements(Context context, String nameOfSqlFile, String[] sqlKeys)
            throws IOException
    {
        ArrayList<String> sql = new ArrayList<String>();

        Properties props = loadProperties(context, nameOfSqlFile);
        for (String key : sqlKeys) {
            String v = props.getProperty(key);
            if (v != null) {
                sql.add(v);
            }
        }

        return sql.toArray(new String[sql.size()]);
    }

    /**
     * Opens the named file from the app's assets, and IOException propagates if it cannot be
     * opened. Properties.load reads ISO 8859-1 text. The stream is closed in finally even when
     * parsing fails.
     */
    protected static Properties loadProperties(Context context, String nameOfSqlFile)
            throws IOException
    {
        InputStream in = context.getAssets().open(nameOfSqlFile);

        try {
            Properties props = new Properties();
            props.load(in);
            return props;
        }
        finally
        {
            in.close();
        }
    }
}
