/*
 * Bridges a Dorsazo server module for IM to one MessageListener and serves as an
 * ImClient.ImTransport. setListener must be called first: it stores the listener and registers the
 * module, and onServiceChanged then reports the current status and registers the binder callback.
 * Callback events arrive on binder threads and are reposted to the app task executor, so the
 * listener is only called from that loop. release clears the listener and unregisters the module.
 */
package app.im

import android.os.IBinder
import android.os.RemoteException
import ashy.earl.common.task.BinaryTask
import ashy.earl.common.task.UnaryTask
import app.dorsazo.client.DorsazoServerClient
import app.dorsazo.client.ServiceModule
import imaidl.ImAidl
import imaidl.ImAidlCallback
import app.dorsazo.ipc.IDorsazoService
import com.dorsazo.player.base.app.AppContext

class ImClient2 : ServiceModule<ImAidl>("im"), ImClient.ImTransport {
    private var listener: MessageListener? = null

    private val taskLoop = AppContext.taskExecutor()

    override fun onServiceChanged(service: IDorsazoService?) {
        val aidl = module
        // With no service or no wrapped module, state 1 is reported, which is the code
        // ImServiceClient maps "disconnected" to.
        if (service == null || aidl == null) {
            taskLoop.postTask(UnaryTask(this::onStateChanged, 1))
            return
        }
        taskLoop.postTask(UnaryTask(this::onStateChanged, aidl.status()))
        aidl.registerCallback(callback, 1)
    }

    override fun asInterface(binder: IBinder): ImAidl {
        return ImAidl.Stub.asInterface(binder)
    }

    fun setListener(listener: MessageListener) {
        this.listener = listener
        DorsazoServerClient.getInstance().registerModule(this)
    }

    override fun release() {
        this.listener = null
        DorsazoServerClient.getInstance().unregisterModule(this)
    }

    @Throws(RemoteException::class)
    override fun sendMessage(to: String, msg: String): Boolean {
        val aidl = module
        // Returns false when no module is bound, and a RemoteException from the remote call
        // propagates to the caller.
        aidl ?: return false
        aidl.sendMessage(to, msg)
        return true
    }

    private fun onNewMsg(from: String, text: String) {
        this.listener?.onNewMsg(from, text)
    }

    private fun onStateChanged(state: Int) {
        this.listener?.onStateChanged(state)
    }

    private val callback = object : ImAidlCallback.Stub() {
        override fun onStateChanged(state: Int) {
            taskLoop.postTask(UnaryTask(this@ImClient2::onStateChanged, state))
        }

        override fun onNewMsg(from: String?, text: String?) {
            val from = from ?: return
            val text = text ?: return
            taskLoop.postTask(BinaryTask(this@ImClient2::onNewMsg, from, text))
        }
    }

    companion object
}
