/*
 * Connects to the server's older IM service through BaseService and adapts it to
 * ImClient.ImTransport for one MessageListener. setListener stores the listener and starts the
 * connection, and wrapBinder then registers the callback on the new binder. The callback maps
 * status strings to numeric codes with statusCodeOf and reposts them, like incoming messages, to
 * mMainLoop before they reach the listener. release clears the listener first, so any tasks still
 * queued find no listener and are dropped.
 */
package app.im

import android.os.IBinder
import android.os.RemoteException
import app.core.BaseService
import ashy.earl.common.task.BinaryTask
import ashy.earl.common.task.UnaryTask
import app.dorsazo.client.DorsazoServerClient
import oldim.ImAidl
import oldim.ImAidlCallback
import com.dorsazo.player.base.app.AppContext

class ImServiceClient : BaseService<ImAidl>(
    "com.dorsazo.server",
    "com.dorsazo.server.im.ImService",
    "im",
    "OldImImpl",
    DorsazoServerClient.SERVER_SIGNATURE,
), ImClient.ImTransport {
    private var listener: MessageListener? = null

    @Throws(RemoteException::class)
    override fun wrapBinder(binder: IBinder?): ImAidl {
        val service = ImAidl.Stub.asInterface(binder)
        // Registering here means that every binder this client wraps reports status and messages
        // through callback.
        service.registerCallback(callback)
        return service
    }

    override fun onConnected() {
    }

    fun setListener(listener: MessageListener) {
        this.listener = listener
        connect(AppContext.instance)
    }

    @Throws(RemoteException::class)
    override fun sendMessage(to: String, msg: String): Boolean {
        val service = service
        // Returns false while unbound, and remote errors propagate as RemoteException.
        service ?: return false
        service.sendMessage(to, msg)
        return true
    }

    override fun onStateChanged(state: Int) {
        if (state == 3) {
            val userId = service?.userId.orEmpty()
            onImStatusChange(statusCodeOf(userId))
        } else {
            // Every state other than 3 reaches the listener as 1.
            onImStatusChange(1)
        }
    }

    private fun onImStatusChange(status: Int) {
        listener?.onStateChanged(status)
    }

    private fun onNewMsg(from: String, content: String) {
        listener?.onNewMsg(from, content)
    }

    private val callback = object : ImAidlCallback.Stub() {
        override fun onStatusChanged(userId: String?, status: String?) {
            // The userId argument is ignored and a null status is dropped. For example, "logined"
            // is posted as 5, and an unknown string is posted as 1.
            status ?: return
            val status = statusCodeOf(status)
            mMainLoop.postTask(UnaryTask(this@ImServiceClient::onImStatusChange, status))
        }

        override fun onMsgReceived(from: String?, content: String?) {
            val from = from ?: return
            val content = content ?: return
            mMainLoop.postTask(BinaryTask(this@ImServiceClient::onNewMsg, from, content))
        }
    }

    override fun release() {
        listener = null
        disconnect()
    }

    companion object {
        // Maps the status string reported by the IM service to a state code; unknown values map to 1.
        private fun statusCodeOf(status: String): Int {
            return when (status) {
                "disconnected" -> 1
                "connect_error" -> 7
                "connecting" -> 4
                "loginByOther" -> 6
                "logined" -> 5
                "wait_network" -> 8
                else -> 1
            }
        }
    }
}
