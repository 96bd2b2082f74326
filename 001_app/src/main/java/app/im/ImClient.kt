/*
 * Routes instant messages between the app and one of two transports, chosen by whether the server
 * client reports an old version. A lazily created singleton picks its transport on the main thread
 * and switches it when the server package-state listener fires, releasing the old transport only
 * when the type changes. Incoming messages from the transport pass through msgListener, where
 * interceptors may consume them; otherwise every registered listener receives them. State changes
 * are recorded under the instance lock and then broadcast, while outgoing messages go straight to
 * whichever transport is current.
 */
package app.im

import android.os.RemoteException
import android.util.Log
import app.core.BaseService
import app.core.Logger2
import app.core.ObserverList
import app.core.StringUtils
import app.dorsazo.client.DorsazoServerClient
import org.json.JSONObject

open class ImClient private constructor() {

    /**
     * Contract both transports fulfil; release is called on the outgoing transport when updateImpl
     * switches to the other type.
     */
    interface ImTransport {

        @Throws(RemoteException::class)
        abstract fun sendMessage(to: String, text: String): Boolean

        abstract fun release()

    }

    companion object {

        /**
         * Built on the first get() call, which also schedules transport setup on the main thread.
         */
        private val instanceLazy = lazy { ImClient() }

        @get:JvmName("instanceValue")
        private val instance: ImClient
            get() = instanceLazy.value

        @JvmStatic
        fun get(): ImClient {
            return instance
        }

        /** The same instance, under the name most callers use. */
        @JvmStatic
        fun getInstance(): ImClient = get()

        /**
         * Returns the JSON payload of a "[@ds_control@][[##json##:...]]" message, or null if
         * the message is not one or the payload can't be parsed.
         */
        @JvmStatic
        fun parseControlMsg(msg: String): JSONObject? {
            var json: JSONObject? = null
            if (msg.startsWith("[@ds_control@][[##json##:") && msg.endsWith("]]")) {
                // Index 25 is the prefix length and the last two characters are the closing
                // brackets, so "[@ds_control@][[##json##:{}]]" yields the body "{}", while an
                // empty body fails JSON parsing and returns null.
                val body = msg.substring(25, msg.length - 2)
                try {
                    json = JSONObject(body)
                } catch (e: Throwable) {
                }
            }
            return json
        }

        fun stateName(state: Int): String {
            // Codes outside 1..8 fall back to a label such as "unknow-9".
            return when (state) {
                1 -> "disconnected"
                2 -> "fetching-login-info"
                3 -> "got-login-info"
                4 -> "logining"
                5 -> "logined"
                6 -> "login-by-other"
                7 -> "error"
                8 -> "wait-network"
                else -> "unknow-$state"
            }
        }
    }

    private val listeners = ObserverList<MessageListener>()
    private val interceptors = ObserverList<MsgInterceptor>()
    private var impl: ImTransport? = null
    /**
     * Guarded by the instance lock; written only by onStateChanged and read by getState.
     */
    private var state = 1 // disconnected

    private val pkgChangeListener = BaseService.StateListener {
        updateImpl("server-pkg-changed")
    }

    // Picks the transport matching the server version; keeps the current one if it already fits.
    private fun updateImpl(reason: String) {
        val implOld = impl
        if (DorsazoServerClient.getInstance().isOldVersion) {
            // The matching transport type is already in place, so it is kept with its listener
            // still attached.
            if (implOld != null) {
                if (implOld is ImServiceClient) {
                    return
                }
                implOld.release()
            }
            val v = ImServiceClient()
            v.setListener(msgListener)
            impl = v
            val s = "ImClient~ updateImpl use old im impl by $reason"
            if (Logger2.isLoggable("im", Log.DEBUG)) {
                Logger2.debug("im", null, s)
            }
        } else {
            if (implOld != null) {
                if (implOld is ImClient2) {
                    return
                }
                implOld.release()
            }
            val v = ImClient2()
            v.setListener(msgListener)
            impl = v
            val s = "ImClient~ updateImpl use ipc im impl by $reason"
            if (Logger2.isLoggable("im", Log.DEBUG)) {
                Logger2.debug("im", null, s)
            }
        }
    }

    private val msgListener = object : MessageListener {
        override fun onNewMsg(from: String, msg: String) {
            // The first interceptor that returns true consumes the message and no listener sees
            // it; interceptors after it are not asked.
            val interceptor = interceptors.firstOrNull {
                it.intercept(from, msg)
            }

            if (interceptor != null) {
                val s = "ImClient~ onNewMsg, interrupt by $interceptor, from:$from, msg:$msg"
                if (Logger2.isLoggable("im", Log.DEBUG)) {
                    Logger2.debug("im", null, s)
                }
                interceptors.compact()
                return
            }

            listeners.forEach { listener ->
                listener.onNewMsg(from, msg)
            }
        }

        override fun onStateChanged(newState: Int) {
            // The lock covers only the compare-and-set; listeners are called outside it, and a
            // repeat of the current state notifies no one.
            synchronized(this@ImClient) {
                if (state == newState) {
                    return
                }
                val s = "ImClient~ onStateChanged: ${stateName(state)} -> ${stateName(newState)}"
                if (Logger2.isLoggable("im", Log.DEBUG)) {
                    Logger2.debug("im", null, s)
                }
                state = newState
            }

            listeners.forEach {
                it.onStateChanged(newState)
            }
        }
    }

    /**
     * Must stay below msgListener, because property initialisers run in order and updateImpl hands
     * msgListener to the new transport in case the block runs immediately.
     */
    init {
        DorsazoServerClient.runOnMainThread {
            // Package-change tracking is registered only outside the server process; the transport
            // is chosen either way.
            if (!DorsazoServerClient.isServerProcess) {
                DorsazoServerClient.getInstance().addStateListener(pkgChangeListener)
            }
            updateImpl("init")
        }
    }

    fun addInterceptor(i: MsgInterceptor) {
        StringUtils.checkThread()
        interceptors.add(i)
    }

    fun addListener(l: MessageListener): Boolean {
        StringUtils.checkThread()
        return listeners.add(l)
    }

    fun getState(): Int {
        synchronized(this@ImClient) {
            return state
        }
    }

    fun removeInterceptor(i: MsgInterceptor) {
        StringUtils.checkThread()
        interceptors.remove(i)
    }

    fun removeListener(l: MessageListener): Boolean {
        StringUtils.checkThread()
        return listeners.remove(l)
    }

    fun sendMsg(to: String, msg: String): Boolean {
        try {
            // Before the main-thread setup has run, impl is null and the send reports false.
            val ok = impl?.sendMessage(to, msg) ?: false
            val s = "ImClient~ sendMsg ${if (ok) "ok" else "failed"}, to:$to, msg:$msg"
            if (Logger2.isLoggable("im", Log.DEBUG)) {
                Logger2.debug("im", null, s)
            }
            return ok
        } catch (err: Throwable) {
            // Failures, including RemoteException from the transport, are logged and reported as
            // false rather than rethrown.
            val s = "ImClient~ sendMsg error, to:$to, msg:$msg"
            if (Logger2.isLoggable("im", Log.DEBUG)) {
                Logger2.debug("im", err, s)
            }
        }
        return false
    }

}
