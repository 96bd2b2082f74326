/*
 * Resolves a domain with an HTTP GET to a server at a fixed address and parses the plain-text
 * reply into a DnsInfo. The reply must have the form "ip1;ip2,ttl", and the TTL in seconds is
 * added to the device uptime to give the expiry. I/O errors during the call are rewrapped as
 * DnsException, and the response is passed to IoUtils.close on every exit.
 */
package app.dns

import android.os.SystemClock
import app.core.IoUtils
import android.util.Log
import com.dorsazo.data.DnsInfo
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class HttpDns(private val serverIp: String) : DnsResolver {

    /**
     * Default timeout; resolve reuses the shared client only when the caller's timeout equals this
     * 2000 ms.
     */
    private val timeoutMillis = 2000L

    private val client = OkHttpClient.Builder()
        .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .build()

    @Throws(DnsResolver.DnsException::class)
    override fun resolve(domain: String, timeout: Int): DnsInfo {
        val req = Request.Builder()
            .get()
            .url("http://$serverIp/d?ttl=1&dn=$domain")
            .build()

        var resp: Response? = null
        try {
            // A different timeout, e.g. 500, builds a derived client with 500 ms limits for this
            // one call; newBuilder keeps the shared client's connection pool.
            resp = if (timeoutMillis != timeout.toLong()) {
                client.newBuilder()
                    .connectTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                    .build()
                    .newCall(req)
                    .execute()
            } else {
                client.newCall(req).execute()
            }

            if (resp.code() != 200) {
                throw DnsResolver.DnsException("Dns response code error:${resp.code()}")
            }
            val body = resp.body() ?: return DnsInfo.EMPTY

            // OkHttp reports -1 when the length is unknown, so this check only rejects bodies that
            // declare more than 1024 bytes.
            if (body.contentLength()> 1024) {
                throw DnsResolver.DnsException("Response too big: ${body.contentLength()}")
            }

            val str = body.string()
            val sps = str.split(',')
            if (sps.size != 2) {
                throw DnsResolver.DnsException("Wrong response: $sps")
            }
            // 这个TTL是神马鬼
            val ttl = sps[1].toIntOrNull() ?:
            throw DnsResolver.DnsException("Can't parse ttl: ${sps[1]}")
            // Blank entries, such as the one after a trailing ';', are dropped before the empty
            // check.
            val ips = sps[0].split(';').filter { it.isNotBlank() }
            if (ips.isEmpty()) {
                throw DnsResolver.DnsException("No ip found: ${sps[0]}")
            }
            // 2.超时时间偏移量
            val upTime = SystemClock.uptimeMillis()
            Log.e("ddd", "domain: $domain, ips:$ips")
            // With ttl 60 and uptime 10000 ms, the entry expires at uptime 70000 ms.
            return DnsInfo(domain, ips, upTime + ttl * 1000, "http://$serverIp")
        } catch (e: IOException) {
            // DnsExceptions thrown above are rethrown unchanged so their messages survive; other
            // I/O errors are wrapped.
            if (e is DnsResolver.DnsException) {
                throw e
            } else
                throw DnsResolver.DnsException(e.message.toString())
        } finally {
            IoUtils.close(resp)
        }
    }

    override fun toString(): String {
        return "HttpDns[$serverIp]"
    }
}
