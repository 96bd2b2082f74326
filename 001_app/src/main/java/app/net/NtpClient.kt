package app.net

import android.net.Network
import time.Clock
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * An SNTP client (RFC 4330) for devices whose clock follows the player's audio clock: the local
 * timestamps are time.Clock's (the monotonic ms that audio pts are given in), so the offset it
 * finds maps those pts onto the device's clock.
 */
class NtpClient {

    /**
     * Asks host:port samples times (each waiting up to timeoutMs) and returns the device clock
     * minus the local clock, in ms, from the answer with the shortest round trip. Throws when no
     * answer comes.
     */
    @Throws(IOException::class)
    fun syncTime(host: String, port: Int, samples: Int, timeoutMs: Int, network: Network?): Long {
        val address = InetAddress.getByName(host)
        var bestOffset = 0L
        var bestDelay = Long.MAX_VALUE
        var lastError: IOException? = null
        DatagramSocket().use { socket ->
            network?.bindSocket(socket)
            socket.soTimeout = timeoutMs
            val buffer = ByteArray(48)
            repeat(samples.coerceAtLeast(1)) {
                try {
                    buffer.fill(0)
                    buffer[0] = 0x1B // LI 0, version 3, mode 3 (client)
                    val t1 = Clock.now()
                    writeTime(buffer, 40, t1)
                    val sent = buffer.copyOfRange(40, 48)
                    socket.send(DatagramPacket(buffer, buffer.size, address, port))
                    val reply = DatagramPacket(buffer, buffer.size)
                    do {
                        reply.length = buffer.size
                        socket.receive(reply)
                    } while (reply.length >= 48 && !buffer.copyOfRange(24, 32).contentEquals(sent))
                    val t4 = Clock.now()
                    if (reply.length < 48 || (buffer[0].toInt() and 0x7) != 4) {
                        throw IOException("bad ntp reply")
                    }
                    val t2 = readTime(buffer, 32)
                    val t3 = readTime(buffer, 40)
                    val delay = (t4 - t1) - (t3 - t2)
                    if (delay < bestDelay) {
                        bestDelay = delay
                        bestOffset = ((t2 - t1) + (t3 - t4)) / 2
                    }
                } catch (e: SocketTimeoutException) {
                    lastError = e
                } catch (e: IOException) {
                    lastError = e
                }
            }
        }
        if (bestDelay == Long.MAX_VALUE) {
            throw lastError ?: IOException("no ntp reply from $host:$port")
        }
        return bestOffset
    }

    companion object {
        /** Seconds from 1900 (NTP's epoch) to 1970. */
        private const val EPOCH_OFFSET = 2208988800L

        fun readTime(buffer: ByteArray, offset: Int): Long {
            val seconds = readUnsigned32(buffer, offset)
            val fraction = readUnsigned32(buffer, offset + 4)
            return (seconds - EPOCH_OFFSET) * 1000 + fraction * 1000L / 0x100000000L
        }

        fun writeTime(buffer: ByteArray, offset: Int, timeMs: Long) {
            val seconds = timeMs / 1000 + EPOCH_OFFSET
            val fraction = (timeMs % 1000) * 0x100000000L / 1000
            writeUnsigned32(buffer, offset, seconds)
            writeUnsigned32(buffer, offset + 4, fraction)
        }

        private fun readUnsigned32(buffer: ByteArray, offset: Int): Long {
            var value = 0L
            for (i in 0 until 4) {
                value = (value shl 8) or (buffer[offset + i].toLong() and 0xFF)
            }
            return value
        }

        private fun writeUnsigned32(buffer: ByteArray, offset: Int, value: Long) {
            for (i in 0 until 4) {
                buffer[offset + i] = (value shr (24 - 8 * i)).toByte()
            }
        }
    }
}
