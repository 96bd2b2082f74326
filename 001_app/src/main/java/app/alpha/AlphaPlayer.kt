/*
 * Plays extra alpha items one at a time. A config entry turns the feature on and registers its
 * videos as a cache resource set. An IM control message or a config change then fetches a list of
 * items over JSON-RPC. Each item waits in a FIFO queue until nothing is playing and the owner's
 * cache has an index entry. Saved state is read on the io executor and applied on the main
 * executor, which also attaches the listeners. finishPlay records each result in a capped,
 * persisted history, reports it and starts the next item.
 */
package app.alpha

import android.os.SystemProperties
import android.util.Log
import app.cache2.CacheManager2
import app.cache2.ResourceSetParams
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import app.im.ImClient
import app.im.MessageListener
import app.dorsazo.client.HistoryStore
import app.monitor.LoaderListenerAdapter
import app.screen2.ConfigObserver
import app.screen2.ScreenClient
import app.util.NetUtils
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import com.dorsazo.data.ConfigInfo
import com.dorsazo.net.NetCoreException
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import com.dorsazo.shell.CommandRegistry
import com.dorsazo.shell.ShellCommand
import com.dorsazo.shell.ShellCommand.CmdArgs
import com.dorsazo.shell.ShellCommand.CmdReporter
import java.util.LinkedList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

class AlphaPlayer : AppBase() {
    /**
     * Item now playing; null lets playNext advance, and finishPlay matches it by identity so a
     * stale callback is ignored.
     */
    private var currentPlay: GetAlphasRequest.ExtraAlpha? = null
    /**
     * Counter persisted as app-alpha-version; its value before each increment names the newest
     * resource set.
     */
    private var version: Long = 0
    private var enabled = false
    /**
     * Set whenever a fetch is wanted and cleared only when requestConfig actually starts one, so a
     * request that arrives during a fetch runs after that fetch ends.
     */
    private var needsRefresh = false
    /**
     * Non-null while a GetAlphasRequest is in flight, which keeps fetches to one at a time.
     */
    private var loadTask: Task? = null
    private val playerController = PagePlayer.instance

    private var cache = CacheManager2.getInstance().getOwnerCache(OWNER_ID)
    /**
     * Last video list taken from config, compared against each new config to detect a change.
     */
    private var videoList = ArrayList<String>()

    private val pendingQueue = LinkedList<GetAlphasRequest.ExtraAlpha>()
    private val singleController = ExtraAlphaScheduler()
    private val configManager = ScreenClient.getInstance()
    private val storage = HistoryStore.getInstance()
    /**
     * Play history, newest first, mirrored to storage under app-alpha-history.
     */
    private val history = LinkedList<History>()

    companion object Holder {
        @get:JvmName("lazyInstance")
        private val instance: AlphaPlayer by lazy { AlphaPlayer() }

        @JvmStatic
        fun get() = instance

        @JvmStatic
        fun getInstance(): AlphaPlayer = instance

        // Reads the saved state on the io executor, then applies it on the main one (the listeners
        // it adds are main-thread only)
        private fun buildInitTask(player: AlphaPlayer): SupplierTask<*> {
            // Runs on the io thread; a missing or non-numeric saved version falls back to 0.
            val prevVersion = player.storage.getString("app-alpha-version") ?: "0"
            val version = prevVersion.toLongOrNull() ?: 0
            val history = player.storage.getValue("app-alpha-history", ListSerializer(History.serializer())) ?: emptyList()
            return AppContext.getTaskExecutor().postTask(SupplierTask {
                applyInitState(player, version, history)
            })
        }

        // Runs on the main executor, so listeners are attached only after the saved version and
        // history are in place.
        private fun applyInitState(player: AlphaPlayer, savedVersion: Long, list: List<History>) {
            player.version = savedVersion
            player.history.apply { clear(); addAll(list) }
            if (Logger2.isLoggable("extra-alpha", Log.DEBUG)) {
                Logger2.d("extra-alpha", null, "init with version: $savedVersion, ${player.history.size} history")
            }
            player.cache.addListener(player.loadListener)
            player.configManager.addConfigListener(player.configListener)
            // Config already present at startup is applied directly rather than waiting for a
            // change callback.
            player.applyConfig(player.configManager.getConfigInfo())
            player.markInited()
        }
    }

