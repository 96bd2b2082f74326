/*
 * Keeps one process-wide connection to the server service and passes its binder on to the named
 * modules registered with it. BaseService drives the connection: when it turns a binder into the
 * service interface, toService records the server version and hands the service to every
 * registered module, and onDisconnected resets the version and clears each module's service.
 * Modules register under unique names, and a module registered while the state is 3 receives the
 * current service at once. Creating the instance throws inside the server process; otherwise it
 * starts the connect on the main executor, either directly or by posting it.
 */
package app.dorsazo.client

import android.annotation.SuppressLint
import android.content.pm.Signature
import android.os.Looper
import com.dorsazo.player.base.app.AppContext
import app.core.BaseService
import app.core.PackageMonitor
import app.core.StringUtils
import app.dorsazo.ipc.IDorsazoService
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.TaskExecutor
import android.os.IBinder

class DorsazoServerClient private constructor() : BaseService<IDorsazoService>(serverPackage, "com.dorsazo.server.app.DorsazoServer", "server", "ServerClient", SERVER_SIGNATURE) {

    /**
     * Setting version back to -1 makes checkVersion fail for any required version until the next
     * bind, and each module drops its service and bound module.
     */
    override fun onDisconnected() {
        version = -1
        for (module in modules.values) {
            module.setService(null)
        }
    }

    override fun onStateChanged(state: Int) {

    }

    /**
     * The `!!` makes a null interface throw. The version is read before the modules receive the
     * service, so their onServiceChanged callbacks already see the new value.
     */
    override fun toService(binder: IBinder): IDorsazoService {
        val service = IDorsazoService.Stub.asInterface(binder)!!
        version = service.version
        for (module in modules.values) {
            module.setService(service)
        }
        return service
    }

    fun getVersion() : Int {
        synchronized(this) { return version }
    }

    /**
     * In state 6 with version -1 (nothing bound), -1 < 20001200, so this is true. In any other
     * state it is false whatever the version.
     */
    val isOldVersion : Boolean get() {
        return getState() == 6 && version < 20001200
    }

    fun addServerPkgListener(listener: PackageMonitor.Listener) {
        addServerPackageListener(listener)
    }

    /**
     * -1 means no server version is known; it is set from service.version on each bind.
     */
    private var version = -1
    /**
     * Keyed by module name, so at most one module is held per name.
     */
    private val modules: MutableMap<String, ServiceModule<*>> = HashMap()

    /**
     * A duplicate name throws IllegalAccessError and leaves the module already held in place; it
     * is never replaced.
     */
    @Synchronized
    fun registerModule(module: ServiceModule<*>) {
        val exists = modules[module.getName()]
        if (exists != null) {
            throw IllegalAccessError("Module " + module.getName() + " already register with " + exists + ", can't register " + module)
        }
        modules[module.getName()] = module
        // state 3: connected, hand the current service to the new module
        if (state == 3) {
            module.setService(service)
        }
    }

    /**
     * An unknown name returns silently. A different instance under the same name throws. Otherwise
     * the module is removed and its service cleared, so it stops handing out the old binder.
     */
    @Synchronized
    fun unregisterModule(module: ServiceModule<*>) {
        val exists = modules[module.getName()] ?: return
        if (exists != module) {
            throw IllegalAccessError("unregistModule " + module.getName() + " mismatch: " + module + " vs " + exists)
        }
        modules.remove(module.getName())
        exists.setService(null)
    }

    companion object {

        private val singleton: DorsazoServerClient by lazy { DorsazoServerClient() }
        /**
         * Computed once per process. It is true only when both the process name and the package
         * name equal the server package string.
         */
        private val serverProcess: Boolean by lazy {
            val processName = AppContext.processName()
            val packageName = StringUtils.packageName()
            processName == "com.dorsazo.server" && packageName == "com.dorsazo.server"
        }

        /**
         * Passed to the BaseService constructor together with the server package, the server class
         * name and the tags.
         */
        @JvmField
        val SERVER_SIGNATURE = Signature("308202c5308201ada003020102020443db4709300d06092a864886f70d01010b050030133111300f06035504031308417368794561726c301e170d3133303730313131343832315a170d3433303632343131343832315a30133111300f06035504031308417368794561726c30820122300d06092a864886f70d01010105000382010f003082010a0282010100a77c543657afb5ca9cf9e9196c0713e64ce1eb543741006aaf903015afd6cb2c57b6bef911fd6f1650868857c0d3bbd392dd996f59d7df0ac36f70b66a3694b4a41200a9806b28effd13dae536b0de2de35187b87637035adb5d4c5c6c2b01992db0ef51b6e505729c4ce956a6085c7fcfc943beec03909c87bbcd14b166e31c3164592f888d3540de3f294beb6b9b9e5f7ed6f2837cba1d3276dab94eb993e15baef8fd3891f260b22a7165be8538e5e6433ee2c46310901b4dfeeffed70f4d338b27b9d3dc2d1dd3664960ac716d0ec7655062a361f1d1118ea7b4ac8ec09fcab17ae7a7b0a57904ebeeeda7ca393176e7dc60d8027bbdcf3833644ef41fc70203010001a321301f301d0603551d0e04160414abccf01721577f9d6b4ebf278281dbb268f96a7d300d06092a864886f70d01010b0500038201010029e02678748d5c4d9acccbe6adf5e6db0d7e491d78aa50945319f6621d9b05f53883c677c195fb851ec6962e1bdc818882ca2b29171e2567499184c7e9eee8531013f17aa9def74107f983816802907f7f043f925802966f92dda5bd75d766ca62069ebf8de62d8999cca7f6801670b00457aec344bc617092012e74b62e714e6c8ecb78a62626687e4829c451a40ab6ae8008d375b08567b56488b927ee661c2b629a402efafd41513614d4b2f75a9a66e3fdcc7bc097b686d2247cf32ba9e9efa9e70be81acbd93289616660cab6e36e1eac528bd0f89c6524cf23bc9a60243e3b5e7cd6531523684eafe7f981f6b42378959d1e15d53de44dad0428d84ab0")

        @JvmStatic
        fun getInstance(): DorsazoServerClient {
            return singleton
        }

        @JvmStatic
        val isServerProcess: Boolean get() {
            return serverProcess
        }

        /**
         * When already on the main looper thread, the action runs inline; otherwise it is posted
         * as a SupplierTask to the app's main executor.
         */
        fun runOnMainThread(action: () -> Unit) {
            if (Thread.currentThread() === Looper.getMainLooper().thread) {
                action.invoke()
            } else {
                AppContext.mainExecutor().postTask(SupplierTask(action))
            }
        }

        /**
         * If the server class can be loaded here, the current process name is used; otherwise the
         * fixed server package name is. Any Throwable, not only ClassNotFoundException, selects
         * the fallback.
         */
        val serverPackage: String
            @SuppressLint("PrivateApi")
            get() {
                try {
                    Class.forName("com.dorsazo.server.app.DorsazoServer")
                    return AppContext.processName()
                } catch (e: Throwable) {
                    return "com.dorsazo.server"
                }
            }
    }

    init {
        if (serverProcess) {
            throw RuntimeException("Must not use in DorsazoServer process!")
        }
        val mainExecutor = AppContext.mainExecutor()
        // A creating thread without a TaskExecutor posts the connect to the main executor.
        if (TaskExecutor.current() === mainExecutor) {
            connect(AppContext.appPackage())
        } else {
            mainExecutor.postTask(SupplierTask {
                connect(AppContext.appPackage())
            })
        }
    }
}
