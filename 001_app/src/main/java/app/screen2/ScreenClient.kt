/*
 * Keeps one shared copy of the screen info, screen string, config info, on/off list and fetch
 * state. On creation it posts startInit to the main thread, which reads cached values from
 * HistoryStore on a worker thread and applies them as restored updates. It then picks a
 * ServiceScreenImpl or IpcScreenImpl based on DorsazoServerClient.isOldVersion. The chosen impl
 * pushes live updates through implListener, and those updates are stored, persisted and passed to
 * observers. Restored values are dropped once live data has replaced the defaults, and the getters
 * return null while a default is still held.
 */
package app.screen2

import android.os.ConditionVariable
import android.os.ParcelFileDescriptor
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import app.core.ObserverList
import app.core.PackageMonitor
import app.core.ThreadUtils.checkMainThread
import app.dorsazo.client.HistoryStore
import app.dorsazo.client.DorsazoServerClient
import ashy.earl.common.task.BinaryTask
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.TernaryTask
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.OnOffs
import com.dorsazo.data.ResponseStatus
import com.dorsazo.data.ScreenInfo
import kotlinx.serialization.builtins.ListSerializer

/**
 * manage our local screen info, config and on/off data, the data comes
 * from an old or ipc screen impl depending on the server version, and is
 * cached in local storage
 */
class ScreenClient private constructor() {
    // tasks waiting until the first config info arrives from the screen impl
    private val pendingTasks = arrayListOf<Runnable>()
    // set once the pending tasks have been run
    private var ready = false

    private var screenImpl: ScreenImpl? = null
    /**
     * Bridges callbacks from whichever impl is current. Every callback except extra info goes
     * through the same change methods as restored data, with fromFetch false, so live values get
     * persisted. Extra config info is forwarded straight to config observers and never stored.
     */
    private val implListener:ScreenListener = object : ScreenListener {
        override fun onScreenInfoChanged(info: ScreenInfo, str: String) {
            screenInfoChanged(info, str, false)
        }

        override fun onOnOffsChanged(onOffs: List<OnOffs>) {
            onOffChanged(onOffs, false)
        }

        override fun onFetchStateChanged(state: ResponseStatus) {
            updateFetchState(state)
        }

        override fun onConfigExtraInfo(key:String, info:String) {
            configListeners.forEach {
                it.onConfigExtraInfo(key, info)
            }
        }

        override fun onConfigChanged(config: ConfigInfo) {
            configInfoChanged(config, false)
        }
    }

    /**
     * run the pending tasks once, on the first config info from the screen impl
     */
    private fun drainPending() {
        if (!ready) {
            ready = true
            pendingTasks.forEach {
                it.run()
            }
            pendingTasks.clear()
        }
    }

    /**
     * update the real screen impl by different server type(old or new ipc version)
     */
    @AnyThread
    private fun updateImpl(reason: String) {
        // Returns early when the current impl already matches the server version, so repeated
        // calls keep the existing impl. Otherwise the old impl is released before the new one gets
        // the listener. On the first call screenImpl is null, so the safe call skips release.
        if (DorsazoServerClient.getInstance().isOldVersion) {
            when (screenImpl) {
                is ServiceScreenImpl -> {
                    // current is old type
                    return
                }
                else -> {
                    screenImpl?.release()
                }
            }
            screenImpl = ServiceScreenImpl().apply {
                setListener(implListener)
            }
            Logger2.d("screen", "ScreenClient~ updateImpl use old screen impl by $reason")
        } else {
            when (screenImpl) {
                is IpcScreenImpl -> {
                    // current is ipc server type
                    return
                }
                else -> {
                    screenImpl?.release()
                }
            }
            screenImpl = IpcScreenImpl().apply {
                setListener(implListener)
            }
            Logger2.d("screen", "ScreenClient~ updateImpl use ipc screen impl by $reason")
        }
    }

    /**
     * Fires when the server package changes, so the version check in updateImpl runs again and may
     * swap impls.
     */
    private val serverPkgListener = PackageMonitor.Listener {
        updateImpl("server-pkg-changed")
    }