    @Serializable
    @SerialName("com.dorsazo.extra_alpha.ExtraAlphaManager.History")
    private data class History(
        val time: Long = 0,
        val id: String = "",
        val url: String = "",
        val status: String = ""
    )

    init {
        /**
         * Runs once, when the lazy singleton is first created.
         */
        CommandRegistry.getInstance().register(ExtraAlphaCommand())
    }

    override fun init() {
        // The JSON-RPC url is a setting (a test points it at a stand-in).
        JsonRpcRequest.setBaseUrl(SystemProperties.get("persist.sys.alpha_rpc_url", "http://rpc.example/openapi/json"))
        // The storage read is posted to the io executor, and buildInitTask then moves the apply
        // step to the main executor.
        AppContext.getIoTaskExecutor().postTask(SupplierTask { buildInitTask(this) })
    }

    override fun start() {
        playerController.start()
        initAfter(ScreenManager.getInstance(), CacheManager2.getInstance(), playerController)
    }

    private val messageListener = object : MessageListener {
        override fun onNewMsg(from: String, msg: String) {
            val json = ImClient.parseControlMsg(msg) ?: return
            // Only this command forces a fetch; every other control message is ignored.
            when (json.optString("cmd")) {
                "pt_showdatas_forcaram" -> {
                    needsRefresh = true
                    requestConfig()
                }
            }
        }
        override fun onStateChanged(state: Int) {}
    }

    private val configListener = object: ConfigObserver {
        override fun onConfigChanged(info: ConfigInfo) = applyConfig(info)
        override fun onConfigExtraInfo(key: String, info: String) {}
    }

    private val loadListener = object : LoaderListenerAdapter() {
        // A finished load can make cache.hasIndexEntry(OWNER_ID) true, which playNext needs before
        // it starts anything.
        override fun onLoadSucceed(load: CacheManager2.ResourceSetLoad) {
            playNext()
        }
    }

    fun finishPlay(data: GetAlphasRequest.ExtraAlpha, error: Any? = null) {
        if (currentPlay !== data) {
            return
        }
        if (Logger2.isLoggable("extra-alpha", Log.DEBUG)) {
            Logger2.d("extra-alpha", null, "${data.id}|${data.url} play finish, error:${error}")
        }
        // A null error is recorded as "ok"; otherwise the error's text becomes the status.
        val status = error?.toString() ?: "ok"
        history.addFirst(History(System.currentTimeMillis(), data.id, data.url, status))
        // Keeps at most HISTORY_LIMIT entries: with 20 stored, the 21st addition drops the oldest.
        while (history.size > HISTORY_LIMIT)
            history.removeLast()
        // A copy of the list is written, so later changes to history don't touch the value handed
        // to storage.
        storage.putValue("app-alpha-history", storage.wrapSerializer(ListSerializer(History.serializer())), ArrayList(history), null)
        // The report's second argument is true only when the play failed.
        JsonRpcRequest.makeRequestDefaults(ShowStatusReport(data, error != null), ::ignoreResult)
        currentPlay = null
        playNext()
    }

    fun getVersion() = version

    fun getSingleController() = singleController

    private fun ignoreResult(result: String?, error: NetCoreException?) {
    }

    private fun requestConfig() {
        // Does nothing while a fetch runs; onConfigLoaded calls back here so a pending refresh is
        // not lost.
        if (loadTask == null && needsRefresh) {
            needsRefresh = false
            loadTask = JsonRpcRequest.makeRequestDefaults(GetAlphasRequest(), ::onConfigLoaded)
        }
    }

