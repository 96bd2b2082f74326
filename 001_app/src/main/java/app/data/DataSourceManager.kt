/*
 * Keeps a process-wide registry of DataSource objects keyed by name and answers web requests whose
 * URI host matches a registered name. A request first checks the mock map and returns stored text
 * if the full URL is mocked. Otherwise the matching source builds the response, and the request is
 * added to a history capped at MaxRecordCount and saved through HistoryStore. Stored history is
 * loaded when the manager is created and merged ahead of any newer records. Every registered
 * source reports changes to one inner listener, which relays them to the manager's own listeners.
 */
package app.data

import android.net.Uri
import android.util.Log
import android.webkit.WebResourceResponse
import app.core.Logger2
import app.core.ObserverList
import app.core.StringUtils
import app.dorsazo.client.HistoryStore
import ashy.earl.common.task.BinaryTask
import com.dorsazo.shell.CommandRegistry
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream

class DataSourceManager private constructor() {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls still create a single
         * instance.
         */
        private val instance = lazy { DataSourceManager() }
        @JvmStatic
        fun getInstance(): DataSourceManager {
            return instance.value
        }
        private const val TAG = "DataSourceManager"
        /**
         * When the history exceeds this count, the oldest records are removed first.
         */
        private const val MaxRecordCount = 10
        private const val HistoryKey = "datasource_history"

