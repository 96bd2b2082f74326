/*
 * Base for one named sub-interface taken from the shared server service. DorsazoServerClient calls
 * setService on bind and on disconnect. On bind, setService fetches the binder for this module's
 * name, turns it into T with asInterface, stores it, opens the condition variable and notifies the
 * subclass. Subclass calls use awaitModule to get the module: they wait off the main executor
 * until the variable opens or times out, and get a ModuleException code otherwise. The client
 * instance serves as the lock while module is read.
 */
package app.dorsazo.client

import android.os.ConditionVariable
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import app.dorsazo.ipc.IDorsazoService
import ashy.earl.common.task.TaskExecutor

abstract class ServiceModule<T : IInterface> protected constructor(private val name: String) {

    protected val client = DorsazoServerClient.getInstance()
    private var service: IDorsazoService? = null
    protected var module: T? = null
        private set
    /**
     * Open while a module is bound and closed on service loss; awaitModule blocks on it.
     */
    private val connected = ConditionVariable(false)

    protected val client2: DorsazoServerClient get() {
        return client
    }

    /**
     * Checks against the client's current version. For example, requiring 3 while the version is
     * -1 after a disconnect logs an error and returns false.
     */
    protected fun checkVersion(method: String, requireVersion: Int): Boolean {
        val version = DorsazoServerClient.getInstance().getVersion()
        return if (version < requireVersion) {
            logError(method, "service module version too low, require version:$requireVersion", null)
            false
        } else {
            true
        }
    }

    protected val module2: T? get() {
        return module
    }

    fun getName(): String {
        return name
    }

    protected fun logError(method: String, error: String, e: Throwable?) {
        // Logs only when the shared loggingEnabled flag is set.
        if (loggingEnabled) {
            Logger2.debugFull("ServerClient", e, "%s - %s error - %s", name, method, error)
        }
    }

    protected open fun onModuleBound(module: T) {}

    /**
     * State 4 throws code 3, state 5 code 2 and state 6 code 1. In any other state a bound module
     * is returned at once under the lock. After that, a caller on the main executor gets code 4
     * rather than blocking, and other callers wait up to timeout milliseconds, getting code 4 on
     * timeout or if no module is bound when the wait ends.
     */
    protected fun awaitModule(timeout: Long): T {
        synchronized(client) {
            // Client state 3 is connected; states 4, 5 and 6 fail with their own error codes
            when (client.state) {
                3 -> connected.open()
                4 -> throw ModuleException(3)
                5 -> throw ModuleException(2)
                6 -> throw ModuleException(1)
            }
            module?.let {
                return it
            }
        }
        val current = TaskExecutor.current()
        val mainExecutor = AppContext.mainExecutor()
        if (current == mainExecutor) {
            throw ModuleException(4)
        }
        if (connected.block(timeout)) {
            synchronized(client) {
                return module ?: throw ModuleException(4)
            }
        } else {
            throw ModuleException(4)
        }
    }

    /**
     * For null, the module is cleared and the condition closed before onServiceChanged(null). For
     * a non-null service with no binder under this name, the method returns without binding or
     * notifying. A RemoteException is printed and not rethrown.
     */
    fun setService(service: IDorsazoService?) {
        this.service = service
        if (service == null) {
            module = null
            connected.close()
            onServiceChanged(null)
        } else {
            try {
                val moduleBinder = service.getBinder(name) ?: return
                val module = asInterface(moduleBinder)
                // The module is stored before the condition opens, so woken waiters find it set.
                this.module = module
                onModuleBound(module)
                connected.open()
                onServiceChanged(service)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

        }
    }

    protected abstract fun asInterface(binder: IBinder): T

    protected abstract fun onServiceChanged(service: IDorsazoService?)

    companion object {

        // Shared by every module instance.
        private var loggingEnabled = false
    }
}
