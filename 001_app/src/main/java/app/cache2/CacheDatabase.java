/*
 * Stores cache metadata in SQLite, in three tables: resources (one row per cached file), resource
 * sets (pages or packages, each with an owner list and a URL list), and a link table joining them.
 * Triggers keep Resource.ref_count equal to the number of link rows naming that resource. Deleting
 * a set removes its links, which in turn lowers the counts. Reads turn cursor rows into
 * ResourceInfo, ResourceSet and ResourceLink through their cursor constructors, and writes use
 * their toContentValues. setConverter must be called before a database at version 2 or lower is
 * opened, because the upgrade rewrites set data with it.
 */
package app.cache2;

import android.util.Log;
import app.core.Logger2;
import app.resource.DataConverter;
import app.resource.ResourceInfo;
import app.resource.ResourceLink;
import app.resource.ResourceSet;
import app.resource.StorageInfo;
import collection.LongSparseMap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Opens the database file "CacheDb" at schema version 4; every query and write here goes through
 * getWritableDatabase, reads included.
 */
public final class CacheDatabase extends SQLiteOpenHelper {

    /**
     * 资源表名
     */
    private static final String TABLE_RES = "Resource";
    /**
     * 表(网页或者是资源包) 名
     */
    private static final String TABLE_SET = "ResourceSet";
    /**
     * 资源与表关联表名
     */
    private static final String TABLE_RES_LNK = "ResourceLink";

    /**
     * Used only by onUpgrade when migrating from version 2 or lower; it is static so it can be set
     * before the helper opens the database, and if it is still null when set rows exist, convert
     * throws a NullPointerException during the upgrade.
     */
    private static DataConverter converter;

    public static void setConverter(DataConverter conv) {
        converter = conv;
    }


    CacheDatabase(Context context) {
        super(context, "CacheDb", null, 4);
    }

