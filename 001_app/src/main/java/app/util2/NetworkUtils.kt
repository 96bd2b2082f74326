/*
 * Describes the active network as a LinkInfo holding a type label, its extra-info name, and the
 * first IPv4 address with its prefix length. On API 23 and later the address comes from the active
 * network's LinkProperties. Earlier versions scan the network interfaces for one that is up, has a
 * name and is not loopback, virtual or point-to-point. A missing network, missing properties or no
 * IPv4 address gives LinkInfo.unknown.
 */
package app.util2

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.text.TextUtils
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Calendar

object NetworkUtils {
    private val calendar = Calendar.getInstance()

    @JvmStatic
    fun currentLinkInfo(ctx: Context): LinkInfo {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo ?: return LinkInfo.unknown
        val destType = info.type
        // A null extra info becomes the literal text "null", the same value LinkInfo.unknown uses.
        val extName = info.extraInfo ?: "null"
        // Mobile and every other type get "unknow", spelled the same as in LinkInfo.unknown.
        val connType = when (destType) {
            ConnectivityManager.TYPE_ETHERNET -> "ethernet"
            ConnectivityManager.TYPE_WIFI -> "wifi"
            else -> "unknow"
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork ?: return LinkInfo.unknown
            return cm.getLinkProperties(network)?.linkAddresses?.let { addrs ->
                if (addrs.isEmpty()) return LinkInfo.unknown
                for(i in addrs) {
                    if (i.address is Inet4Address) {
                        return LinkInfo(
                            networkType = connType,
                            name = extName,
                            ip = i.address.hostAddress,
                            prefix = i.prefixLength
                        )
                    }
                }
                LinkInfo.unknown
            } ?: LinkInfo.unknown
        } else {
            try {
                // On this path the address comes from the first qualifying interface in
                // enumeration order, while the type and name still come from the active network
                // info.
                val interfaceEs = NetworkInterface.getNetworkInterfaces()
                while (interfaceEs.hasMoreElements()) {
                    val interfaceI = interfaceEs.nextElement()
                    if (!TextUtils.isEmpty(interfaceI.name) && interfaceI.isUp
                        && !interfaceI.isLoopback &&  !interfaceI.isVirtual &&
                        !interfaceI.isPointToPoint) {
                        val interfaceAddr = interfaceI.interfaceAddresses ?: continue
                        if (interfaceAddr.isEmpty()) continue
                        for(idx in interfaceAddr) {
                            val addr = idx.address
                            if (addr is Inet4Address)
                                return LinkInfo(
                                    networkType = connType,
                                    name = extName,
                                    ip = idx.address.hostAddress,
                                    prefix = idx.networkPrefixLength.toInt()
                                )
                        }
                    }
                }

            } catch (e: SocketException) {
                // An enumeration failure is printed and falls through to LinkInfo.unknown.
                e.printStackTrace()
            }
            return LinkInfo.unknown
        }
    }

    private val emptyState = 0L to 0L

    data class LinkInfo(
        val networkType: String,
        val name: String,
        val ip: String,
        val prefix: Int
    ) {
        companion object {
            /**
             * Lets Java callers reach the value as LinkInfo.getUnknown().
             */
            @JvmStatic
            val unknown = LinkInfo("unknow", "null", "0.0.0.0", 0)
        }
    }

}
