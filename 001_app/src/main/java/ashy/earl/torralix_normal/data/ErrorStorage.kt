/*
 * Stores typed records in a Room SQLite table and reads them back, with each record's content held
 * as a JSON string. Inserting an ErrorInfo with empty content fills it by encoding the record's
 * payload through a converter, which is cached per serializer. Loading decodes the newest rows of
 * one type, and trimToLimit prunes a type once it reaches a limit. Each public method first checks
 * that it runs on the db thread from AppContext, and the database is opened lazily on first use.
 */
package ashy.earl.torralix_normal.data

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.TaskExecutor
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import app.json.JsonCodec

class ErrorStorage private constructor() {
    
    companion object {
        /**
         * Lazy with default settings is synchronized, so only one instance is ever created.
         */
        private val sharedInstance by lazy { ErrorStorage() }
        
        @JvmStatic fun getInstance(): ErrorStorage = sharedInstance
    }
    
    /**
     * Casting the serializer to an Any? strategy lets this one converter class serve a serializer
     * of any record type.
     */
    @Suppress("UNCHECKED_CAST") class SerializingConverter(private val mSerializer: KSerializer<*>) : Converter {
        override fun encode(value: Any?) = JsonCodec.from(Json.Default).encodeToString(mSerializer as SerializationStrategy<Any?>, value)
        override fun decode(data: String) = JsonCodec.from(Json.Default).decodeFromString(mSerializer as DeserializationStrategy<Any?>, data)
    }
    
    interface Converter {
        fun encode(value: Any?): String?
        fun decode(data: String): Any?
    }
    
    @Serializable @Entity data class ErrorInfo(
        @PrimaryKey(autoGenerate = true) @JvmField var id: Long = 0,
        @JvmField var type: String = "",
        @JvmField var time: Long = 0,
        @JvmField var content: String = ""
    ) {
        /**
         * Excluded from both the table and the JSON form, so the payload survives only after
         * insertConverted encodes it into content.
         */
        @Ignore @Transient @JvmField var payload: Any? = null
    }
    
    @Dao abstract class ErrorDao {
        @Insert abstract fun insert(info: ErrorInfo): Long
        
        @Query("select * from ErrorInfo where type == :type order by id desc limit :limit") abstract fun queryByType(type: String, limit: Int): List<ErrorInfo>?
        
        @Query("select count(*) from ErrorInfo where type == :type") abstract fun countByType(type: String): Int
        
        /**
         * Unlike trimTypeTo, this ignores type and keeps the newest count rows across the whole
         * table.
         */
        @Query("delete from ErrorInfo where id not in (select id from ErrorInfo order by id desc limit :count)") abstract fun trimTo(count: Int)
        
        @Query("delete from ErrorInfo where type == :type and id not in (select id from ErrorInfo where type == :type order by id desc limit :count)") abstract fun trimTypeTo(type: String, count: Int)
    }
    
    @Database(entities = [ErrorInfo::class], version = 1, exportSchema = false) abstract class InnerDb : RoomDatabase() {
        abstract fun errorDao(): ErrorDao
    }
    
    private val dbThread = AppContext.dbThread()
    /**
     * Keyed by serializer instance, so repeated loads and inserts with the same serializer reuse
     * one converter.
     */
    private val converters = HashMap<KSerializer<*>, Converter>()
    
    /**
     * Unsynchronized lazy init; the db is only read after checkDbThread has passed.
     */
    private val db by lazy(LazyThreadSafetyMode.NONE) {
        Room.databaseBuilder(AppContext.context(), InnerDb::class.java, "error_db").build()
    }
    
    private fun getConverter(serializer: KSerializer<*>) = converters.getOrPut(serializer) { SerializingConverter(serializer) }
    
    private fun checkDbThread() {
        // Compares executor identity, not the thread, against the captured db executor.
        if (TaskExecutor.current() !== dbThread) {
            throw IllegalAccessException("This method must access in db thread, current is:${Thread.currentThread()}")
        }
    }
    
    fun loadConverted(type: String, limit: Int, convert: Converter): List<Any> {
        checkDbThread()
        val list = db.errorDao().queryByType(type, limit) ?: return emptyList()
        
        return ArrayList<Any>(list.size).apply {
            list.forEach {
                // A null decode result skips that row, so the returned list can be shorter than
                // the rows fetched.
                add(convert.decode(it.content) ?: return@forEach)
            }
        }
    }
    
    fun loadWithSerializer(type: String, limit: Int, serialer: KSerializer<*>): List<Any> = loadConverted(type, limit, getConverter(serialer))
    
    fun insertConverted(data: ErrorInfo, convert: Converter): Boolean {
        checkDbThread()
        var temp = data
        // Content that is already set wins and the payload is ignored; if encoding throws, the
        // record is still inserted with empty content.
        if (temp.content.isEmpty()) {
            temp.payload?.also {
                try {
                    temp = temp.copy(content = convert.encode(it).orEmpty())
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
        // Room returns the new row id, so any positive id counts as success.
        return db.errorDao().insert(temp) > 0
    }
    
    fun insertWithSerializer(data: ErrorInfo, serialer: KSerializer<*>): Boolean = insertConverted(data, getConverter(serialer))
    
    // Once the type reaches the limit, trims to a tenth of its count, but never below 5.
    fun trimToLimit(type: String, limit: Int) {
        checkDbThread()
        val errorDao = db.errorDao()
        
        val count = errorDao.countByType(type)
        // Example: with limit 30 and count 42, keepSize is 42 / 10 = 4, which is raised to 5 rows
        // kept.
        if (count < limit) return
        
        val keepSize = count / 10
        // The trimTypeTo query filters by type, so it keeps the newest rows of this type only.
        errorDao.trimTypeTo(type, if (keepSize < 5) 5 else keepSize)
    }
}
