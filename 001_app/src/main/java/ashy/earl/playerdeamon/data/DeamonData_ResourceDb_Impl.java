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
 * Schema for resource, resource_link and resource_set. Each name must match across the create,
 * drop and validation steps and the tracker list.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeamonData_ResourceDb_Impl extends DeamonData$ResourceDb {
  @Override
  protected h_2 h(f_2 configuration) {
    final r_2 _openCallback = new r_2(configuration, new r_2.b_2(1) {
      @Override
      public void a(g_2 _db) {
        _db.o("CREATE TABLE IF NOT EXISTS `resource` (`id` INTEGER NOT NULL, `url` TEXT, `etag_modifytime` TEXT, `file_path` TEXT, `storage_type` INTEGER NOT NULL, `data_size` INTEGER NOT NULL, `data_time` INTEGER NOT NULL, `data_hash` TEXT, `mime_type` TEXT, `encoding` TEXT, `ref_count` INTEGER NOT NULL, `save_finish` INTEGER NOT NULL, `ttl` INTEGER NOT NULL, `md5` TEXT, PRIMARY KEY(`id`))");
        // resource_set_id and resource_id carry no foreign key, so deleting a resource or a set
        // leaves its link rows in place.
        _db.o("CREATE TABLE IF NOT EXISTS `resource_link` (`id` INTEGER NOT NULL, `resource_set_id` INTEGER NOT NULL, `resource_id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.o("CREATE TABLE IF NOT EXISTS `resource_set` (`id` INTEGER NOT NULL, `uri` TEXT, `version` TEXT, `owners` TEXT, `cache_state` INTEGER NOT NULL, `res_urls` TEXT, PRIMARY KEY(`id`))");
        _db.o("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id with INSERT OR REPLACE keeps a single row. The hash must stay equal to the
        // first literal passed after the callback.
        _db.o("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'af5db08bf3759cc8cc5babda98c139f3')");
      }

      @Override
      public void b(g_2 _db) {
        // With no foreign keys between the tables, the drop order does not matter, and IF EXISTS
        // skips any table that is absent.
        _db.o("DROP TABLE IF EXISTS `resource`");
        _db.o("DROP TABLE IF EXISTS `resource_link`");
        _db.o("DROP TABLE IF EXISTS `resource_set`");
        List _callbacks = DeamonData_ResourceDb_Impl.this.h;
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
        List _callbacks = DeamonData_ResourceDb_Impl.this.h;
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
        DeamonData_ResourceDb_Impl.this.a = _db;
        DeamonData_ResourceDb_Impl.this.u(_db);
        List _callbacks = DeamonData_ResourceDb_Impl.this.h;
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
        final HashMap<String, F.d_2.a_2> _columnsResource = new HashMap<String, F.d_2.a_2>(14);
        // storage_type, data_size, data_time, ref_count, save_finish and ttl are NOT NULL and take
        // true. Only id takes 1 as the key, matching the CREATE statement.
        _columnsResource.put("id", new F.d_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsResource.put("url", new F.d_2.a_2("url", "TEXT", false, 0, null, 1));
        _columnsResource.put("etag_modifytime", new F.d_2.a_2("etag_modifytime", "TEXT", false, 0, null, 1));
        _columnsResource.put("file_path", new F.d_2.a_2("file_path", "TEXT", false, 0, null, 1));
        _columnsResource.put("storage_type", new F.d_2.a_2("storage_type", "INTEGER", true, 0, null, 1));
        _columnsResource.put("data_size", new F.d_2.a_2("data_size", "INTEGER", true, 0, null, 1));
        _columnsResource.put("data_time", new F.d_2.a_2("data_time", "INTEGER", true, 0, null, 1));
        _columnsResource.put("data_hash", new F.d_2.a_2("data_hash", "TEXT", false, 0, null, 1));
        _columnsResource.put("mime_type", new F.d_2.a_2("mime_type", "TEXT", false, 0, null, 1));
        _columnsResource.put("encoding", new F.d_2.a_2("encoding", "TEXT", false, 0, null, 1));
        _columnsResource.put("ref_count", new F.d_2.a_2("ref_count", "INTEGER", true, 0, null, 1));
        _columnsResource.put("save_finish", new F.d_2.a_2("save_finish", "INTEGER", true, 0, null, 1));
        _columnsResource.put("ttl", new F.d_2.a_2("ttl", "INTEGER", true, 0, null, 1));
        _columnsResource.put("md5", new F.d_2.a_2("md5", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysResource = new HashSet(0);
        final HashSet _indicesResource = new HashSet(0);
        final F.d_2 _infoResource = new F.d_2("resource", _columnsResource, _foreignKeysResource, _indicesResource);
        // Tables are checked in the order resource, resource_link, resource_set. The first
        // mismatch returns, and the later tables go unchecked.
        final F.d_2 _existingResource = F.d_2.a(_db, "resource");
        if (! _infoResource.equals(_existingResource)) {
          return new r_2.c_2(false, "resource(ashy.earl.playerdeamon.data.DeamonData.Resource).\n"
                  + " Expected:\n" + _infoResource + "\n"
                  + " Found:\n" + _existingResource);
        }
        final HashMap<String, F.d_2.a_2> _columnsResourceLink = new HashMap<String, F.d_2.a_2>(3);
        _columnsResourceLink.put("id", new F.d_2.a_2("id", "INTEGER", true, 1, null, 1));
        // Both link columns are NOT NULL and so take true, with 0 because only id is the key.
        _columnsResourceLink.put("resource_set_id", new F.d_2.a_2("resource_set_id", "INTEGER", true, 0, null, 1));
        _columnsResourceLink.put("resource_id", new F.d_2.a_2("resource_id", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysResourceLink = new HashSet(0);
        final HashSet _indicesResourceLink = new HashSet(0);
        final F.d_2 _infoResourceLink = new F.d_2("resource_link", _columnsResourceLink, _foreignKeysResourceLink, _indicesResourceLink);
        final F.d_2 _existingResourceLink = F.d_2.a(_db, "resource_link");
        if (! _infoResourceLink.equals(_existingResourceLink)) {
          return new r_2.c_2(false, "resource_link(ashy.earl.playerdeamon.data.DeamonData.ResourceLink).\n"
                  + " Expected:\n" + _infoResourceLink + "\n"
                  + " Found:\n" + _existingResourceLink);
        }
        final HashMap<String, F.d_2.a_2> _columnsResourceSet = new HashMap<String, F.d_2.a_2>(6);
        _columnsResourceSet.put("id", new F.d_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsResourceSet.put("uri", new F.d_2.a_2("uri", "TEXT", false, 0, null, 1));
        _columnsResourceSet.put("version", new F.d_2.a_2("version", "TEXT", false, 0, null, 1));
        _columnsResourceSet.put("owners", new F.d_2.a_2("owners", "TEXT", false, 0, null, 1));
        // cache_state is the only NOT NULL column here besides id.
        _columnsResourceSet.put("cache_state", new F.d_2.a_2("cache_state", "INTEGER", true, 0, null, 1));
        _columnsResourceSet.put("res_urls", new F.d_2.a_2("res_urls", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysResourceSet = new HashSet(0);
        final HashSet _indicesResourceSet = new HashSet(0);
        final F.d_2 _infoResourceSet = new F.d_2("resource_set", _columnsResourceSet, _foreignKeysResourceSet, _indicesResourceSet);
        final F.d_2 _existingResourceSet = F.d_2.a(_db, "resource_set");
        if (! _infoResourceSet.equals(_existingResourceSet)) {
          return new r_2.c_2(false, "resource_set(ashy.earl.playerdeamon.data.DeamonData.ResourceSet).\n"
                  + " Expected:\n" + _infoResourceSet + "\n"
                  + " Found:\n" + _existingResourceSet);
        }
        // Reached only when all three tables match their expected layout.
        return new r_2.c_2(true, null);
      }
    }, "af5db08bf3759cc8cc5babda98c139f3", "1aa09cdede393fdce69f57e42e2061c6");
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
    // All three created tables are tracked; room_master_table is not.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "resource","resource_link","resource_set");
  }

  @Override
  public List j(Map autoMigrationSpecs) {
    // Returns a new empty list on each call, whatever map is passed.
    return new ArrayList();
  }

  @Override
  protected Map p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(dao.ResourceDao.class, dao.ResourceDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set o() {
    // Always empty, like the list returned by j.
    final HashSet<Class<?>> _autoMigrationSpecsSet = new HashSet<Class<?>>();
    return _autoMigrationSpecsSet;
  }

}
