package ashy.earl.playerdeamon.data;

import E.f_2;
import E.r_2;

import G.g_2;
import G.h_2;

import androidx.room.InvalidationTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Schema for system_error and player_error. Names must match across the create, drop and
 * validation steps and the tracker list.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeamonDb_Impl extends DeamonDb {
  @Override
  protected h_2 h(f_2 configuration) {
    final r_2 _openCallback = new r_2(configuration, new r_2.b_2(1) {
      @Override
      public void a(g_2 _db) {
        _db.o("CREATE TABLE IF NOT EXISTS `system_error` (`id` INTEGER NOT NULL, `error_type` TEXT, `time` INTEGER NOT NULL, `detail` TEXT, PRIMARY KEY(`id`))");
        // player_error spells its column errorType while system_error uses error_type. Validation
        // compares exact names, so each spelling must stay as written.
        _db.o("CREATE TABLE IF NOT EXISTS `player_error` (`id` INTEGER NOT NULL, `module` TEXT, `errorType` TEXT, `time` INTEGER NOT NULL, `detail` TEXT, PRIMARY KEY(`id`))");
        _db.o("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id with INSERT OR REPLACE keeps one row. This hash must equal the first
        // literal passed after the callback.
        _db.o("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3ae3817a06fe183cd10d99889ccd7604')");
      }

      @Override
      public void b(g_2 _db) {
        // IF EXISTS keeps the drop from failing when either table is absent.
        _db.o("DROP TABLE IF EXISTS `system_error`");
        _db.o("DROP TABLE IF EXISTS `player_error`");
        List _callbacks = DeamonDb_Impl.this.h;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          // A registered callback is not handled and ends in an exception.
          if (_iterator.hasNext()) {
            android.support.v4.media.session.b_2.a(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void c(g_2 _db) {
        List _callbacks = DeamonDb_Impl.this.h;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          if (_iterator.hasNext()) {
            android.support.v4.media.session.b_2.a(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void d(g_2 _db) {
        DeamonDb_Impl.this.a = _db;
        DeamonDb_Impl.this.u(_db);
        List _callbacks = DeamonDb_Impl.this.h;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          if (_iterator.hasNext()) {
            android.support.v4.media.session.b_2.a(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void e(g_2 _db) {
      }

      @Override
      public void f(g_2 _db) {
        F.b_2.a(_db);
      }

      @Override
      public r_2.c_2 g(g_2 _db) {
        final HashMap<String, F.d_2.a_2> _columnsSystemError = new HashMap<String, F.d_2.a_2>(4);
        // id and time are the NOT NULL columns and take true; only id takes 1 as the primary key.
        _columnsSystemError.put("id", new F.d_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsSystemError.put("error_type", new F.d_2.a_2("error_type", "TEXT", false, 0, null, 1));
        _columnsSystemError.put("time", new F.d_2.a_2("time", "INTEGER", true, 0, null, 1));
        _columnsSystemError.put("detail", new F.d_2.a_2("detail", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysSystemError = new HashSet(0);
        final HashSet _indicesSystemError = new HashSet(0);
        final F.d_2 _infoSystemError = new F.d_2("system_error", _columnsSystemError, _foreignKeysSystemError, _indicesSystemError);
        // system_error is checked first, and a mismatch here returns before player_error is
        // examined.
        final F.d_2 _existingSystemError = F.d_2.a(_db, "system_error");
        if (! _infoSystemError.equals(_existingSystemError)) {
          return new r_2.c_2(false, "system_error(ashy.earl.playerdeamon.data.DeamonDb.SystemError).\n"
                  + " Expected:\n" + _infoSystemError + "\n"
                  + " Found:\n" + _existingSystemError);
        }
        final HashMap<String, F.d_2.a_2> _columnsPlayerError = new HashMap<String, F.d_2.a_2>(5);
        _columnsPlayerError.put("id", new F.d_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsPlayerError.put("module", new F.d_2.a_2("module", "TEXT", false, 0, null, 1));
        _columnsPlayerError.put("errorType", new F.d_2.a_2("errorType", "TEXT", false, 0, null, 1));
        _columnsPlayerError.put("time", new F.d_2.a_2("time", "INTEGER", true, 0, null, 1));
        _columnsPlayerError.put("detail", new F.d_2.a_2("detail", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysPlayerError = new HashSet(0);
        final HashSet _indicesPlayerError = new HashSet(0);
        final F.d_2 _infoPlayerError = new F.d_2("player_error", _columnsPlayerError, _foreignKeysPlayerError, _indicesPlayerError);
        final F.d_2 _existingPlayerError = F.d_2.a(_db, "player_error");
        if (! _infoPlayerError.equals(_existingPlayerError)) {
          return new r_2.c_2(false, "player_error(ashy.earl.playerdeamon.data.DeamonDb.PlayerError).\n"
                  + " Expected:\n" + _infoPlayerError + "\n"
                  + " Found:\n" + _existingPlayerError);
        }
        // Reached only when both tables match their expected layout.
        return new r_2.c_2(true, null);
      }
    }, "3ae3817a06fe183cd10d99889ccd7604", "1c736e9c5bc90acd953b56d7ce7a4771");
    final h_2.b_2 _sqliteConfigBuilder = h_2.b_2.a(configuration.a)
        .c(configuration.b)
        .b(_openCallback)
        .a();
    final h_2 _helper = configuration.c.a(_sqliteConfigBuilder);
    return _helper;
  }

  @Override
  protected InvalidationTracker g() {
    HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Both created tables are tracked; room_master_table is not.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "system_error","player_error");
  }

  @Override
  public List j(Map autoMigrationSpecs) {
    // Returns a new empty list on each call, whatever map is passed.
    return new ArrayList();
  }

  @Override
  protected Map p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // EmptyDeamonDbDao.create yields an empty immutable list, so no converter classes are listed
    // for DeamonDb.Dao.
    _typeConvertersMap.put(DeamonDb.Dao.class, EmptyDeamonDbDao.create());
    return _typeConvertersMap;
  }

  @Override
  public Set o() {
    final HashSet<Class<?>> _autoMigrationSpecsSet = new HashSet<Class<?>>();
    return _autoMigrationSpecsSet;
  }
}
