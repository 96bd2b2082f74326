package app.util

import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Address and time helpers of the net core.
 */
object NetUtils {
    private val IPV4 = Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$")

    /**
     * Parses a literal IPv4 or IPv6 address without any lookup; throws IllegalArgumentException
     * for anything else (a host name).
     */
    @JvmStatic
    fun parseIp(ip: String): InetAddress {
        val m = IPV4.matchEntire(ip)
        if (m != null) {
            val bytes = ByteArray(4)
            for (i in 0 until 4) {
                val v = m.groupValues[i + 1].toInt()
                require(v <= 255) { "Not an ip: $ip" }
                bytes[i] = v.toByte()
            }
            return InetAddress.getByAddress(ip, bytes)
        }
        require(ip.contains(':') && ip.all { it.isLetterOrDigit() || it == ':' || it == '.' || it == '%' }) {
            "Not an ip: $ip"
        }
        return InetAddress.getByName(ip)
    }

    /** "yyyy-MM-dd HH:mm:ss.SSS" in the default time zone. */
    @JvmStatic
    fun formatTime(ms: Long): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(ms))
    }
}
