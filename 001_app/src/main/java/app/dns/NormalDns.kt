/*
 * Resolves a domain by sending a DNS query over UDP to a given server and turning the A records in
 * the reply into a DnsInfo. resolve draws a random id and has DataHelper build the query. It sends
 * the query through a new socket for each call, then passes the reply, the id and the domain back
 * to DataHelper for parsing. The expiry is the earliest A record expiry, converted from wall-clock
 * time to the uptime clock.
 */
package app.dns

import android.os.SystemClock
import com.dorsazo.data.DnsInfo
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.SecureRandom

class NormalDns(private val serverIp : String) : DnsResolver {

    private val serverAddress = InetAddress.getByName(serverIp)
    private val idGenerator = SecureRandom()

    /**
     * Ids fall in 0..32766; synchronized so concurrent resolve calls take turns on the shared
     * SecureRandom.
     */
    @Synchronized
    private fun nextId() = idGenerator.nextInt(Short.MAX_VALUE.toInt())

    @Throws(DnsResolver.DnsException::class)
    private fun sendQuery(message: ByteArray, timeout : Int) : ByteArray {
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket()
            // Port 53, or the setting "netcore.dns.port" (a resolver on this machine in the tests)
            val packet = DatagramPacket(message, message.size, serverAddress, Integer.getInteger("netcore.dns.port", 53))
            // The timeout bounds the receive; when it runs out, receive throws an IOException that
            // becomes a DnsException.
            socket.soTimeout = timeout
            socket.send(packet)

            // A new 1500-byte buffer replaces the query bytes before receiving; the returned array
            // keeps its full length, and bytes past the reply are zero.
            packet.setData(ByteArray(1500))
            socket.receive(packet)

            return packet.data
        } catch (e: IOException) {
            throw DnsResolver.DnsException(e.message.toString())
        } finally {
            socket?.close()
        }
    }

    @Throws(IOException::class)
    override fun resolve(domain: String, timeoutMs: Int): DnsInfo {
        // 随机id
        val id = nextId()
        // 构建查询包
        val query = DataHelper.buildQuery(domain, id)!!
        val response = sendQuery(query, timeoutMs)
        if (response == null) {
            throw DnsResolver.DnsException("No response!")
        }
        val records = DataHelper.parseResponse(response, id, domain)
        if (records.isNullOrEmpty()) {
            throw DnsResolver.DnsException("No records")
        }
        // 对应域名可能存在多个IP地址，因此这里需要处理
        val ips = ArrayList<String>()
        // Starts at Long.MAX_VALUE so the first A record always sets it; only the earliest expiry
        // is kept.
        var minTT : Long = Long.MAX_VALUE
        records.forEach {
            // 只处理 A 记录
            if (it.type == 1) {
                ips.add(it.value)
                // The record's ttl plus its timeStamp, times 1000, gives an absolute expiry in ms;
                // e.g. ttl 300 and timeStamp 1000 give 1300000.
                val ttl = (it.ttl + it.timeStamp) * 1000
                if (ttl < minTT) {
                    minTT = ttl
                }
            }
        }
        // A reply whose records are all of other types also fails here.
        if (ips.isEmpty()) {
            throw DnsResolver.DnsException("No records")
        }
        // 4.距离最早过期还剩的时间
        val deltaTime = minTT - System.currentTimeMillis()
        // 5.从开机到现在的那个时间
        val uptime = SystemClock.uptimeMillis()

        return DnsInfo(domain, ips, uptime + deltaTime, "dns://" + serverIp)
    }

    override fun toString(): String = "NormalDns[$serverIp]"

}
