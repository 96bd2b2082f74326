package app.dorsazo.client

import android.content.Context
import android.content.SharedPreferences
import app.json.JsonConverter
import app.task.ScheduledTask
import ashy.earl.common.task.Task
import ashy.earl.common.task.TaskExecutor
import com.dorsazo.player.base.app.AppContext
import ipc.IpcResultSink
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * The persisted key-value store of the player: strings under keys, and objects written through a
 * codec (a CacheKey) as text. The default store serves the process; a store with another name
 * (one per sub screen) keeps its own keys. Values live in the app's shared preferences, so a new
 * instance of a store gives back what an earlier one wrote.
 *
 * Sync calls work on any thread. The calls that take a task callback read on the store's thread
 * and post the callback, with (value, error) set, to the executor the call was made on.
 */
class HistoryStore(private val name: String) {

    @Volatile
    private var ready = false
    private val readyListeners = ArrayList<OnReadyListener>()

    private val prefs: SharedPreferences by lazy {
        AppContext.getContext().getSharedPreferences(PREFS_PREFIX + name, Context.MODE_PRIVATE)
    }

    init {
        worker.execute {
            prefs.all
            val listeners: List<OnReadyListener>
            synchronized(readyListeners) {
                ready = true
                listeners = ArrayList(readyListeners)
                readyListeners.clear()
            }
            listeners.forEach { it.onReady() }
        }
    }

    /** Runs the listener on the store's thread once the stored values are loaded. */
    fun runWhenReady(listener: OnReadyListener) {
        synchronized(readyListeners) {
            if (!ready) {
                readyListeners.add(listener)
                return
            }
        }
        worker.execute { listener.onReady() }
    }

    // ---- strings ----

    fun getString(key: String): String? = prefs.getString(key, null)

    fun get(key: String): String? = getString(key)

    fun getValue(key: String): String? = getString(key)

    /** A null value removes the key. */
    fun putString(key: String, value: String?) {
        val editor = prefs.edit()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        editor.apply()
    }

    @JvmOverloads
    fun put(key: String, value: String?, callback: WriteCallback? = null) = writeString(key, value, callback)

    @JvmOverloads
    fun putValue(key: String, value: String?, callback: WriteCallback? = null) = writeString(key, value, callback)

    @JvmOverloads
    fun write(key: String, value: String?, callback: WriteCallback? = null) = writeString(key, value, callback)

    fun save(key: String, value: String?, callback: WriteCallback?) = writeString(key, value, callback)

    fun saveValue(key: String, value: String?, callback: WriteCallback?) = writeString(key, value, callback)

    fun record(key: String, value: String?, callback: WriteCallback?) = writeString(key, value, callback)

    fun addEntry(key: String, value: String?, callback: WriteCallback?) = writeString(key, value, callback)

    private fun writeString(key: String, value: String?, callback: WriteCallback?) {
        putString(key, value)
        callback?.onWritten(key, null)
    }

    fun remove(vararg keys: String) {
        val editor = prefs.edit()
        keys.forEach { editor.remove(it) }
        editor.apply()
    }

    fun removeAll(keys: Array<String>) = remove(*keys)

    fun keys(): Set<String> = HashSet(prefs.all.keys)

    // ---- objects through a codec ----

    /** Null when the key is absent or empty; a value the codec can't read throws. */
    fun <T> getObject(key: String, codec: CacheKey<T>): T? {
        val text = getString(key)
        return if (text.isNullOrEmpty()) null else codec.decode(text)
    }

    fun <T> getObject(key: String, serializer: KSerializer<T>): T? = getObject(key, CacheKey(serializer))

    fun <T> get(key: String, codec: CacheKey<T>): T? = getObject(key, codec)

    fun <T> read(key: String, codec: CacheKey<T>): T? = getObject(key, codec)

    fun <T> read(key: String, serializer: KSerializer<T>): T? = getObject(key, CacheKey(serializer))

    fun <T> load(collection: String, codec: CacheKey<T>): T? = getObject(collection, codec)

    fun <T> load(key: String, serializer: KSerializer<T>): T? = getObject(key, CacheKey(serializer))

    fun <T> getValue(key: String, serializer: KSerializer<T>): T? = getObject(key, CacheKey(serializer))

    /** A null value, or one the codec writes as null, removes the key. */
    @JvmOverloads
    fun <T> putObject(key: String, codec: CacheKey<T>, value: T?, callback: WriteCallback? = null) {
        writeString(key, if (value == null) null else codec.encode(value), callback)
    }

    @JvmOverloads
    fun <T> put(key: String, codec: CacheKey<T>, value: T?, callback: WriteCallback? = null) =
        putObject(key, codec, value, callback)

    @JvmOverloads
    fun <T> save(collection: String, codec: CacheKey<T>, data: T?, callback: WriteCallback? = null) =
        putObject(collection, codec, data, callback)

    @JvmOverloads
    fun <T> save(key: String, serializer: KSerializer<T>, value: T?, callback: WriteCallback? = null) =
        putObject(key, CacheKey(serializer), value, callback)

    @JvmOverloads
    fun <T> write(key: String, codec: CacheKey<T>, value: T?, callback: WriteCallback? = null) =
        putObject(key, codec, value, callback)

    fun <T> writeWith(key: String, codec: CacheKey<T>, value: T?, callback: WriteCallback?) =
        putObject(key, codec, value, callback)

