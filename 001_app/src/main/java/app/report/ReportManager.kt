/*
 * Sends named JSON reports to the server through one of two ReportImpl back ends. updateImpl picks
 * ServiceReportImpl when the server client reports an old version and IpcReportImpl otherwise, and
 * it runs at creation and again on each server package change. The chosen impl reports connection
 * changes through callback into the connected flag. dispatch submits only while that flag is true,
 * and reports sent while disconnected are dropped, not queued.
 */
package app.report

import android.util.Log
import app.core.BaseService
import app.core.Logger2
import app.dorsazo.client.DorsazoServerClient
import org.json.JSONArray
import org.json.JSONObject

class ReportManager private constructor() {
    /**
     * A server package change can change the server version, so the back end is chosen again.
     */
    private val serverListener = BaseService.ServerPackageListener { updateImpl("server-pkg-changed") }

    private val callback = object : ReportCallback {
        override fun onConnectionChanged(connected: Boolean) {
            setConnected(connected)
        }
    }

    private lateinit var mReportImpl: ReportImpl
    /**
     * Guarded by this object's monitor: the impl's callback writes it and dispatch reads it,
     * possibly from different threads.
     */
    private var connected: Boolean = false

    private fun updateImpl(from: String) {
        val serverClient = DorsazoServerClient.getInstance()
        if (serverClient.isOldVersion) {
            // The isInitialized check keeps the first call from touching the lateinit field before
            // it is set.
            if (this::mReportImpl.isInitialized) {
                // An impl of the right type is kept, so repeated package events do not re-register
                // it.
                if (mReportImpl is ServiceReportImpl) {
                    return
                }
                // The old impl is unregistered first; unregistering nulls its callback, so it
                // stops changing connected.
                mReportImpl.unregister()
            }
            val impl = ServiceReportImpl()
            mReportImpl = impl
            impl.register(callback)
            if (Logger2.isLoggable("screen", Log.DEBUG)) {
                Logger2.debug("screen", null, "ContentValues~ updateImpl use old screen impl by $from")
            }
        } else {
            if (this::mReportImpl.isInitialized) {
                if (mReportImpl is IpcReportImpl) {
                    return
                }
                mReportImpl.unregister()
            }
            val impl = IpcReportImpl()
            mReportImpl = impl
            impl.register(callback)
            if (Logger2.isLoggable("screen", Log.DEBUG)) {
                Logger2.debug("screen", null, "ContentValues~ updateImpl use ipc screen impl by $from")
            }
        }
    }

    private fun setConnected(connected: Boolean) {
        synchronized(this) {
            // Repeated reports of the same state leave the flag as it is.
            if (this.connected == connected) {
                return
            }
            this.connected = connected
        }
    }

    fun report(key: String, content: String) {
        dispatch(key, content)
    }

    /**
     * The interactive engine's counts since its last report under "recommend_play_count": tasks
     * triggered and contents shown, with their records (time, and the content descriptions).
     */
    fun reportCounts(count: Int, descCount: Int, records: JSONArray?, descRecords: JSONArray?) {
        // org.json drops a key whose value is null, so reportCounts(2, 1, null, null) sends
        // {"count":2,"desc_count":1}.
        val json = JSONObject()
            .put("count", count)
            .put("desc_count", descCount)
            .put("records", records)
            .put("desc_records", descRecords)
        dispatch("recommend_play_count", json.toString())
    }

    /**
     * What the player shows now, under "playing_state": whether it plays, and the section id,
     * section type and play type of its item (PlaybackReporter).
     */
    fun setPlayingState(playing: Boolean, sectionId: Long, sectionType: String, playType: String) {
        val json = JSONObject()
            .put("playing", playing)
            .put("section_id", sectionId)
            .put("section_type", sectionType)
            .put("play_type", playType)
        dispatch("playing_state", json.toString())
    }

    /**
     * connected only turns true through a callback that is registered after mReportImpl is
     * assigned, so the lateinit field is set whenever submit is reached. submit's result is
     * ignored.
     */
    fun dispatch(key: String, content: String, policy: Int = 3) {
        val connected: Boolean
        synchronized(this) {
            // The flag is read under the lock, but submit runs outside it, so a slow IPC call does
            // not block setConnected.
            connected = this.connected
        }
        if (connected) {
            mReportImpl.submit(key, content, policy)
        }
    }

    companion object {
        /**
         * Created on first use; the lazy delegate runs the constructor only once.
         */
        private val sInstance: ReportManager by lazy {
            ReportManager()
        }

        @JvmStatic
        fun getInstance(): ReportManager {
            return sInstance
        }
    }

    init {
        DorsazoServerClient.runOnMainThread {
            // The listener is added only outside the server process.
            if (!DorsazoServerClient.isServerProcess) {
                DorsazoServerClient.getInstance().addServerPackageListener(serverListener)
            }

            updateImpl("init")
        }
    }

    interface ReportCallback {
        fun onConnectionChanged(connected: Boolean)
    }

    /**
     * register starts delivering connection changes to the callback and unregister stops them;
     * submit returns whether the report was handed to the server without an error.
     */
    interface ReportImpl {
        fun register(callback: ReportCallback)
        fun unregister()
        fun submit(key: String, content: String, policy: Int): Boolean
    }
}