    /**
     * Builds the version 4 schema directly, so a fresh install never runs onUpgrade; md5 and
     * raw_headers, which upgrades add later, are already part of the Resource table here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建Resource表。
        String sql1 = String.format(Locale.CHINA, "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s INTEGER DEFAULT 0, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT)",
                TABLE_RES, "_id", "url", "etag_modifytime", "file_path", "storage_type", "data_size", "data_time", "data_hash", "mime_type", "encoding", "ref_count", "save_finish", "ttl", "md5", "raw_headers");
        // 创建页面表。
        String sql2 = String.format(Locale.CHINA, "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT)", TABLE_SET, "_id", "uri", "version", "owners", "cache_state", "data_type", "data");
        // 创建页面与资源关联表。
        String sql3 = String.format(Locale.CHINA, "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER)", TABLE_RES_LNK, "_id", "resource_set_id", "resource_id");
        // When a set row is deleted, all link rows with that resource_set_id are removed, and each
        // of those deletions then runs page_resource_delete, so deleting one set lowers the count
        // of every resource it linked.
        String sql4 = String.format(Locale.CHINA, "CREATE TRIGGER page_delete AFTER DELETE ON %s BEGIN DELETE FROM %s where %s=old.%s;END; ", TABLE_SET, TABLE_RES_LNK, "resource_set_id", "_id");
        // Sets the linked resource's ref_count to its current value minus one, e.g. 2 becomes 1
        // when one of its two links is removed; nothing stops the value going below zero, and a
        // missing resource row simply matches nothing.
        String sql5 = String.format(Locale.CHINA, "CREATE TRIGGER page_resource_delete AFTER DELETE ON %s BEGIN UPDATE %s SET %s=(SELECT %s FROM %s where %s=old.%s limit 1)-1 where %s=old.%s;END; ", TABLE_RES_LNK, TABLE_RES, "ref_count", "ref_count", TABLE_RES, "_id", "resource_id", "_id", "resource_id");
        // Each new link adds one to the resource's ref_count, which starts at the column default
        // of 0, so a resource linked from three sets reads 3.
        String sql6 = String.format(Locale.CHINA, "CREATE TRIGGER page_resource_add AFTER INSERT ON %s BEGIN UPDATE %s SET %s=(SELECT %s FROM %s where %s=new.%s limit 1)+1 where %s=new.%s;END; ", TABLE_RES_LNK, TABLE_RES, "ref_count", "ref_count", TABLE_RES, "_id", "resource_id", "_id", "resource_id");
        // The six statements are formatted even when logging is off; only the debug output is
        // skipped.
        if (Logger2.isLoggable("cache", Log.DEBUG)) {
            Logger2.debugFormat("cache", "%s~ onCreate- %s", "CacheDb", sql1);
            Logger2.debugFormat("cache", "%s~ onCreate- %s", "CacheDb", sql2);
            Logger2.debugFormat("cache", "%s~ onCreate- %s", "CacheDb", sql3);
            Logger2.debugFormat("cache", "%s~ onCreate- %s", "CacheDb", sql4);
            Logger2.debugFormat("cache", "%s~ onCreate- %s", "CacheDb", sql5);
            Logger2.debugFormat("cache", "%s~ onCreate- %s", "CacheDb", sql6);
        }
        // Tables must exist before the triggers, since each CREATE TRIGGER names a table with ON;
        // running the statements in another order fails the create.
        db.execSQL(sql1);
        db.execSQL(sql2);
        db.execSQL(sql3);
        db.execSQL(sql4);
        db.execSQL(sql5);
        db.execSQL(sql6);
    }

    /**
     * Steps are cumulative: each block tests oldVersion <= n rather than equality, so a version 1
     * database runs all three blocks in order and reaches version 4.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 databases lack the md5 column that onCreate now creates.
        if (oldVersion <= 1) {
            String sql1 = String.format(Locale.CHINA, "ALTER TABLE %s ADD COLUMN %s TEXT;",
                    TABLE_RES, "md5");
            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.debugFormat("cache", "%s~ onUpgrade- %s", "CacheDb", sql1);
            }
            db.execSQL(sql1);
        }
        // Rewrites every set's data through the converter, which maps the old data_type plus data
        // text to a URL array; the result is stored joined, with data_type set to -1.
        if (oldVersion <= 2) {
            Cursor c = db.query(TABLE_SET,
                    new String[]{"_id", "data", "data_type"},
                    null, null, null, null, null);
            final DataConverter dataConverter = converter;
            // One ContentValues is reused for every row; both keys are overwritten on each pass,
            // so no value carries over from the previous row.
            final ContentValues values = new ContentValues();
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String dat = c.getString(1);
                String[] da2 = dataConverter.convert(c.getInt(2), dat);
                Logger2.debugFormat("cache", "covert data, old:%s, new:%s", dat, da2);
                values.put("data_type", -1);
                values.put("data", ResourceSet.joinUrls(da2));
                // A set whose data converts to nothing is dropped; that delete fires page_delete,
                // so its links go too and the linked resources' counts drop.
                if (da2 == null || da2.length == 0) {
                    db.delete(TABLE_SET, "_id=" + id, null);
                } else {
                    db.update(TABLE_SET, values, "_id=" + id, null);
                }
            }

            c.close();
        }
        // Version 3 and older databases gain raw_headers, which onCreate also defines.
        if (oldVersion <= 3) {
            String sql1 = String.format(Locale.CHINA, "ALTER TABLE %s ADD COLUMN %s TEXT;",
                    TABLE_RES, "raw_headers");
            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.debugFormat("cache", "%s~ onUpgrade- %s", "CacheDb", sql1);
            }
            db.execSQL(sql1);
        }
    }

    /**
     * A storageType of -1 means no filter and returns every resource row. Any other value matches
     * storage_type exactly. The empty result is the immutable Collections.emptyList, so callers
     * must not add to it.
     */
    List getResourcesByStorageType(int storageType) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor;
        if (storageType == -1) {
            cursor = db.query(TABLE_RES, null, null, null, null, null, null);
        } else {
            cursor = db.query(TABLE_RES, null, "storage_type =?", new String[]{String.valueOf(storageType)}, null, null, null);
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return Collections.emptyList();
        }
        List ret = new ArrayList(cursor.getCount());
        while (cursor.moveToNext()) {
            ResourceInfo info = new ResourceInfo(cursor);
            ret.add(info);
        }
        cursor.close();
        if (Logger2.isLoggable("cache", Log.DEBUG)) {
            Logger2.verboseFormat("cache", "%s~ getResourcesByStorageType, storageType:%s, result:%d resources", "CacheDb", StorageInfo.typeToString(storageType), ret.size());
        }
        return ret;
    }

    /**
     * Same as getResourcesByStorageType(-1) without the log line; rows come back in the table's
     * own order.
     */
    List getAllResources() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_RES, null, null, null, null, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return Collections.emptyList();
        }
        List ret = new ArrayList(cursor.getCount());
        while (cursor.moveToNext()) {
            ResourceInfo info = new ResourceInfo(cursor);
            ret.add(info);
        }
        cursor.close();
        return ret;
    }

    /**
     * Builds an IN list from the ids, e.g. {3, 7} becomes "3,7,", and the trailing comma is then
     * cut off. The early return for null or empty input also keeps deleteCharAt from running on an
     * empty builder. Duplicate ids still match each row once, and results do not follow the input
     * order.
     */
    public List getResourcesByIds(long[] resourceIds) {
        if (resourceIds != null && resourceIds.length != 0) {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder builder = new StringBuilder();
            for (long resourceId : resourceIds) {
                builder.append(resourceId);
                builder.append(",");
            }
            builder.deleteCharAt(builder.length() - 1);
            Cursor cursor = db.query(TABLE_RES, null, BaseColumns._ID + " in (" + builder + ")", null, null, null, null);
            if (cursor.getCount() == 0) {
                cursor.close();
                return Collections.emptyList();
            }
            List ret = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                ResourceInfo info = new ResourceInfo(cursor);
                ret.add(info);
            }
            cursor.close();
            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.verboseFormat("cache", "%s~ getResources, resourceIds:%s, result:%s", "CacheDb", Arrays.toString(resourceIds), ret);
            }
            return ret;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Ids of zero or below never exist, since AUTOINCREMENT starts at 1, so those calls return
     * without querying. The subquery selects every resource with a link row for this set.
     */
    public List getResourcesBySetId(long resourceSetId) {
        if (resourceSetId <= 0L) {
            return Collections.emptyList();
        }
        SQLiteDatabase db = getWritableDatabase();
        String SQL = "SELECT * FROM %s WHERE %s in (SELECT %s FROM %s WHERE %s=%d);";
        String sql = String.format(Locale.CHINA, SQL, TABLE_RES, BaseColumns._ID, "resource_id", TABLE_RES_LNK, "resource_set_id", resourceSetId);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return Collections.emptyList();
        }
        List ret = new ArrayList(cursor.getCount());
        while (cursor.moveToNext()) {
            ResourceInfo info = new ResourceInfo(cursor);
            ret.add(info);
        }
        cursor.close();
        if (Logger2.isLoggable("cache", Log.DEBUG)) {
            Logger2.verboseFormat("cache", "%s~ getResources, resourceSetId:%d, result:%s", "CacheDb", resourceSetId, ret);
        }
        return ret;
    }

    /**
     * Unlike getResourcesBySetId there is no check on the id; an unknown set gives an empty array,
     * never null, because the array is sized from the cursor count.
     */
    long[] getResourceIdsBySetId(long resourceSetId) {
        SQLiteDatabase db = getWritableDatabase();
        String SQL = "SELECT %s FROM %s WHERE %s in (SELECT %s FROM %s WHERE %s=%d);";
        String sql = String.format(Locale.CHINA, SQL, BaseColumns._ID, TABLE_RES, BaseColumns._ID, "resource_id", TABLE_RES_LNK, "resource_set_id", resourceSetId);
        Cursor cursor = db.rawQuery(sql, null);
        long[] ret = new long[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            ret[i++] = cursor.getInt(0);
        }

        cursor.close();
        if (Logger2.isLoggable("cache", Log.DEBUG)) {
            Logger2.verboseFormat("cache", "%s~ getResourceIds, resourceSetId:%d, result:%s", "CacheDb", resourceSetId, Arrays.toString(ret));
        }
        return ret;
    }


    /**
     * Runs one query per resource and maps each resource id to its linked sets as "uri-version"
     * strings, e.g. uri "home" with version "2" gives "home-2". An unlinked resource maps to null
     * rather than an empty list. A resource listed twice is looked up twice, and the second result
     * overwrites the first. Null or empty input returns a new empty map.
     */
    LongSparseMap getResourceSetUris(List resources) {
        if (resources != null && !resources.isEmpty()) {
            SQLiteDatabase db = getWritableDatabase();
            String sqlTmpl = "select %s, %s from %s where %s in (select %s from %s where %s=%d)";
            LongSparseMap linkedSetMap = new LongSparseMap();
            for (Object r : resources) {
                ResourceInfo resource = (ResourceInfo) r;
                String sql = String.format(Locale.CHINA, sqlTmpl, "uri", "version", TABLE_SET, BaseColumns._ID, "resource_set_id", TABLE_RES_LNK, "resource_id", resource.id);
                Cursor c = db.rawQuery(sql, null);
                int count = c.getCount();
                if (count > 0) {
                    List sets = new ArrayList(count);
                    while (c.moveToNext()) {
                        sets.add(c.getString(0) + "-" + c.getString(1));
                    }
                    linkedSetMap.put(resource.id, sets);
                } else {
                    linkedSetMap.put(resource.id, null);
                }
                c.close();
            }
            return linkedSetMap;
        } else {
            return new LongSparseMap(1);
        }
    }

    /**
     * The order clause also carries the LIMIT; returns null when no row has that id.
     */
    ResourceInfo getResourceById(long resId) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_RES, null, "_id =?", new String[]{String.valueOf(resId)}, null, null, "_id desc limit 1");
        ResourceInfo info = cursor.moveToNext() ? new ResourceInfo(cursor) : null;
        cursor.close();
        if (Logger2.isLoggable("cache", Log.DEBUG)) {
            Logger2.verboseFormat("CacheDb", "getResourceById, id:%d, result:%s", resId, info);
        }
        return info;
    }

    /**
     * Each row becomes a ResourceSet through its cursor constructor; an empty table returns the
     * immutable empty list.
     */
    List getAllResourceSets() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_SET, null, null, null, null, null, null, null);
        int count = cursor.getCount();
        if (count == 0) {
            cursor.close();
            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.verboseFormat("cache", "%s~ getAllResourceSets, result:0 result", "CacheDb");
            }
            return Collections.emptyList();
        }
        List list = new ArrayList(count);
        while (cursor.moveToNext()) {
            ResourceSet ls = new ResourceSet(cursor);
            list.add(ls);
        }
        cursor.close();
        if (Logger2.isLoggable("cache", Log.DEBUG)) {
            Logger2.verboseFormat("cache", "%s~ getAllResourceSets, result:%s", "CacheDb", list);
        }
        return list;
    }

    /**
     * Returns the raw link rows; each row means one unit of some resource's ref_count.
     */
    List getAllResourceLinks() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_RES_LNK, null,
                null, null, null, null,
                null, null);
        int count = cursor.getCount();
        if (count == 0) {
            cursor.close();
            return Collections.emptyList();
        }
        List list = new ArrayList(count);
        while (cursor.moveToNext()) {
            ResourceLink l = new ResourceLink(cursor);
            list.add(l);
        }
        cursor.close();
        return list;
    }

    /**
     * A path counts as in use only while some row with that file_path has ref_count above zero.
     * Rows with a count of 0 do not block it, so a path whose only rows have lost their links
     * returns true. A null or empty path returns false.
     */
    public boolean isFilePathUnused(String filePath) {
        if (TextUtils.isEmpty(filePath)) return false;
        SQLiteDatabase db = getWritableDatabase();
        String selection = "file_path=? AND ref_count>0";
        Cursor cursor = db.query(TABLE_RES, new String[]{BaseColumns._ID},
                selection, new String[]{filePath},
                null, null, null, null);
        int count1 = cursor.getCount();
        cursor.close();
        return count1 <= 0;
    }

    /**
     * An id of 0 marks a set not yet stored. Insert returns a new ResourceSet carrying the
     * generated id (-1 if SQLiteDatabase.insert fails), while update writes by id and returns the
     * same object it was given.
     */
    ResourceSet addOrUpdateResourceSet(ResourceSet resourceSet) {
        ContentValues values = resourceSet.toContentValues();
        SQLiteDatabase db = getWritableDatabase();
        if (resourceSet.id == 0) {
            long id = db.insert(TABLE_SET, null, values);
            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.verboseFormat("cache", "%s~ addOrUpdateResourceSet-insert:%s", "CacheDb", resourceSet.toString());
            }
            return new ResourceSet(id, resourceSet.uri, resourceSet.version, resourceSet.owners, resourceSet.cacheState, resourceSet.resUrls);
        } else {
            db.update(TABLE_SET, values, "_id=?", new String[]{String.valueOf(resourceSet.id)});
            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.verboseFormat("cache", "%s~ addOrUpdateResourceSet-update:%s", "CacheDb", resourceSet.toString());
            }
            return resourceSet;
        }
    }

    /**
     * Only new links are accepted, and any nonzero id throws. Exactly one row may join a resource
     * and a set, so the method counts existing matches first. With none, it inserts, which fires
     * page_resource_add, and stores the new id on the passed link. With one, it returns false and
     * leaves the counts alone. With more, it throws, since each extra row would count the resource
     * again.
     */
    boolean addResourceLink(ResourceLink resourceLink) {
        ContentValues values = resourceLink.toContentValues();
        SQLiteDatabase db = getWritableDatabase();

        if (resourceLink.id == 0) {
            String selection = "resource_id=" + resourceLink.resourceId + " and resource_set_id=" + resourceLink.resourceSetId;
            Cursor cursor = db.query(TABLE_RES_LNK, null, selection, null, null, null, null);
            int result = cursor.getCount();
            cursor.close();
            switch (result) {
                case 0:
                    // 添加新链接
                    long id = db.insert(TABLE_RES_LNK, null, values);
                    resourceLink.id = id;
                    if (Logger2.isLoggable("cache", Log.DEBUG)) {
                        Logger2.verboseFormat("cache", "%s~addResourceLink:%s", "CacheDb", resourceLink.toString());
                    }
                    return true;
                case 1:
                    if (Logger2.isLoggable("cache", Log.DEBUG)) {
                        Logger2.verboseFormat("cache", "%s~addResourceLink-already linked:%s", "CacheDb", resourceLink);
                    }
                    return false;
                default:
                    throw new IllegalStateException("set[" + resourceLink.resourceSetId + "] link resource[" + resourceLink.resourceId + "] " + result + " times!");
            }

        } else {
            throw new IllegalArgumentException("new link db id not 0!");
        }

    }

    /**
     * Deleting the set row fires page_delete, which removes the set's links and decrements each
     * linked resource; a null set is ignored.
     */
    public void deleteResourceSet(ResourceSet resourceSet) {
        if (resourceSet == null) return;
        SQLiteDatabase db = getWritableDatabase();
        String TMPL = "%s in (%d)";
        String selection = String.format(Locale.CHINA, TMPL, BaseColumns._ID, resourceSet.id);
        int delete = db.delete(TABLE_SET, selection, null);
        if (Logger2.isLoggable("cache", Log.DEBUG)) {
            Logger2.verboseFormat("cache", "%s~ deleteResourceSet, id:%d, delete %d lines", "CacheDb", resourceSet.id, delete);
        }
    }

    /**
     * Same query as one step of getResourceSetUris, but a resource with no sets yields an empty
     * list instead of null.
     */
    List getLinkedSetsUri(long resourceId) {
        SQLiteDatabase db = getWritableDatabase();
        final String SQL = "select %s, %s from %s where %s in (select %s from %s where %s=%d)";
        String sql = String.format(Locale.CHINA, SQL, "uri", "version", TABLE_SET, BaseColumns._ID, "resource_set_id", TABLE_RES_LNK, "resource_id", resourceId);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return Collections.emptyList();
        }
        List ret = new ArrayList(cursor.getCount());
        while (cursor.moveToNext()) {
            ret.add(cursor.getString(0) + "-" + cursor.getString(1));
        }
        cursor.close();
        if (Logger2.isLoggable("cache", Log.DEBUG)) {
            Logger2.verboseFormat("cache", "%s~ getLinkedSetsUri, resourceId:%d, rst:%s", "CacheDb", resourceId, ret);
        }
        return ret;
    }

    /**
     * Removing the link fires page_resource_delete, lowering the resource's ref_count by one per
     * deleted row. Returns true only if a row was deleted, and ids of zero or below return false
     * without touching the database.
     */
    boolean deleteResourceLink(long resourceId, long resourceSetId) {
        if (resourceId > 0L && resourceSetId > 0L) {
            SQLiteDatabase db = getWritableDatabase();
            String where = "resource_id = " + resourceId + " AND resource_set_id = " + resourceSetId;
            int delete = db.delete(TABLE_RES_LNK, where, null);
            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.verboseFormat("cache", "%s~ deleteResourceLink, resoruceId:%d, resourceSetId:%d, delete %d lines", "CacheDb", resourceId, resourceSetId, delete);
            }
            return delete > 0;
        } else {
            return false;
        }
    }

    /**
     * Works on a copy of the owner set, so reSet itself is not changed. If removing the owner
     * leaves no owners, the set row is deleted, its links and counts follow through the triggers,
     * and null is returned. Otherwise only the owners column is updated, and a new ResourceSet
     * with the reduced owner list is returned. An owner not in the set leaves the list the same,
     * but it is still written back.
     */
    ResourceSet deleteResourceSetForOwner(ResourceSet reSet, String owner) {
        SQLiteDatabase db = getWritableDatabase();
        HashSet owners = new HashSet(reSet.getOwnerSet());
        owners.remove(owner);
        final String where = BaseColumns._ID + "=?";
        if (owners.isEmpty()) {
            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.verboseFormat("cache", "%s~deleteResourceSetForOwner[%s], delete %s-%s", "CacheDb", owner, reSet.uri, reSet.version);
            }
            db.delete(TABLE_SET, where, new String[]{String.valueOf(reSet.id)});
            return null;
        } else {
            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.verboseFormat("cache", "%s~deleteResourceSetForOwner[%s], update %s-%s [%s] to [%s]", "CacheDb", owner, reSet.uri, reSet.version, reSet.owners, ResourceSet.joinOwners(owners));
            }
            ContentValues values = reSet.ownersContentValues(owners);
            db.update(TABLE_SET, values, where, new String[]{String.valueOf(reSet.id)});
            return new ResourceSet(reSet.id, reSet.uri, reSet.version, ResourceSet.joinStrings(owners), reSet.cacheState, reSet.resUrls);
        }
    }

    /**
     * A URL can have several rows; the highest _id, the one inserted last, wins, and null means no
     * row has that URL.
     */
    ResourceInfo getLastResourceByUrl(String url) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_RES, null, "url =?", new String[]{url}, null, null, "_id desc limit 1");
        ResourceInfo info = cursor.moveToNext() ? new ResourceInfo(cursor) : null;
        cursor.close();

        if (Logger2.isLoggable("cache", Log.DEBUG)) {
            Logger2.verboseFormat("cache", "%s~ getLastResource, url:%s, result:%s", "CacheDb", url, info);
        }
        return info;
    }

    /**
     * An id of 0 means insert; the returned copy gets the generated id and a ref count of 0,
     * because no link points at a fresh row yet.
     */
    ResourceInfo addOrUpdateResource(ResourceInfo resInfo) {
        ResourceInfo newInfo = resInfo;
        ContentValues values = newInfo.toContentValues();
        SQLiteDatabase db = getWritableDatabase();
        String where = BaseColumns._ID + "=?";
        if (resInfo.id == 0) {
            long id = db.insert(TABLE_RES, null, values);
            newInfo = resInfo.builder().setId(id).setRefCount(0).build();
            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.verboseFormat("cache", "%s~ addOrUpdateResource-insert:%s", "CacheDb", newInfo.toString());
            }
            return newInfo;
        } else {
            // On update the caller's ref count may be stale, since triggers change ref_count
            // whenever links are added or removed. The column is read back after the write so the
            // returned copy reflects the database.
            db.update(TABLE_RES, values, where, new String[]{String.valueOf(resInfo.id)});

            Cursor c = db.query(TABLE_RES, new String[]{"ref_count"},
                    BaseColumns._ID + " =?", new String[]{String.valueOf(newInfo.id)},
                    null, null, "_id desc limit 1");
            // 重新返回最新的ref。
            if (c.moveToNext()) {
                // If the row no longer exists, the read finds nothing and the method returns
                // resInfo with its own ref count unchanged.
                int newRef = c.getInt(0);
                newInfo = resInfo.builder().setRefCount(newRef).build();
            }
            c.close();

            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.verboseFormat("cache", "%s~ addOrUpdateResource-update:%s", "CacheDb", newInfo.toString());
            }
            return newInfo;
        }
    }

    /**
     * Ids are joined the same way as in getResourcesByIds, e.g. ids 4 and 9 give "4,9". No trigger
     * is defined on the Resource table, so link rows that name these resources are left in place.
     */
    void deleteResources(List list) {
        if (list == null || list.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();

        StringBuilder builder = new StringBuilder();
        for (Object r : list) {
            ResourceInfo resInfo = (ResourceInfo) r;
            builder.append(resInfo.id).append(",");
        }
        builder.deleteCharAt(builder.length() - 1);

        final String SQL = "%s in (%s)";
        String where = String.format(Locale.ENGLISH, SQL, BaseColumns._ID, builder);
        int delete = db.delete(TABLE_RES, where, null);
        if (Logger2.isLoggable("cache", Log.DEBUG)) {
            Logger2.verboseFormat("CacheDb", "%s~ deleteResources, ids:%s, delete %d lines", "CacheDb", builder, delete);
        }
    }

    /**
     * Deletes a single row by id; a null resource is ignored. As with deleteResources, links that
     * name this resource are not removed.
     */
    void deleteResource(ResourceInfo resource) {
        if (resource == null) return;
        SQLiteDatabase db = getWritableDatabase();
        final String Tmpl = "%s = %d";
        String where = String.format(Locale.ENGLISH, Tmpl, BaseColumns._ID, resource.id);
        int delete = db.delete(TABLE_RES, where, null);

        if (Logger2.isLoggable("cache", Log.DEBUG)) {
            Logger2.verboseFormat("CacheDb", "%s~ deleteResource, id:%d, delete %d lines", "CacheDb", resource.id, delete);
        }
    }

}
