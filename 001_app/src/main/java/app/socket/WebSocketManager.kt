/*
 * Keeps one process-wide OkHttp WebSocket to a fixed URL and reports state changes and incoming
 * text to listeners on the main thread. connect() builds a fresh client on an IO coroutine. onOpen
 * marks the link connected and starts a heartbeat, while onClosed and onFailure schedule a
 * reconnect after an exponentially growing delay. disconnect() sets a flag that blocks reconnects
 * until connect() is called again.
 */
package app.socket

import android.os.Handler
import android.os.Looper
import com.dorsazo.net.NetCore
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 单例 WebSocket 管理器，支持指数退避重连 & 心跳保活
 */
class WebSocketManager private constructor(
    private val serverUrl: String,
    private val timeoutMillis: Long,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * Volatile because it is written from coroutines and OkHttp callback threads and read by the
     * main-thread heartbeat.
     */
    @Volatile
    private var state = ConnectionState.DISCONNECTED
    private var webSocket: WebSocket? = null
    private var client: OkHttpClient? = null
    private var heartbeatRunnable: Runnable? = null

    // 指数退避参数
    private val baseDelayMillis = 5_000L
    private val maxDelayMillis = 300_000L
    /**
     * Caps retryAttempt, which keeps 1L shl retryAttempt well below the sign bit at 63.
     */
    private val maxBackoffShift = 60
    private var retryAttempt = 0

    private var closedManually = false
    private var connectJob: Job? = null

    /** 连接状态 */
    enum class ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        RECONNECTING
    }

    /** 回调 */
    interface Listener {
        fun onStateChanged(state: ConnectionState, msg: String)
        fun onMessage(message: String)
    }

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) listeners += listener
    }

    fun connect() {
        // Returns while CONNECTING or CONNECTED, so repeated calls do not open a second socket.
        // RECONNECTING passes, which is how the scheduled retry gets through.
        if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) return
        closedManually = false
        setState(ConnectionState.CONNECTING)
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    client?.dispatcher()?.cancelAll()
                    client = createClient()
                    val request = Request.Builder()
                        .url(serverUrl)
                        .build()
                    webSocket = client?.newWebSocket(request, createSocketListener())
                }
            } catch (e: Exception) {
                // Only exceptions thrown while building the client or request land here.
                // Socket-level failures arrive through onFailure instead.
                scheduleReconnect("Connection exception: ${e.message}")
            }
        }
    }

    fun disconnect() {
        closedManually = true
        connectJob?.cancel()
        stopHeartbeat()
        // Code 1000 is the normal-closure status. The resulting onClosed goes to
        // scheduleReconnect, which returns early because closedManually is set.
        webSocket?.close(1000, "Manual close")
        client?.dispatcher()?.executorService()?.shutdown()
        setState(ConnectionState.DISCONNECTED)
    }

    private fun onConnected() {
        setState(ConnectionState.CONNECTED)
        retryAttempt = 0
        startHeartbeat()
    }

    private fun scheduleReconnect(reason: String) {
        if (closedManually) return
        stopHeartbeat()
        setState(ConnectionState.RECONNECTING)
        connectJob?.cancel()
        connectJob = scope.launch {
            // Example: attempts 0, 1 and 2 wait 5, 10 and 20 s. At attempt 6 the factor 64 exceeds
            // 300000/5000 = 60, so every later wait is 300 s.
            val delayMillis = if (retryAttempt < maxBackoffShift) computeNextDelay() else maxDelayMillis
            delay(delayMillis)
            connect()
        }
    }

    private fun startHeartbeat() {
        stopHeartbeat()
        heartbeatRunnable = object : Runnable {
            override fun run() {
                // The runnable reposts itself every timeoutMillis only while CONNECTED, so the
                // loop stops by itself after any other state.
                if (state == ConnectionState.CONNECTED) {
                    webSocket?.send("HEARTBEAT")
                    handler.postDelayed(this, timeoutMillis)
                }
            }
        }
        handler.post(heartbeatRunnable!!)
    }

    private fun stopHeartbeat() {
        heartbeatRunnable?.let {
            handler.removeCallbacks(it)
            heartbeatRunnable = null
        }
    }

    private fun setState(newState: ConnectionState) {
        state = newState
        postState(newState)
    }

    private fun postState(newState: ConnectionState) {
        // Listeners run on the main thread in posting order, possibly after state has already
        // changed again.
        handler.post {
            listeners.forEach { it.onStateChanged(newState, newState.name) }
        }
    }

    private fun notifyMessage(msg: String) {
        handler.post { listeners.forEach { it.onMessage(msg) } }
    }

    private fun computeNextDelay(): Long {
        // Returns base times 2^retryAttempt, capped at maxDelayMillis, and advances retryAttempt
        // for the next call.
        val factor = 1L shl retryAttempt
        // 倍数过大时直接取上限，避免乘法溢出
        val delayMillis = if (factor > maxDelayMillis / baseDelayMillis) maxDelayMillis
        else (baseDelayMillis * factor).coerceAtMost(maxDelayMillis)
        if (retryAttempt < maxBackoffShift) retryAttempt++
        return delayMillis
    }

    /** 创建 OkHttp 客户端 */
    private fun createClient(): OkHttpClient {
        val client = NetCore.getInstance().getOkHttpForTimeout(5000L)
        client.retryOnConnectionFailure()
        return client
    }

    /** WebSocket 监听器 */
    private fun createSocketListener(): WebSocketListener {
        return object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = onConnected()

            override fun onMessage(webSocket: WebSocket, text: String) {
                notifyMessage(text)
            }

            /**
             * Both close and failure lead to a reconnect unless disconnect() was called.
             */
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                scheduleReconnect("Connection closed: $reason")

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                scheduleReconnect("Connection failed: ${t.message}")
        }
    }

    companion object {
        @Volatile
        private var instance: WebSocketManager? = null

        /** 获取单例实例 */
        fun getInstance(serverUrl: String, timeoutMillis: Long = 15000L): WebSocketManager =
            instance ?: synchronized(this) {
                instance ?: WebSocketManager(serverUrl, timeoutMillis).also { instance = it }
            }
    }
}