    /**
     * The storage read is queued on the worker before updateImpl runs here on main. Live data from
     * the impl may therefore arrive before the restored values are posted back, and the fromFetch
     * guards cover that order.
     */
    @MainThread
    private fun startInit() {
        // read from local storage in IO thread
        AppContext.worker.postTask(
            SupplierTask(this::initRead)
        )
        // in a client process, switch the impl when the server package changes
        if (!DorsazoServerClient.isServerProcess) {
            // Only client processes register for package changes; in the server process the impl
            // is chosen once, here.
            DorsazoServerClient.getInstance().addServerPkgListener(serverPkgListener)
        }
        updateImpl("init")
    }

    private val screenListeners = ObserverList<ScreenInfoSourceListener>()
    private val configListeners = ObserverList<ConfigObserver>()

    @MainThread
    fun addScreenListener(l: ScreenInfoSourceListener): Boolean {
        checkMainThread()
        return screenListeners.add(l)
    }

    @MainThread
    fun addConfigListener(l: ConfigObserver): Boolean {
        checkMainThread()
        return configListeners.add(l)
    }

    private val storage = HistoryStore.getInstance()

    private fun screenInfoChanged(
        newInfo: ScreenInfo,
        screenString: String,
        fromFetch: Boolean
    ) {
        synchronized(this) {
            // The default ScreenInfo instance, compared by identity, means nothing real has
            // arrived yet. Once a live update has stored a different object, a late restore
            // returns without touching state or listeners.
            if (fromFetch && screenInfo !== ScreenInfo.getDefault()) {
                // restored data is skipped once newer data has arrived
                return
            }
            // An equal value is not stored again. For a restore, listeners are still called: with
            // empty storage, the default info and an empty string equal the initial state, yet
            // observers receive one callback.
            if (screenInfo == newInfo && this.screenString == screenString) {
                if (fromFetch) {
                    screenListeners.forEach {
                        it.onScreenInfoChanged(newInfo, screenString)
                    }
                }
                return
            }
            screenInfo = newInfo
            this.screenString = screenString
            // Only live updates are written to storage, since restored values were just read from
            // it.
            if (!fromFetch) {
                storage.putObject("screenclient_screen_info", storage.wrapSerializer(ScreenInfo.serializer()),
                        screenInfo, null)
                storage.putString("screenclient_screen_str", screenString)
                Logger2.d("screen", "ScreenClient~ screenInfoChanged: $screenInfo")
            }
        }
        // Listeners are called after the synchronized block, so observer code never runs while the
        // monitor is held.
        screenReady.open()
        screenListeners.forEach {
            it.onScreenInfoChanged(newInfo, screenString)
        }
    }

    private fun onOffChanged(
        newInfo: List<OnOffs>,
        fromFetch: Boolean
    ) {
        synchronized(this) {
            // On/offs use emptiness instead of a default instance. Any non-empty list, live or
            // restored, blocks a later restore, but an empty live list does not.
            if (fromFetch && onOffs.isNotEmpty()) {
                return
            }
            // List equality compares elements, so an identical list from the impl is neither
            // stored again nor announced again.
            if (onOffs == newInfo) {
                if (fromFetch) {
                    screenListeners.forEach {
                        it.onOnOffsChanged(newInfo)
                    }
                }
                return
            }
            onOffs = newInfo
            if (!fromFetch) {
                storage.putObject("screenclient_onoffs",
                    storage.wrapSerializer(ListSerializer(OnOffs.serializer())), onOffs, null)
                Logger2.d("screen", "ScreenClient~ onOffChanged: $newInfo")
            }
        }
        onOffReady.open()
        screenListeners.forEach {
            it.onOnOffsChanged(newInfo)
        }
    }

    private fun configInfoChanged(
        info: ConfigInfo,
        fromFetch: Boolean
    ) {
        synchronized(this) {
            if (fromFetch && configInfo !== ConfigInfo.getDefault()) {
                // restored data is skipped once newer data has arrived
                return
            }
            // An equal config skips storing and skips notifying config observers.
            if (configInfo == info) {
                if (!fromFetch) {
                    drainPending()
                }
                return
            }
            configInfo = info
            if (!fromFetch) {
                storage.putObject("screenclient_config_info", storage.wrapSerializer(ConfigInfo.serializer()),
                    configInfo, null)
                Logger2.d("screen", "ScreenClient~ configInfoChanged: $configInfo")
            }
        }
        configReady.open()
        configListeners.forEach {
            it.onConfigChanged(info)
        }

        if (!fromFetch) {
            drainPending()
        }
    }

