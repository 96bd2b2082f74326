/*
 * Runs one process-wide UDP listener on an IO coroutine and posts each datagram and every state
 * change to a listener on the main thread. start launches a loop that opens the socket in
 * receiveLoop. When that throws, handleError counts the failure and backs off, and shutDown closes
 * the socket after every attempt. stop clears running and closes the socket, which ends the
 * blocking receive and lets the loop exit.
 */
package app.musicbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.DatagramPacket
import java.net.DatagramSocket

class UdpReceiver private constructor() {

    private var socket: DatagramSocket? = null
    var listener: ClientListener? = null
    private var retryCount = 0
    private var retryDelay = 1000L
    private var state = MusicBoxState.IDLE
    private var running = false
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private var job: Job? = null

    companion object {
        private val instance = UdpReceiver()
        fun getInstance() = instance
    }

    private fun statusMessage(): String {
        return when (retryCount) {
            0 -> "Listening is starting..."
            else -> "Retrying for the ${retryCount}th time (delay ${retryDelay}ms)"
        }
    }

    private fun nextRetryDelay(): Long {
        // Starting from 1000, the delay goes 2000, 4000, 8000, 16000, 32000 and is then held at
        // 60000.
        return (retryDelay * 2).coerceAtMost(60000L) // 最多1分钟
    }

    private fun shutDown(){
        socket?.close()
        socket = null
        // A zero retry count is reported as IDLE; any counted failure is reported as ERROR with
        // the retry text.
        if(retryCount == 0){
            updateState(MusicBoxState.IDLE, "The connection closes gracefully")
        }else{
            updateState(MusicBoxState.ERROR, statusMessage())
        }
    }

    private suspend fun delayBeforeRetry() {
        // Adds 1000 to 5000 ms of random jitter to the current backoff.
        delay(retryDelay + (1000..5000).random())
    }

    private fun checkRetryLimit(){
        if (retryCount > 5) {
            updateState(MusicBoxState.ERROR, "The maximum number of retries, has been reached:(5)，Stop listening")
        } else if (!running) {
            updateState(MusicBoxState.STOPPED, "The listener has been terminated")
        }
    }

    private suspend fun handleError(e: Exception){
        retryCount++
        updateState(MusicBoxState.ERROR, "The listener is abnormal: UDPReceiver ~ (${e.message}) Retrying for the ${retryCount}th time...")
        // The wait also happens on the failure that ends the loop, so the sixth failure still
        // waits 32000 ms plus jitter.
        if (canRetry()) {
            delayBeforeRetry()
            retryDelay = nextRetryDelay()
        }
    }

    private fun dispatchPacket(packet: String) {
        // Each packet gets its own main-thread coroutine, so the receive loop never waits on the
        // listener.
        CoroutineScope(Dispatchers.Main).launch {
            listener?.onMessage("", packet)
        }
    }

    private fun receiveLoop(){
        updateState(MusicBoxState.LISTENING, statusMessage())
        // The port is a setting (as the live UDP ports are), so a run can point it elsewhere.
        val newSocket = DatagramSocket(android.os.SystemProperties.getInt("persist.sys.music_box_receive_port", 25353))
        newSocket.broadcast = true
        socket = newSocket
        // A single 1024-byte buffer is reused; longer datagrams are cut to its size, and the
        // String copy is made before the next receive overwrites it.
        val buffer = ByteArray(1024)
        // running is checked again only after a packet arrives, so stop depends on closing the
        // socket to break the blocking receive.
        while (running) {
            val packet = DatagramPacket(buffer, buffer.size)
            socket?.receive(packet)
            dispatchPacket(String(packet.data, 0, packet.length))
        }
    }

    private fun resetRetryState() {
        retryCount = 0
        retryDelay = 1000L
    }

    private fun canRetry(): Boolean {
        return state != MusicBoxState.STOPPED
    }

    private fun updateState(newState: MusicBoxState, message: String) {
        state = newState
        CoroutineScope(Dispatchers.Main).launch {
            listener?.onStateChanged("", newState, message)
        }
    }

    fun start() {
        // Prevents a second loop from running on the shared instance.
        if (state == MusicBoxState.LISTENING || job?.isActive == true) return
        running = true
        job = scope.launch {
            resetRetryState()
            while (isActive) {
                try {
                    receiveLoop()
                    resetRetryState()
                    break
                } catch (e: Exception) {
                    // Closing the socket in stop makes receive throw, and this check treats that
                    // as a shutdown rather than a failure.
                    if (!running) break
                    handleError(e)
                    if (retryCount > 5) break
                } finally {
                    // Also runs on the breaks, so each attempt's socket is closed before the next
                    // one opens.
                    shutDown()
                }
            }
            checkRetryLimit()
        }
    }
    fun stop() {
        running = false
        // Cancelling the job alone does not interrupt the blocking receive, which is why shutDown
        // closes the socket next.
        job?.cancel()
        shutDown()
    }
}
