/*
 * Keeps the app's copy of the dispatch version and of per-screen sub-versions reported by a remote
 * dispatch module, and passes changes on to local DispatchListener observers. When the module
 * binds, a binder listener is registered on it. When the service changes, current values are
 * pulled from the module. Both paths post each update onto the app task runner, where newVersion
 * and newSubVersion drop unchanged values before storing and notifying. Getters and listener
 * registration call StringUtils.checkThread before touching the shared fields.
 */
package app.dispatch

import android.os.IBinder
import android.os.RemoteException
import com.dorsazo.player.base.app.AppContext
import app.core.ObserverList
import app.core.StringUtils
import app.dorsazo.client.DorsazoServerClient
import app.dorsazo.client.ServiceModule
import app.remote.IDispatchListener
import app.remote.IDispatchModule
import app.dorsazo.ipc.IDorsazoService
import ashy.earl.common.task.BinaryTask
import ashy.earl.common.task.UnaryTask
import com.dorsazo.data.DispatchVersion

/**
 * Single instance, created lazily on the first getInstance call, so the init block's registration
 * runs once.
 */
class DispatchService private constructor() : ServiceModule<IDispatchModule>("dispatch") {
    companion object factory {
        private fun createInstance(): DispatchService = DispatchService()
        private val sInstance by lazy { createInstance() }

        @JvmStatic
        fun getInstance(): DispatchService = sInstance
    }

    /**
     * Latest top-level version; it stays null until a value that differs from the current one is
     * posted.
     */
    private var dispatchVersion: DispatchVersion? = null
    private val listeners = ObserverList<DispatchListener>()
    /**
     * Keyed by screen id; an entry exists only while the last version reported for that screen was
     * non-null.
     */
    private var subVersions = HashMap<Long, DispatchVersion>()

    @Throws(RemoteException::class)
    protected fun bindModule(module: IDispatchModule) {
        // Servers at or above 20014900 get the registration with flag 2; older ones get the plain
        // addListener call.
        if (DorsazoServerClient.getInstance().getVersion().compareTo(20014900) >= 0) {
            module.addListenerWithFlags(this.listener, 2)
        } else {
            module.addListener(this.listener)
        }
    }

    fun addListener(l: DispatchListener) {
        StringUtils.checkThread()
        listeners.add(l)
    }

    override fun asInterface(binder: IBinder): IDispatchModule =
        IDispatchModule.Stub.asInterface(binder)

    fun getSubVersion(screenId: Long): DispatchVersion? {
        StringUtils.checkThread()
        return subVersions[screenId]
    }

    fun getVersion(): DispatchVersion? {
        StringUtils.checkThread()
        return dispatchVersion
    }

    /**
     * Binder callbacks never change state directly; they post to taskQueue so the fields are
     * updated on the runner instead of the calling thread.
     */
    private val listener = object : IDispatchListener.Stub() {
        override fun onVersionChanged(version: DispatchVersion) {
            taskQueue.postTask(UnaryTask(this@DispatchService::newVersion, version))
        }

        override fun onSubVersionChanged(screenId: Long, version: DispatchVersion?) {
            taskQueue.postTask(BinaryTask(this@DispatchService::newSubVersion, screenId, version))
        }
    }
    private val taskQueue = AppContext.taskRunner()

    /**
     * Placed after listener and taskQueue, so both are initialized before this instance is handed
     * to the client.
     */
    init {
        DorsazoServerClient.getInstance().registerModule(this)
    }

    @Throws(RemoteException::class)
    public override fun onModuleBound(module: IDispatchModule) {
        bindModule(module)
    }

    override fun onServiceChanged(service: IDorsazoService?) {
        service ?: return
        val module = this.module ?: return
        val serverVersion = DorsazoServerClient.getInstance().getVersion()
        // Servers below 20007300 are not queried and get DispatchVersion.empty() instead.
        val version = if (serverVersion >= 20007300) module.getVersion() else DispatchVersion.empty()
        taskQueue.postTask(UnaryTask(this::newVersion, version))
        // Per-screen versions are only requested from newer servers.
        if (serverVersion >= 20014900) {
            val versionList = module.getSubVersions() ?: return
            versionList.iterator().forEach {
                // Skips the entry whose screen id matches the main version's, so that screen is
                // reported only through newVersion.
                if (it.screenId != version.screenId) {
                    taskQueue.postTask(BinaryTask(this::newSubVersion, it.screenId, it))
                }
            }
        }
    }

    fun removeListener(l: DispatchListener) {
        StringUtils.checkThread()
        listeners.remove(l)
    }

    private fun newVersion(version: DispatchVersion?) {
        // Values equal by == are ignored, so the same version arriving from both a callback and
        // onServiceChanged notifies listeners once.
        if (dispatchVersion == version) {
            return
        }
        dispatchVersion = version
        // A null version is stored but not announced to listeners.
        if (version != null) {
            val listeners = listeners.iterator()
            while (listeners.hasNext()) {
                listeners.next().onVersionChanged(version)
            }
        }
    }

    private fun newSubVersion(screenId: Long, version: DispatchVersion?) {
        // A missing key reads as null, so a null report for an unknown screen returns here without
        // notifying anyone.
        if (subVersions[screenId] == version) {
            return
        }
        if (version == null) {
            subVersions.remove(screenId)
        } else {
            subVersions[screenId] = version
        }
        // Unlike newVersion, listeners are also told about null, which marks the screen's entry as
        // removed.
        val listeners = this.listeners.iterator()
        while (listeners.hasNext()) {
            listeners.next().onSubVersionChanged(screenId, version)
        }
    }
}
