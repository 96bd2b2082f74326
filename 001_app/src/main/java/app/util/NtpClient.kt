package app.util

import android.os.SystemClock
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.net.NetCoreException
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * A small SNTP client (RFC 4330): one request to <host>:123 gives the offset of the server's
 * clock to elapsedRealtime, and the round trip as accuracy.
 */
object NtpClient {
    private const val NTP_PORT = 123
    private const val PACKET_SIZE = 48
    // seconds from 1900-01-01 (NTP era 0) to 1970-01-01
    private const val OFFSET_1900_TO_1970 = (365L * 70L + 17L) * 24L * 60L * 60L

    @JvmStatic
    @Throws(NetCoreException::class)
    fun syncTime(host: String, timeout: Int): TimeSyncInfo {
        val socket = try {
            DatagramSocket()
        } catch (e: IOException) {
            throw NetCoreException(2, 25, "", e, null)
        }
        try {
            socket.soTimeout = timeout
            val address = InetAddress.getByName(host)
            val buffer = ByteArray(PACKET_SIZE)
            // LI 0, version 3, mode 3 (client)
            buffer[0] = (3 shl 3 or 3).toByte()
            val requestTime = System.currentTimeMillis()
            val requestTicks = SystemClock.elapsedRealtime()
            writeTime(buffer, 40, requestTime)
            socket.send(DatagramPacket(buffer, buffer.size, address, NTP_PORT))
            val response = DatagramPacket(ByteArray(PACKET_SIZE), PACKET_SIZE)
            socket.receive(response)
            val responseTicks = SystemClock.elapsedRealtime()
            val data = response.data
            val mode = data[0].toInt() and 0x7
            val stratum = data[1].toInt() and 0xff
            if (response.length < PACKET_SIZE || (mode != 4 && mode != 5) || stratum == 0 || stratum > 15) {
                throw NetCoreException(6, 0, "Bad ntp response from $host")
            }
            val receiveTime = readTime(data, 32)
            val transmitTime = readTime(data, 40)
            val rtt = (responseTicks - requestTicks) - (transmitTime - receiveTime)
            // offset of server time to the elapsed clock, midway through the exchange
            val offset = ((receiveTime - requestTicks) + (transmitTime - responseTicks)) / 2
            return TimeSyncInfo(offset, rtt, "ntp://$host")
        } catch (e: SocketTimeoutException) {
            throw NetCoreException(3, 13, "", e, null)
        } catch (e: NetCoreException) {
            throw e
        } catch (e: IOException) {
            throw NetCoreException(2, 0, e.message ?: "", e, null)
        } finally {
            socket.close()
        }
    }

    private fun readTime(buffer: ByteArray, offset: Int): Long {
        val seconds = readUnsigned32(buffer, offset)
        val fraction = readUnsigned32(buffer, offset + 4)
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000L / 0x100000000L
    }

    private fun readUnsigned32(buffer: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0 until 4) {
            value = (value shl 8) or (buffer[offset + i].toLong() and 0xff)
        }
        return value
    }

    private fun writeTime(buffer: ByteArray, offset: Int, time: Long) {
        val seconds = time / 1000 + OFFSET_1900_TO_1970
        val fraction = (time % 1000) * 0x100000000L / 1000
        for (i in 0 until 4) {
            buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
            buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
        }
    }
}