        @JvmStatic
        fun createMockResponse(text: String): WebResourceResponse {
            val header = HashMap<String, String>();
            header["Access-Control-Allow-Origin"] = "*";
            header["Access-Control-Allow-Methods"] = "GET, POST, PUT, DELETE, OPTIONS";
            header["Access-Control-Allow-Headers"] = "Content-Type, Authorization";
            val stream = ByteArrayInputStream(text.toByteArray());
            return WebResourceResponse("application/json",
                "utf-8", 200, "OK",
                header, stream);
        }
    }


    private val sources = HashMap<String, DataSource>()
    private val listeners = ObserverList<DataSource.ChangeListener>()
    /**
     * register attaches this one listener to every source, so each source event reaches all
     * listeners in the listeners list.
     */
    private val sourceListener = object :DataSource.ChangeListener {
        override fun onChanged(source: DataSource, newState: JSONObject?) {
            notifyUpdated(source, newState)
        }

        override fun onRemoved(source: DataSource, oldState: JSONObject) {
            notifyStateChanged(source, oldState)
        }
    }
    private val history = ArrayList<RequestRecord>()
    private val storage = HistoryStore.getInstance()
    /**
     * Keyed by the exact request URL string. Reads lock on the map itself, not on the manager.
     */
    private val mockResponses = HashMap<String, MockRst>();
    init {
        // DataCommand receives the same history list and mock map objects this manager uses.
        CommandRegistry.getInstance().addCommand(DataCommand(history, mockResponses));
        val serializer = ListSerializer(RequestRecord.serializer());
        // didGotInitHistory merges the loaded records into the in-memory history.
        storage.load(HistoryKey, storage.codec(serializer), BinaryTask(::didGotInitHistory, null, null))
    }
    /**
     * Cached result of getRegisterScript. register and unregister reset it to null so the next
     * call rebuilds it.
     */
    private var registerScript:String? = null

    fun addListener(listener: DataSource.ChangeListener): Boolean {
        StringUtils.checkThread()
        return this.listeners.add(listener);
    }

    @Synchronized
    fun getSource(name: String):DataSource? {
        return sources[name];
    }

    @Synchronized
    fun getSourceNames():Set<String> {
        return sources.keys;
    }

    /**
     * For sources "a" and "b", names is ["a","b"], and quote turns it into a JavaScript string
     * literal. The page therefore receives a string that it must parse as JSON, not an array.
     */
    fun getRegisterScript():String {
        run {
            val script = registerScript;
            if (script != null) {
                return script;
            }
        }
        val json = JSONArray();
        for (item in getSourceNames()) {
            json.put(item);
        };
        val names = json.toString();
        val script = "window.registerDataSource(" + JSONObject.quote(names) + ")";
        this.registerScript = script;
        return script;
    }

    // WARNING: not thread safe.
    val sourceList:Map<String, DataSource> get() {
        return sources
    }

    @Synchronized
    fun register(source: DataSource) {
        StringUtils.checkThread()
        // Registering a second source under a name already in use throws. The first source stays
        // registered.
        if (sources.get(source.sourceName) != null) {
            throw IllegalArgumentException("data source[${source.sourceName}] already register");
        }
        sources[source.sourceName] = source;
        source.setListener(this.sourceListener)
        this.registerScript = null;
    }

    fun removeListener(listener: DataSource.ChangeListener): Boolean {
        StringUtils.checkThread()
        return this.listeners.remove(listener);
    }

    data class MockRst(val url:String, val rst: String)

    /**
     * Returns null when the URI host has no registered source. Mocked URLs return their stored
     * text and are not recorded in the history.
     */
    fun handleRequest(url: String, reason: String): String? {
        val uri = Uri.parse(url);
        val source = synchronized(this) {
            sources[uri.host]
        } ?: return null;
        val mockRst = synchronized(mockResponses) {
            mockResponses[url]
        }
        if (mockRst != null) {
            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                val msg = "mock url:" + url + " -> " + mockRst.url;
                Logger2.debugThrowable(TAG, null, msg);
            }
            return mockRst.rst;
        }
        val rst = source.buildResponse(uri);
        Logger2.info(TAG, "request url:" + url);
        /**
         * A null response is recorded with size 0.
         */
        recordRequest(url, reason, rst ?: "");
        return rst;
    }

    @Synchronized
    fun unregister(source:DataSource) {
        StringUtils.checkThread()
        // Unregistering a name that is not registered throws, and the cached script is left
        // unchanged.
        if (sources.remove(source.sourceName) == null) {
            throw IllegalArgumentException("data source[${source.sourceName}] not register");
        }
        source.clearListener();
        this.registerScript = null;
    }

    private fun recordRequest(url:String, referer: String, rst: String) {
        val record = RequestRecord(System.currentTimeMillis(), url, referer, rst.length)
        // The copy is taken under the lock, so the save works on a snapshot that later additions
        // cannot change.
        val list = synchronized(this) {
            this.history.add(record);
            this.trimHistory();
            ArrayList(history)
        }

        val serializer = ListSerializer(RequestRecord.serializer());
        storage.save(HistoryKey, storage.codec(serializer), list, null)
    }

    // Returns true when the history had reached the limit and may have been trimmed.
    private fun trimHistory():Boolean {
        // At exactly 10 records this returns true without removing anything. With 12 records it
        // removes the 2 oldest and returns true.
        if (history.size < MaxRecordCount) {
            return false;
        }
        while (history.size > MaxRecordCount) {
            history.removeAt(0);
        }
        return true;
    }

    private fun didGotInitHistory(historyList: List<RequestRecord>?,
                                  error: Throwable?) {
        // A null list leaves the in-memory history unchanged.
        if (historyList == null) {
            return;
        }
        synchronized(this) {
            val exists = history.isNotEmpty();
            // Loaded records go in front, so the list stays oldest first and trimming drops stored
            // records before new ones.
            history.addAll(0, historyList);
            val trimmed = trimHistory();
            // If the history was empty and nothing was trimmed, memory now matches what was
            // stored, so no save is needed.
            if (exists || trimmed) {
                val list = ArrayList(history);
                val serializer = ListSerializer(RequestRecord.serializer());
                storage.save(DataSourceManager.HistoryKey,
                    storage.codec(serializer), list, null);
            }
        }
    }

    /**
     * Runs on whichever thread the source uses to report the event.
     */
    private fun notifyUpdated(source: DataSource, newState: JSONObject?) {
        for (item in listeners) {
            item.onChanged(source, newState);
        }
    }

    private fun notifyStateChanged(source: DataSource, oldState: JSONObject) {
        for (item in listeners) {
            item.onRemoved(source, oldState);
        }
    }

    /**
     * The default values let stored records that lack a field still decode.
     */
    @Serializable
    @SerialName("com.dorsazo.player.base.data.DataSourceManager.RequestRecord")
    internal data class RequestRecord(val time: Long = 0,
                                      val request: String = "",
                                      val reason: String = "",
                                      val rstSize: Int = 0);
}