    private fun updateFetchState(
        state: ResponseStatus
    ) {
        synchronized(this) {
            // Fetch state is never persisted. It starts from ResponseStatus.getDefault() in each
            // process, and only an actual change reaches listeners.
            if (fetchState == state) {
                return
            }
            fetchState = state
        }
        screenListeners.forEach {
            it.onFetchStateChanged(state)
        }
        Logger2.d("screen", "ScreenClient~ fetchStateChanged: $state")
    }

    /**
     * Runs on the worker thread. Each value falls back to its default when storage has nothing,
     * and each is posted to main as its own task with fromFetch true, in the order screen info,
     * config, on/offs.
     */
    private fun initRead() {
        val info = storage.getObject("screenclient_screen_info",
                ScreenInfo.serializer()) ?: ScreenInfo.getDefault()
        val infoStr = storage.getString("screenclient_screen_str") ?: ""
        AppContext.main.postTask(
            TernaryTask(
                this::screenInfoChanged, info, infoStr, true
            )
        )
        val config = storage.getObject("screenclient_config_info",
                ConfigInfo.serializer()) ?: ConfigInfo.getDefault()
        AppContext.main.postTask(
            BinaryTask(
                this::configInfoChanged, config, true
            )
        )
        val onoffs = storage.getObject("screenclient_onoffs",
            ListSerializer(OnOffs.serializer())) ?: emptyList()
        AppContext.main.postTask(
            BinaryTask(
                this::onOffChanged, onoffs, true
            )
        )
    }

    @Synchronized
    fun getScreenInfo(): ScreenInfo? {
        // Identity with the default instance means no real screen info yet, which is reported as
        // null.
        return if (screenInfo === ScreenInfo.getDefault()) {
            null
        } else {
            screenInfo
        }
    }

    @Synchronized
    fun getFetchState(): ResponseStatus {
        return fetchState
    }

    @Synchronized
    fun getScreenString(): String? {
        // An empty string, including the initial value, is reported as null.
        return if (screenString.isEmpty()) {
            null
        } else {
            screenString
        }
    }

    @Synchronized
    fun getConfigInfo(): ConfigInfo? {
        // Same identity rule as for screen info: while the default config is held, callers get
        // null.
        return if (configInfo === ConfigInfo.getDefault()) {
            null
        } else {
            configInfo
        }
    }

    // this can be only called on main thread
    @MainThread
    fun removeConfigListener(l: ConfigObserver): Boolean {
        checkMainThread()
        return configListeners.remove(l)
    }

    /**
     * These fields are read and written under the instance monitor. They start at the default
     * instances that the identity checks in the change methods and getters rely on.
     */
    private var screenInfo = ScreenInfo.getDefault()
    private var fetchState = ResponseStatus.getDefault()
    private var screenString = ""
    private var onOffs = listOf<OnOffs>()
    private val screenReady = ConditionVariable(false)
    private val configReady = ConditionVariable(false)
    private val onOffReady = ConditionVariable(false)
    private var configInfo = ConfigInfo.getDefault()

    /**
     * The constructor may run on any thread, so startInit is handed to
     * DorsazoServerClient.runOnMainThread instead of being called directly.
     */
    init {
        DorsazoServerClient.runOnMainThread {
            startInit()
        }
    }

    /**
     * source of the screen data and files, the old or the ipc version
     */
    interface ScreenImpl {
        fun setListener(implListener: ScreenListener)
        fun openFile(resId: String): ParcelFileDescriptor?
        fun release()
    }

    interface ScreenListener {
        fun onScreenInfoChanged(info: ScreenInfo, str: String)
        fun onOnOffsChanged(onOffs:List<OnOffs>)
        fun onFetchStateChanged(state: ResponseStatus)
        fun onConfigChanged(config: ConfigInfo)
        fun onConfigExtraInfo(key:String, info:String)
    }

    /**
     * Delegates to the current impl. Returns null until updateImpl has created one on the main
     * thread.
     */
    fun openFile(url: String): ParcelFileDescriptor? {
        return screenImpl?.openFile(url)
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first accesses create a single
         * ScreenClient.
         */
        private val instanceLazy = lazy {
            ScreenClient()
        }

        val instance: ScreenClient
            /**
             * The explicit JVM name keeps this property getter from clashing with the
             * getInstance() function below, which would otherwise compile to the same signature.
             */
            @JvmName("instanceValue") get() = instanceLazy.value

        @JvmStatic
        fun getInstance(): ScreenClient = instanceLazy.value
    }
}