    private fun onConfigLoaded(list: List<GetAlphasRequest.ExtraAlpha>?, error: NetCoreException?) {
        loadTask = null
        // On error, any pending refresh waits for the next trigger, since requestConfig is not
        // called again.
        if (error != null) {
            error.printStackTrace()
            return
        }
        // skip entries that are already queued
        pendingQueue.addAll(list!!.filter { !pendingQueue.contains(it) })
        playNext()
        requestConfig()
    }

    private fun playNext() {
        // Starts an item only if the queue is non-empty, nothing is playing and the cache has an
        // index entry; otherwise later events retry.
        if (pendingQueue.isNotEmpty() && currentPlay == null && cache.hasIndexEntry(OWNER_ID)) {
            currentPlay = pendingQueue.removeFirst()
            // The system property chooses between the single-item scheduler and the page player.
            if (SystemProperties.getBoolean("persist.sys.alpha_single_play", false)) {
                singleController.playAlpha(currentPlay!!, cache, false)
            } else {
                playerController.requestPage(currentPlay!!, cache)
            }
        }
    }

    private fun applyConfig(info: ConfigInfo?) {
        // check if extra alpha config exist and fill 'videoList'
        val videoList2 = ArrayList<String>()
        // needsPlay is true only when ptapp_defdatas holds a non-empty video array; a missing key
        // or an empty array gives false.
        val needsPlay = info?.get("ptapp_defdatas")?.optJSONArray("video")
            ?.takeIf {
                // The range includes it.length(), but optString with a null fallback returns null
                // at that index, so nothing extra is added.
                for (i in 0..it.length())
                    it.optString(i, null)?.let(videoList2::add)
                it.length() > 0
            }?.let { true }
            ?: (false)
        // Nothing happens when both the enabled state and the video list are unchanged.
        if (needsPlay == enabled && videoList == videoList2) {
            return
        }
        enabled = needsPlay
        if (needsPlay) {
            ImClient.getInstance().addListener(messageListener)
            // Enabling, or a changed list while enabled, always forces a fetch.
            needsRefresh = true
            requestConfig()
            if (videoList == videoList2) {
                return
            }
            videoList.clear()
            videoList.addAll(videoList2)
            // The new set is named by the old version: with version 3, the set id is "3" and 4 is
            // saved.
            val baseDir = version++
            storage.putString("app-alpha-version", version.toString())
            cache.edit()
                .addParam(buildArgs(baseDir.toString(), videoList2), 2)
                .commit()
        } else {
            // Disabling only stops message handling; queued and current items stay.
            ImClient.getInstance().removeListener(messageListener)
        }
    }

    private fun enqueue(url: String, video: String) {
        // Manual items from the shell use id "0" and start at once if the player is idle.
        pendingQueue.add(GetAlphasRequest.ExtraAlpha(0.toString(), url, video))
        playNext()
    }

    private class ExtraAlphaCommand : ShellCommand("extra-alpha", "Show extra-alpha debug info", "extra-alpha [add -url <url> -video <video>]") {
        override fun handleCmd(context: CmdReporter, params: CmdArgs) {
            // "add" queues an item, with missing options as empty strings; any other input prints
            // config, state and history.
            if (params.positionals.contains("add")) {
                get().enqueue(params.getOption("-url", "")!!, params.getOption("-video", "")!!)
            } else {
                val player = get()
                context.sendLine(buildString {
                    append("config: ${ScreenClient.getInstance().getConfigInfo()?.get("ptapp_defdatas")}\n")
                    append("enable: ${player.enabled}\n")
                    append("current play: ${player.currentPlay}\n")
                    append("---history---\n")
                    for (h in player.history) {
                        append("${NetUtils.formatTime(h.time)} | ${h.id}, ${h.url}, ${h.status}\n")
                    }
                })
            }
        }
    }

}

/**
 * Upper bound on retained and persisted history entries.
 */
private const val HISTORY_LIMIT = 20
private const val OWNER_ID = "app-alpha"

/**
 * The resource set belongs to OWNER_ID, which is also the key playNext checks for an index entry.
 */
private fun buildArgs(id: String, list: List<String>): ResourceSetParams {
    return ResourceSetParams.Builder(OWNER_ID, id).addResources(list).build()
}