    fun <T> putValue(key: String, codec: CacheKey<T>, value: T?, callback: WriteCallback?) =
        putObject(key, codec, value, callback)

    /* A codec for a kotlinx serializer, under the names the callers ask for it. */
    fun <T> codec(serializer: KSerializer<T>): CacheKey<T> = CacheKey(serializer)

    fun <T> codecOf(serializer: KSerializer<T>): CacheKey<T> = CacheKey(serializer)

    fun <T> wrap(serializer: KSerializer<T>): CacheKey<T> = CacheKey(serializer)

    fun <T> wrapSerializer(serializer: KSerializer<T>): CacheKey<T> = CacheKey(serializer)

    fun <T> serializerAdapter(serializer: KSerializer<T>): CacheKey<T> = CacheKey(serializer)

    fun <T> createSerializer(serializer: KSerializer<T>): CacheKey<T> = CacheKey(serializer)

    fun <T> keyFor(serializer: KSerializer<T>): CacheKey<T> = CacheKey(serializer)

    // ---- async reads: the callback gets (value, error) ----

    fun read(key: String, callback: Task) = readAsync(callback) { getString(key) }

    fun register(key: String, callback: Task) = readAsync(callback) { getString(key) }

    fun registerCallback(key: String, callback: Task) = readAsync(callback) { getString(key) }

    fun <T> load(collection: String, codec: CacheKey<T>, callback: Task) =
        readAsync(callback) { getObject(collection, codec) }

    fun <T> read(key: String, codec: CacheKey<T>, callback: Task) = readAsync(callback) { getObject(key, codec) }

    fun <T> register(key: String, codec: CacheKey<T>, callback: Task) = readAsync(callback) { getObject(key, codec) }

    private fun readAsync(callback: Task, reader: () -> Any?) {
        val replyTo = TaskExecutor.current() ?: TaskExecutor.main()
        worker.execute {
            var value: Any? = null
            var error: Throwable? = null
            try {
                value = reader()
            } catch (e: Exception) {
                error = e
            }
            @Suppress("UNCHECKED_CAST")
            when (callback) {
                is ScheduledTask -> callback.setResult(value, error)
                is IpcResultSink<*, *, *> -> (callback as IpcResultSink<Any?, Any?, *>).setResult(value, error)
            }
            replyTo.post(callback)
        }
    }

    override fun toString() = "HistoryStore($name)"

    fun interface OnReadyListener {
        fun onReady()
    }

    fun interface WriteCallback {
        fun onWritten(key: String, error: Throwable?)
    }

    /**
     * Writes a value as text and reads it back: through a JsonConverter or a kotlinx serializer.
     * The names below are the ones the callers give it.
     */
    open class CacheKey<T> private constructor(
        private val encoder: (T) -> String?,
        private val decoder: (String) -> T?,
    ) {
        constructor(converter: JsonConverter<T>) : this(
            { converter.toJson(it)?.toString() },
            { converter.fromJson(JSONObject(it)) })

        constructor(serializer: KSerializer<T>) : this(
            { json.encodeToString(serializer, it) },
            { json.decodeFromString(serializer, it) })

        fun encode(value: T): String? = encoder(value)

        fun decode(text: String): T? = decoder(text)
    }

    open class JsonCacheKey<T>(converter: JsonConverter<T>) : CacheKey<T>(converter)
    class JsonCodec<T>(converter: JsonConverter<T>) : CacheKey<T>(converter)
    class ConverterKey<T>(converter: JsonConverter<T>) : CacheKey<T>(converter)
    class ConverterCacheKey<T>(converter: JsonConverter<T>) : CacheKey<T>(converter)
    class CodecKey<T>(converter: JsonConverter<T>) : CacheKey<T>(converter)
    class CodecWriter<T>(converter: JsonConverter<T>) : CacheKey<T>(converter)
    class HistoryCodec<T>(converter: JsonConverter<T>) : CacheKey<T>(converter)
    class DataConverter<T>(converter: JsonConverter<T>) : CacheKey<T>(converter)
    class SyncCache<T>(converter: JsonConverter<T>) : CacheKey<T>(converter)
    class Entry<T>(converter: JsonConverter<T>) : CacheKey<T>(converter)
    class Key<T>(converter: JsonConverter<T>) : CacheKey<T>(converter)
    class ScreenInfoKey<T>(serializer: KSerializer<T>) : CacheKey<T>(serializer)

    class JsonKey<T> : CacheKey<T> {
        constructor(converter: JsonConverter<T>) : super(converter)
        constructor(serializer: KSerializer<T>) : super(serializer)
    }

    object Factory {
        @JvmStatic
        fun create(): HistoryStore = getInstance()
    }

    companion object {
        private const val PREFS_PREFIX = "history_store_"
        private const val DEFAULT_NAME = "default"
        private val json = Json { ignoreUnknownKeys = true }
        private val worker: TaskExecutor by lazy { TaskExecutor.create("history-store") }
        private val defaultStore: HistoryStore by lazy { HistoryStore(DEFAULT_NAME) }

        @JvmStatic
        fun getInstance(): HistoryStore = defaultStore

        @JvmStatic
        fun get(): HistoryStore = defaultStore

        @JvmStatic
        fun getDefault(): HistoryStore = defaultStore

        @JvmStatic
        fun instance(): HistoryStore = defaultStore

        @JvmStatic
        fun create(): HistoryStore = defaultStore
    }
}
