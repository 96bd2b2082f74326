package app.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

/**
 * sqlite 数据库操作接口.
 */

public interface SqliteDatabase extends Closeable {

    /**
     * Returns the database that will be displayed in certain log messages.
     */
    public String getPath();

    /**
     * Returns whether the database is opened as read only.
     *
     * @return True if database is opened as read only.
     */
    public boolean isReadOnly();

    /**
     * Returns whether the database is currently open.
     *
     * @return True if the database is currently open.
     */
    public boolean isOpen();

    /**
     * @return True if the current thread has a transaction pending.
     */
    public boolean inTransaction();


    public void beginTransaction();
    public void beginTransactionNonExclusive();
    public void setTransactionSuccessful();
    public void endTransaction();

    public List getAttachedDatabases();

    /**
     * Execute a single SQL statement that is NOT a SELECT
     * or any other SQL statement that returns data.
     */
    public void execSQL(String sql);

    /**
     * Takes no bind arguments. When the SQL has parameters, use query(SqliteQuery), whose bindTo
     * supplies their values.
     */
    public Cursor rawQuery(String sql);

    public Cursor query(SqliteQuery query);
    public Cursor query(SqliteQuery query, CancellationSignal cancellationSignal);

    /**
     * The returned statement is a Closeable binder. Bind values, execute it, then close it.
     */
    public SqliteStatement compileStatement(String sql);
}
