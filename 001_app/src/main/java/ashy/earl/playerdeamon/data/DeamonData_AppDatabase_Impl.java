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
 * Schema for the single User table. Each table name must match across the create, drop and
 * validation steps and the tracker list.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeamonData_AppDatabase_Impl extends DeamonData$AppDatabase {
  @Override
  protected h_2 h(f_2 configuration) {
    final r_2 _openCallback = new r_2(configuration, new r_2.b_2(1) {
      @Override
      public void a(g_2 _db) {
        // IF NOT EXISTS lets this run against a file that already has the table without failing.
        _db.o("CREATE TABLE IF NOT EXISTS `User` (`uid` INTEGER NOT NULL, `first_name` TEXT, `last_name` TEXT, PRIMARY KEY(`uid`))");
        _db.o("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id with INSERT OR REPLACE keeps one row that is overwritten, never duplicated.
        // The hash here is the same literal passed after the callback, and the two must stay
        // equal.
        _db.o("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '30356705f25af0455433fcd88a5dc1a9')");
      }

      @Override
      public void b(g_2 _db) {
        // IF EXISTS makes dropping a table that was never created a no-op.
        _db.o("DROP TABLE IF EXISTS `User`");
        List _callbacks = DeamonData_AppDatabase_Impl.this.h;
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
        List _callbacks = DeamonData_AppDatabase_Impl.this.h;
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
        DeamonData_AppDatabase_Impl.this.a = _db;
        DeamonData_AppDatabase_Impl.this.u(_db);
        List _callbacks = DeamonData_AppDatabase_Impl.this.h;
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
        final HashMap<String, F.d_2.a_2> _columnsUser = new HashMap<String, F.d_2.a_2>(3);
        // The third argument is true exactly for NOT NULL columns, and the fourth is 1 only for
        // the primary key: uid gives true, 1 and first_name gives false, 0.
        _columnsUser.put("uid", new F.d_2.a_2("uid", "INTEGER", true, 1, null, 1));
        _columnsUser.put("first_name", new F.d_2.a_2("first_name", "TEXT", false, 0, null, 1));
        _columnsUser.put("last_name", new F.d_2.a_2("last_name", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysUser = new HashSet(0);
        // The CREATE statement declares no foreign keys or indices, so both sets stay empty to
        // match it.
        final HashSet _indicesUser = new HashSet(0);
        final F.d_2 _infoUser = new F.d_2("User", _columnsUser, _foreignKeysUser, _indicesUser);
        final F.d_2 _existingUser = F.d_2.a(_db, "User");
        // A missing or differing table fails validation, and the message shows both the expected
        // and the found layout.
        if (! _infoUser.equals(_existingUser)) {
          return new r_2.c_2(false, "User(ashy.earl.playerdeamon.data.DeamonData.User).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        return new r_2.c_2(true, null);
      }
    }, "30356705f25af0455433fcd88a5dc1a9", "64a1bd9c7d4ff1f33c05e4460d6f61c2");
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
    // Only User is tracked; room_master_table is left out.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "User");
  }

  @Override
  public List j(Map autoMigrationSpecs) {
    return new ArrayList();
  }

  @Override
  protected Map p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(dao.UserDao.class, dao.UserDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set o() {
    final HashSet<Class<?>> _autoMigrationSpecsSet = new HashSet<Class<?>>();
    return _autoMigrationSpecsSet;
  }

}
