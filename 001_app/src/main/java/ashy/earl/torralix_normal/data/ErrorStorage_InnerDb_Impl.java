/*
 * Room database behind ErrorStorage.InnerDb, holding the single table ErrorInfo at schema version
 * 1. errorDao lazily creates one ErrorInfoDaoImpl that is tied to this database. createOpenHelper
 * supplies the delegate that creates, drops, opens and validates the schema. The invalidation
 * tracker watches only ErrorInfo, and clearAllTables empties that table inside a transaction.
 * Auto-migrations, auto-migration specs and type converters are all declared empty.
 */
package ashy.earl.torralix_normal.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 错误数据库管理。
 * 使用room构件。
 */
@SuppressWarnings("ALL")
public final class ErrorStorage_InnerDb_Impl extends ErrorStorage.InnerDb {
  /**
   * volatile makes the double-checked initialisation in errorDao publish a fully built DAO to
   * other threads.
   */
  private volatile ErrorStorage.ErrorDao errorInfoDao;

  @Override
  public ErrorStorage.ErrorDao errorDao() {
    // Fast path without a lock. The check is repeated inside the synchronized block so that two
    // racing threads still create only one DAO.
    if (errorInfoDao != null) {
      return errorInfoDao;
    } else {
      synchronized(this) {
        if(errorInfoDao == null) {
          errorInfoDao = new ErrorInfoDaoImpl(this);
        }
        return errorInfoDao;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only "ErrorInfo" is watched for changes. There are no shadow tables or views, so both maps
    // stay empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ErrorInfo");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT stops SQLite from reusing ids after deletes, so the DAO's "order by id
        // desc" keeps meaning newest first even after trims.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ErrorInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `time` INTEGER NOT NULL, `content` TEXT NOT NULL)");
        // room_master_table keeps the identity hash written on the next line; on open it is
        // compared with the first hash passed to RoomOpenHelper below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '51da8525dbd639c97c12efaf6ea999f1')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on a destructive migration: the table is dropped first, and then each registered
        // callback hears about it.
        _db.execSQL("DROP TABLE IF EXISTS `ErrorInfo`");
        if (mCallbacks != null) {
          for (Iterator<? extends Callback> _it = mCallbacks.iterator(); _it.hasNext();) {
            _it.next().onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (Iterator<? extends Callback> _it = mCallbacks.iterator(); _it.hasNext();) {
            _it.next().onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The opened database is stored and the invalidation tracker is set up before user
        // callbacks run, so those callbacks already see a working database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (Iterator<? extends Callback> _it = mCallbacks.iterator(); _it.hasNext();) {
            _it.next().onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // This is the schema the entity expects: four NOT NULL columns, with id as primary key
        // position 1 and no foreign keys or indices. It is compared with the table as read from
        // the file, and any difference fails the check with both descriptions.
        final HashMap<String, TableInfo.Column> _columnsErrorInfo = new HashMap<String, TableInfo.Column>(4);
        _columnsErrorInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorInfo.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorInfo.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorInfo.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysErrorInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesErrorInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoErrorInfo = new TableInfo("ErrorInfo", _columnsErrorInfo, _foreignKeysErrorInfo, _indicesErrorInfo);
        final TableInfo _existingErrorInfo = TableInfo.read(_db, "ErrorInfo");
        if (! _infoErrorInfo.equals(_existingErrorInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "ErrorInfo(ashy.earl.torralix_normal.data.ErrorStorage.ErrorInfo).\n"
                  + " Expected:\n" + _infoErrorInfo + "\n"
                  + " Found:\n" + _existingErrorInfo);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "51da8525dbd639c97c12efaf6ea999f1", "236040272bc275a398b5ec85a714c5ca");
    // The helper takes its context, file name and factory from the configuration, with
    // _openCallback as the callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Rows are deleted but the table and the schema stay in place.
      _db.execSQL("DELETE FROM `ErrorInfo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _daosMap = new HashMap<Class<?>, List<Class<?>>>();
    // ErrorDao is mapped to an empty list, meaning it needs no type converters.
    _daosMap.put(ErrorStorage.ErrorDao.class, ErrorInfoDaoImpl.emptyCollection());
    return _daosMap;
  }
}
