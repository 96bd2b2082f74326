/*
 * Implements a Room database with two error-log tables, `system_error` and `player_error`, at
 * schema version 1. createOpenHelper passes a RoomOpenHelper delegate to the helper factory from
 * the configuration. The delegate creates, drops and validates both tables, and its onOpen hands
 * the connection to this instance before the invalidation tracker starts. Both table names appear
 * in the CREATE, DROP and DELETE statements, the validation maps and the tracker, and all of these
 * must change together. The converter map pairs DeamonDb.Dao with the empty list from
 * EmptyDeamonDbDao.
 */
package ashy.earl.playerdeamon.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import androidx.room.InvalidationTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeamonDb_Impl extends DeamonDb {
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 and the two hash strings after the delegate are compared with the file when it
    // opens. The first hash must match the value written into room_master_table below.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // system_error names its type column `error_type`, while player_error below uses
        // `errorType`. Validation compares names exactly, so renaming either needs a matching
        // change in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `system_error` (`id` INTEGER NOT NULL, `error_type` TEXT, `time` INTEGER NOT NULL, `detail` TEXT, PRIMARY KEY(`id`))");
        // id and time are INTEGER NOT NULL; module, errorType and detail may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `player_error` (`id` INTEGER NOT NULL, `module` TEXT, `errorType` TEXT, `time` INTEGER NOT NULL, `detail` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps room_master_table at one row, so re-running creation overwrites
        // the stored hash.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3ae3817a06fe183cd10d99889ccd7604')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops both data tables but keeps room_master_table, which the next createAllTables
        // overwrites. Listeners are notified only after both drops succeed.
        _db.execSQL("DROP TABLE IF EXISTS `system_error`");
        _db.execSQL("DROP TABLE IF EXISTS `player_error`");
        List _callbacks = DeamonDb_Impl.this.mCallbacks;
        // mCallbacks is null when no callback was registered, so every hook checks it before
        // iterating.
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          while (_iterator.hasNext()) {
            ((RoomDatabase.Callback) _iterator.next()).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        List _callbacks = DeamonDb_Impl.this.mCallbacks;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          while (_iterator.hasNext()) {
            ((RoomDatabase.Callback) _iterator.next()).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker is initialised and before callbacks run, so work
        // they trigger through this instance sees the open connection.
        DeamonDb_Impl.this.mDatabase = _db;
        DeamonDb_Impl.this.internalInitInvalidationTracker(_db);
        List _callbacks = DeamonDb_Impl.this.mCallbacks;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          while (_iterator.hasNext()) {
            ((RoomDatabase.Callback) _iterator.next()).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's FTS sync triggers before migration steps run; neither table here is an
        // FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Column arguments are name, type, not-null flag, primary-key position and default. For
        // example, id is (INTEGER, true, 1, null) and detail is (TEXT, false, 0, null), matching
        // the CREATE statement. system_error is checked first, and a mismatch there returns before
        // player_error is examined.
        final HashMap<String, TableInfo.Column> _columnsSystemError = new HashMap<String, TableInfo.Column>(4);
        _columnsSystemError.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsSystemError.put("error_type", new TableInfo.Column("error_type", "TEXT", false, 0, null, 1));
        _columnsSystemError.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
        _columnsSystemError.put("detail", new TableInfo.Column("detail", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysSystemError = new HashSet(0);
        final HashSet _indicesSystemError = new HashSet(0);
        final TableInfo _infoSystemError = new TableInfo("system_error", _columnsSystemError, _foreignKeysSystemError, _indicesSystemError);
        final TableInfo _existingSystemError = TableInfo.read(_db, "system_error");
        // Any column, key or index difference fails validation with a message listing the expected
        // and found shapes.
        if (! _infoSystemError.equals(_existingSystemError)) {
          return new RoomOpenHelper.ValidationResult(false, "system_error(ashy.earl.playerdeamon.data.DeamonDb.SystemError).\n"
                  + " Expected:\n" + _infoSystemError + "\n"
                  + " Found:\n" + _existingSystemError);
        }
        // player_error expects five columns, including the camel-case `errorType` exactly as
        // created.
        final HashMap<String, TableInfo.Column> _columnsPlayerError = new HashMap<String, TableInfo.Column>(5);
        _columnsPlayerError.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsPlayerError.put("module", new TableInfo.Column("module", "TEXT", false, 0, null, 1));
        _columnsPlayerError.put("errorType", new TableInfo.Column("errorType", "TEXT", false, 0, null, 1));
        _columnsPlayerError.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
        _columnsPlayerError.put("detail", new TableInfo.Column("detail", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysPlayerError = new HashSet(0);
        final HashSet _indicesPlayerError = new HashSet(0);
        final TableInfo _infoPlayerError = new TableInfo("player_error", _columnsPlayerError, _foreignKeysPlayerError, _indicesPlayerError);
        final TableInfo _existingPlayerError = TableInfo.read(_db, "player_error");
        if (! _infoPlayerError.equals(_existingPlayerError)) {
          return new RoomOpenHelper.ValidationResult(false, "player_error(ashy.earl.playerdeamon.data.DeamonDb.PlayerError).\n"
                  + " Expected:\n" + _infoPlayerError + "\n"
                  + " Found:\n" + _existingPlayerError);
        }
        // Reached only when both tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3ae3817a06fe183cd10d99889ccd7604", "1c736e9c5bc90acd953b56d7ce7a4771");
    // A null configuration.name gives an in-memory database instead of a file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Rejects calls on the main thread, then empties both tables in one transaction so they are
    // cleared together or not at all.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `system_error`");
      _db.execSQL("DELETE FROM `player_error`");
      super.setTransactionSuccessful();
    } finally {
      // Always closes the transaction; without setTransactionSuccessful, both deletes are rolled
      // back.
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views; observers are told only about writes to the two listed tables.
    HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "system_error","player_error");
  }

  @Override
  public List getAutoMigrations(Map autoMigrationSpecs) {
    // No auto-migrations are declared, so this list and the spec set below are empty.
    return new ArrayList();
  }

  @Override
  protected Map getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // EmptyDeamonDbDao.create returns an empty list, so DeamonDb.Dao requires no type converters.
    _typeConvertersMap.put(DeamonDb.Dao.class, EmptyDeamonDbDao.create());
    return _typeConvertersMap;
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    final HashSet<Class<?>> _autoMigrationSpecsSet = new HashSet<Class<?>>();
    return _autoMigrationSpecsSet;
  }
}
