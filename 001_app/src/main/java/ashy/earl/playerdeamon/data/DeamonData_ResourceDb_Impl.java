/*
 * Implements a Room database holding three tables at schema version 1: `resource`, `resource_link`
 * and `resource_set`. createOpenHelper hands a RoomOpenHelper delegate to the SQLite helper
 * factory taken from the configuration. The delegate creates, drops and validates the tables, and
 * its onOpen gives the connection to this instance and starts change tracking. The three table
 * names recur in the CREATE and DROP statements, the validation maps, clearAllTables and the
 * invalidation tracker. A schema change must therefore be made in all of these places together, or
 * validation or observation falls out of step.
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
public final class DeamonData_ResourceDb_Impl extends DeamonData$ResourceDb {
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 and the two hash strings after the delegate are what Room checks against the file.
    // The first hash must match the one written into room_master_table by createAllTables, or the
    // open fails.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Fourteen columns keyed by the integer id. Every INTEGER column (id, storage_type,
        // data_size, data_time, ref_count, save_finish, ttl) is NOT NULL, while every TEXT column
        // may hold null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `resource` (`id` INTEGER NOT NULL, `url` TEXT, `etag_modifytime` TEXT, `file_path` TEXT, `storage_type` INTEGER NOT NULL, `data_size` INTEGER NOT NULL, `data_time` INTEGER NOT NULL, `data_hash` TEXT, `mime_type` TEXT, `encoding` TEXT, `ref_count` INTEGER NOT NULL, `save_finish` INTEGER NOT NULL, `ttl` INTEGER NOT NULL, `md5` TEXT, PRIMARY KEY(`id`))");
        // resource_set_id and resource_id are plain integers with no foreign key. SQLite neither
        // checks that the ids exist nor removes links when a resource or set row is deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `resource_link` (`id` INTEGER NOT NULL, `resource_set_id` INTEGER NOT NULL, `resource_id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Keyed by id; cache_state is the only NOT NULL column besides the key, and the four TEXT
        // columns accept null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `resource_set` (`id` INTEGER NOT NULL, `uri` TEXT, `version` TEXT, `owners` TEXT, `cache_state` INTEGER NOT NULL, `res_urls` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps room_master_table to one row, so repeated creation overwrites
        // the stored hash rather than adding rows.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'af5db08bf3759cc8cc5babda98c139f3')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the three data tables; room_master_table survives and is overwritten by the
        // next createAllTables. No table references another, so the drop order carries no
        // constraint.
        _db.execSQL("DROP TABLE IF EXISTS `resource`");
        _db.execSQL("DROP TABLE IF EXISTS `resource_link`");
        _db.execSQL("DROP TABLE IF EXISTS `resource_set`");
        List _callbacks = DeamonData_ResourceDb_Impl.this.mCallbacks;
        // mCallbacks is null when no callback was registered, so each hook checks it before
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
        List _callbacks = DeamonData_ResourceDb_Impl.this.mCallbacks;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          while (_iterator.hasNext()) {
            ((RoomDatabase.Callback) _iterator.next()).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored and the tracker initialised before user callbacks run, so a
        // callback that queries through this instance finds it ready.
        DeamonData_ResourceDb_Impl.this.mDatabase = _db;
        DeamonData_ResourceDb_Impl.this.internalInitInvalidationTracker(_db);
        List _callbacks = DeamonData_ResourceDb_Impl.this.mCallbacks;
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
        // Removes Room's FTS sync triggers before migration steps run; none of the three tables is
        // an FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The three tables are checked in turn, and the method returns at the first mismatch, so a
        // bad `resource` hides any problem in the other two. Column arguments are name, type,
        // not-null flag, primary-key position and default. For example, id is (INTEGER, true, 1,
        // null) and url is (TEXT, false, 0, null), mirroring NOT NULL and PRIMARY KEY(`id`) in the
        // CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsResource = new HashMap<String, TableInfo.Column>(14);
        _columnsResource.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsResource.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, 1));
        _columnsResource.put("etag_modifytime", new TableInfo.Column("etag_modifytime", "TEXT", false, 0, null, 1));
        _columnsResource.put("file_path", new TableInfo.Column("file_path", "TEXT", false, 0, null, 1));
        // These not-null flags must stay aligned with the NOT NULL markers in the CREATE
        // statement; changing one side alone makes every later open fail validation.
        _columnsResource.put("storage_type", new TableInfo.Column("storage_type", "INTEGER", true, 0, null, 1));
        _columnsResource.put("data_size", new TableInfo.Column("data_size", "INTEGER", true, 0, null, 1));
        _columnsResource.put("data_time", new TableInfo.Column("data_time", "INTEGER", true, 0, null, 1));
        _columnsResource.put("data_hash", new TableInfo.Column("data_hash", "TEXT", false, 0, null, 1));
        _columnsResource.put("mime_type", new TableInfo.Column("mime_type", "TEXT", false, 0, null, 1));
        _columnsResource.put("encoding", new TableInfo.Column("encoding", "TEXT", false, 0, null, 1));
        _columnsResource.put("ref_count", new TableInfo.Column("ref_count", "INTEGER", true, 0, null, 1));
        _columnsResource.put("save_finish", new TableInfo.Column("save_finish", "INTEGER", true, 0, null, 1));
        _columnsResource.put("ttl", new TableInfo.Column("ttl", "INTEGER", true, 0, null, 1));
        _columnsResource.put("md5", new TableInfo.Column("md5", "TEXT", false, 0, null, 1));
        // Both sets are empty, so an index or foreign key added to the file by a migration also
        // counts as a mismatch.
        final HashSet _foreignKeysResource = new HashSet(0);
        final HashSet _indicesResource = new HashSet(0);
        final TableInfo _infoResource = new TableInfo("resource", _columnsResource, _foreignKeysResource, _indicesResource);
        final TableInfo _existingResource = TableInfo.read(_db, "resource");
        // The failure message names the table and prints the expected and found shapes, which is
        // what a maintainer sees when a migration leaves the table wrong.
        if (! _infoResource.equals(_existingResource)) {
          return new RoomOpenHelper.ValidationResult(false, "resource(ashy.earl.playerdeamon.data.DeamonData.Resource).\n"
                  + " Expected:\n" + _infoResource + "\n"
                  + " Found:\n" + _existingResource);
        }
        // resource_link expects exactly three NOT NULL integers, with id at primary-key position
        // 1.
        final HashMap<String, TableInfo.Column> _columnsResourceLink = new HashMap<String, TableInfo.Column>(3);
        _columnsResourceLink.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsResourceLink.put("resource_set_id", new TableInfo.Column("resource_set_id", "INTEGER", true, 0, null, 1));
        _columnsResourceLink.put("resource_id", new TableInfo.Column("resource_id", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysResourceLink = new HashSet(0);
        final HashSet _indicesResourceLink = new HashSet(0);
        final TableInfo _infoResourceLink = new TableInfo("resource_link", _columnsResourceLink, _foreignKeysResourceLink, _indicesResourceLink);
        final TableInfo _existingResourceLink = TableInfo.read(_db, "resource_link");
        if (! _infoResourceLink.equals(_existingResourceLink)) {
          return new RoomOpenHelper.ValidationResult(false, "resource_link(ashy.earl.playerdeamon.data.DeamonData.ResourceLink).\n"
                  + " Expected:\n" + _infoResourceLink + "\n"
                  + " Found:\n" + _existingResourceLink);
        }
        // resource_set expects six columns; id and cache_state are the only non-null ones.
        final HashMap<String, TableInfo.Column> _columnsResourceSet = new HashMap<String, TableInfo.Column>(6);
        _columnsResourceSet.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsResourceSet.put("uri", new TableInfo.Column("uri", "TEXT", false, 0, null, 1));
        _columnsResourceSet.put("version", new TableInfo.Column("version", "TEXT", false, 0, null, 1));
        _columnsResourceSet.put("owners", new TableInfo.Column("owners", "TEXT", false, 0, null, 1));
        _columnsResourceSet.put("cache_state", new TableInfo.Column("cache_state", "INTEGER", true, 0, null, 1));
        _columnsResourceSet.put("res_urls", new TableInfo.Column("res_urls", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysResourceSet = new HashSet(0);
        final HashSet _indicesResourceSet = new HashSet(0);
        final TableInfo _infoResourceSet = new TableInfo("resource_set", _columnsResourceSet, _foreignKeysResourceSet, _indicesResourceSet);
        final TableInfo _existingResourceSet = TableInfo.read(_db, "resource_set");
        if (! _infoResourceSet.equals(_existingResourceSet)) {
          return new RoomOpenHelper.ValidationResult(false, "resource_set(ashy.earl.playerdeamon.data.DeamonData.ResourceSet).\n"
                  + " Expected:\n" + _infoResourceSet + "\n"
                  + " Found:\n" + _existingResourceSet);
        }
        // Reached only when all three tables match their expected shapes.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "af5db08bf3759cc8cc5babda98c139f3", "1aa09cdede393fdce69f57e42e2061c6");
    // A null configuration.name yields an in-memory database; the factory in the configuration
    // decides which SQLite helper is built.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Rejects calls on the main thread, then empties all three tables in one transaction so a
    // failure part way leaves none of them cleared.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `resource`");
      _db.execSQL("DELETE FROM `resource_link`");
      _db.execSQL("DELETE FROM `resource_set`");
      super.setTransactionSuccessful();
    } finally {
      // Always ends the transaction; if setTransactionSuccessful was skipped by an exception, all
      // three deletes roll back.
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views; only writes to the three listed tables notify observers, so a new
    // table must be added to this list too.
    HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "resource","resource_link","resource_set");
  }

  @Override
  public List getAutoMigrations(Map autoMigrationSpecs) {
    // No auto-migrations are declared, so the list and the spec set below are empty.
    return new ArrayList();
  }

  @Override
  protected Map getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Keyed by the DAO class; the value is the converter list reported by its implementation.
    _typeConvertersMap.put(dao.ResourceDao.class, dao.ResourceDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    // Empty because getAutoMigrations declares no specs to supply.
    final HashSet<Class<?>> _autoMigrationSpecsSet = new HashSet<Class<?>>();
    return _autoMigrationSpecsSet;
  }

}
