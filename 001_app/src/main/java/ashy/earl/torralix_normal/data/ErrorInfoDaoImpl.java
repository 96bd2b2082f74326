/*
 * Room data access for the ErrorInfo table. It inserts error rows, trims old rows either over all
 * types or within one type, and reads either the newest rows of a type or how many rows a type
 * has. The constructor builds one insertion adapter and two shared delete statements, all tied to
 * the given RoomDatabase. Each write method acquires its statement, binds arguments, runs it
 * inside a transaction and then releases it. The read methods acquire a pooled RoomSQLiteQuery and
 * release it together with the cursor. Every DAO method first asserts that it is not running on
 * the main thread.
 */
package ashy.earl.torralix_normal.data;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("ALL")
public final class ErrorInfoDaoImpl extends ErrorStorage.ErrorDao {
  /**
   * The database that owns the connection and the transactions; every adapter and shared statement
   * below is bound to it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ErrorStorage.ErrorInfo> __insertionAdapterOfErrorInfo;

  /**
   * A shared statement is compiled once and reused: acquire hands out the cached statement, or a
   * new one while the cached one is in use, and release gives it back.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldQuery;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOldOfTypeQuery;

  public ErrorInfoDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfErrorInfo = new EntityInsertionAdapter<ErrorStorage.ErrorInfo>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE overwrites a row whose id already exists, and nullif(?, 0) turns an id
        // of 0 into NULL so the AUTOINCREMENT key assigns a new id. Example: an ErrorInfo with id
        // 0 is stored as a new row, while one with id 7 replaces row 7.
        return "INSERT OR REPLACE INTO `ErrorInfo` (`id`,`type`,`time`,`content`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, ErrorStorage.ErrorInfo value) {
        bindEntity(stmt, value);
      }

      protected void bindEntity(SupportSQLiteStatement stmt, ErrorStorage.ErrorInfo value) {
        // The bind indexes must follow the column order of the INSERT above: id, type, time,
        // content.
        stmt.bindLong(1, value.id);
        stmt.bindString(2, value.type);
        stmt.bindLong(3, value.time);
        stmt.bindString(4, value.content);
      }
    };
    this.__preparedStmtOfDeleteOldQuery = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps the newest `count` rows over all types and deletes the rest.
        final String _query = "delete from ErrorInfo where id not in (select id from ErrorInfo order by id desc limit ?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOldOfTypeQuery = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps the newest `count` rows of one type and deletes the rest of that type.
        final String _query = "delete from ErrorInfo where type == ? and id not in (select id from ErrorInfo where type == ? order by id desc limit ?)";
        return _query;
      }
    };
  }

  /**
   * Used by ErrorStorage_InnerDb_Impl.getRequiredTypeConverters to declare that this DAO needs no
   * type converters.
   */
  public static List<Class<?>> emptyCollection() {
    return Collections.emptyList();
  }

  @Override
  public long insert(final ErrorStorage.ErrorInfo errorInfo) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // insertAndReturnId yields the row id of the stored row. If anything throws before
      // setTransactionSuccessful, endTransaction in the finally block rolls the insert back.
      long _result = __insertionAdapterOfErrorInfo.insertAndReturnId(errorInfo);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void trimTo(final int count) {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldQuery.acquire();
    int _argIndex = 1;
    // count becomes the LIMIT of the subquery. With ids 1..20 and count 5, ids 1..15 are deleted.
    // With count 0 the subquery is empty, so every row is deleted.
    _stmt.bindLong(_argIndex, count);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // The statement is released in the outer finally so it goes back to the pool even when the
      // transaction fails.
      __preparedStmtOfDeleteOldQuery.release(_stmt);
    }
  }

  @Override
  public void trimTypeTo(final String type, final int count) {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldOfTypeQuery.acquire();
    // The type is bound twice, once for the outer filter and once for the subquery, so only rows
    // of that type are counted or deleted.
    _stmt.bindString(1, type);
    _stmt.bindString(2, type);
    _stmt.bindLong(3, count);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOldOfTypeQuery.release(_stmt);
    }
  }

  @Override
  public List<ErrorStorage.ErrorInfo> queryByType(final String type, final int count) {
    // The newest `count` rows of this type, newest first. Example: ids 1..20 and count 5 return
    // 20, 19, 18, 17, 16.
    final String _sql = "select * from ErrorInfo where type == ? order by id desc limit ?";
    // The second argument, 2, is the number of placeholders in _sql.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, type);
    _argIndex = 2;
    _statement.bindLong(_argIndex, count);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once, before the loop; this throws if a column is missing
      // from the result.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      // The list is pre-sized to the row count of the cursor.
      final List<ErrorStorage.ErrorInfo> _result = new ArrayList<ErrorStorage.ErrorInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ErrorStorage.ErrorInfo _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _item = new ErrorStorage.ErrorInfo(_tmpId,_tmpType,_tmpTime,_tmpContent);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed before the pooled query is released, and both steps run even when
      // reading a row throws.
      _statement.release();
    }
  }

  @Override
  public int countByType(final String type) {
    final String _sql = "select count(*) from ErrorInfo where type == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, type);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) always returns one row; the else branch only guards against an empty cursor and
      // reports 0.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
