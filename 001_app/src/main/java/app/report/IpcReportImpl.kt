/*
 * Submits reports through the server's "report" IPC module, for servers that ReportManager does
 * not treat as old. register stores the callback and registers the module with
 * DorsazoServerClient. Each service change is then posted to that callback on the main executor as
 * connected or disconnected, and submit picks the call by server version.
 */
package app.report

import android.os.IBinder
import android.util.Log
import app.dorsazo.client.DorsazoServerClient
import app.dorsazo.client.ServiceModule
import ashy.earl.common.task.UnaryTask
import com.dorsazo.player.base.app.AppContext
import reportipc.IReportService
import app.dorsazo.ipc.IDorsazoService

class IpcReportImpl : ServiceModule<IReportService>("report"), ReportManager.ReportImpl {
    private var callback: ReportManager.ReportCallback? = null

    override fun onServiceChanged(service: IDorsazoService?) {
        // The field is read once into a local, so the null check and the posted call use the same
        // callback. After unregister, nothing is posted.
        val callback = callback
        if (callback != null) {
            // A null service means the module is disconnected.
            val connected = service != null
            AppContext.mainExecutor().postTask(UnaryTask(callback::onConnectionChanged, connected))
        }
    }

    override fun asInterface(binder: IBinder): IReportService {
        return IReportService.Stub.asInterface(binder)
    }

    override fun register(callback: ReportManager.ReportCallback) {
        this.callback = callback
        DorsazoServerClient.getInstance().registerModule(this)
    }

    override fun unregister() {
        this.callback = null
        DorsazoServerClient.getInstance().unregisterModule(this)
    }

    override fun submit(key: String, content: String, policy: Int): Boolean {
        return try {
            // 20006300 is server version 2.63.0, the first one that accepts a submit policy
            if (client.getVersion() >= 20006300) {
                // This path returns true only when the call does not throw; any Throwable,
                // including one from awaitModule, makes submit return false.
                awaitModule(1).submitWithPolicy(key, content, policy)
            } else {
                // 3 is ReportManager.dispatch's default policy. Older servers cannot take any
                // other policy, so it is dropped with a warning.
                if (policy != 3) {
                    Log.w("report", "Can't change policy when server version < 2.63.0")
                }
                awaitModule(1).submitContent(key, content)
            }
            true
        } catch (t: Throwable) {
            false
        }
    }
}
