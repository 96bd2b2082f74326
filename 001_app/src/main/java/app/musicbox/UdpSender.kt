/*
 * Broadcasts string messages over UDP on the local subnet and reports each step to a listener as a
 * MusicBoxState. One shared instance lazily derives the broadcast address from the IP and mask
 * given by IpConfigReader and binds a broadcast-enabled socket. If either is missing, send starts
 * that setup and drops the message; otherwise it sends on an IO coroutine. Each state is stored in
 * a field and delivered to the listener on the main thread. close cancels pending sends and clears
 * the socket and address, so the next send starts setup again.
 */
package app.musicbox

import app.core.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.talneren.IpConfigReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class UdpSender private constructor()  {
    private var socket: DatagramSocket? = null
    /**
     * Null until ensureInitialized computes it and again after close; send needs it non-empty.
     */
    private var broadcastAddress: String? = null  // 缓存广播地址
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val netConfig= IpConfigReader()
    private var state: MusicBoxState = MusicBoxState.IDLE
    var listener: ClientListener? = null

    companion object {
        private val instance: UdpSender = UdpSender()
        fun getInstance(): UdpSender {
            return instance
        }
    }

    private fun computeBroadcastAddress(ip: String, mask: String): String {
        val ipParts = ip.split(".").map { it.toInt() }
        val maskParts = mask.split(".").map { it.toInt() }

        val networkAddress = ipParts.zip(maskParts).map { it.first and it.second }
        // inv flips all 32 bits of the Int, so masking with 255 keeps a single octet, e.g. 255
        // becomes 0 and 0 becomes 255.
        val broadcastInverse = maskParts.map { 255 and it.inv() }
        return networkAddress.zip(broadcastInverse)
            .map { it.first or it.second }
            .joinToString(".")
    }

    private fun initSocket(cmdId: String){
        try {
            postState(cmdId, MusicBoxState.INIT, "UDP initializing...")
            // Binds to the local port from persist.sys.music_box_send_port, 25356 by default; if
            // binding fails, socket stays null and ERROR is posted.
            val newSocket = DatagramSocket(android.os.SystemProperties.getInt("persist.sys.music_box_send_port", 25356))
            newSocket.broadcast = true
            socket = newSocket
            postState(cmdId, MusicBoxState.READY, "UDP Initialization is complete")
        } catch (e: Exception) {
            postState(cmdId, MusicBoxState.ERROR, "UDP Initialization failed: ${e.message}")
        }
    }

    // 统一的状态分发方法
    private fun postState(cmdId: String, state: MusicBoxState, message: String) {
        this.state = state
        // The state field is updated at once on the caller's thread, but the listener is called
        // later on the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            listener?.onStateChanged(cmdId, state, message)
        }
    }

    /**
     * 发送广播消息，使用初始化时计算好的广播地址
     * @param message 要发送的字符串消息
     */
    fun send(cmdId: String, message: String) {
        val address = broadcastAddress
        // Setup is started here, but this message is not queued; the caller has to send again
        // after READY.
        if (address.isNullOrEmpty() || socket == null) {
            postState(cmdId, MusicBoxState.ERROR, "UDP Not initialized")
            ensureInitialized()
            return
        }
        scope.launch {
            try {
                postState(cmdId, MusicBoxState.SENDING, "prepare to send a message,broadcastAddress:$broadcastAddress")
                withContext(Dispatchers.IO) {
                    val data = message.toByteArray()
                    // The destination port is always 25356, whatever the local port property says.
                    val packet = DatagramPacket(data, data.size, InetAddress.getByName(broadcastAddress), 25356)
                    socket?.send(packet)
                }
                postState(cmdId, MusicBoxState.SENT, "The message was sent successfully")
            } catch (e: Exception) {
                postState(cmdId, MusicBoxState.ERROR, "Failed to send: ${e.message}")
                // Posts IDLE after the ERROR and tears down the socket and address, so the next
                // send runs setup again.
                close("") // 出错时关闭连接
            }
        }
    }

    fun close(cmdId: String = "") {
        scope.launch {
            postState(cmdId, MusicBoxState.IDLE, "Closing...")
            // Cancels every child of scope, including this close coroutine; the lines after still
            // run because they do not suspend.
            scope.coroutineContext.cancelChildren()
            socket?.close()
            socket = null
            broadcastAddress = null
        }
    }

    fun ensureInitialized(){
        // Each part is set up only when missing, so repeated calls do no extra work; a missing ip
        // or mask returns before any socket is opened.
        if (broadcastAddress.isNullOrEmpty()){
            val config = netConfig.getAddressMap() as Map<String, String>
            val localIp = config["ip"]
            val netmask = config["mask"]
            if (localIp.isNullOrEmpty() || netmask.isNullOrEmpty()) {
                val msg = "initialize NetManger.IP or NetManger.MASK is null!!!"
                Logger2.e("UdpSender", msg)
                return
            }
            broadcastAddress = computeBroadcastAddress(localIp, netmask)
        }
        if (socket == null){
            initSocket("")
        }
    }


}
