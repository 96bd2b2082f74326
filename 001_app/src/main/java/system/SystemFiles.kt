package system

import android.content.res.AssetManager
import java.io.File
import java.net.NetworkInterface

/**
 * Reads of device files for the local net core: an asset as text, and a network interface's mac.
 */
object SystemFiles {

    @JvmStatic
    fun readAssetText(am: AssetManager, name: String): String {
        return am.open(name).bufferedReader().use { it.readText() }
    }

    /**
     * The mac of the interface as "aa:bb:cc:dd:ee:ff": from /sys/class/net/<name>/address, else
     * from the interface itself; null when neither has one.
     */
    @JvmStatic
    fun readMac(name: String): String? {
        val file = File("/sys/class/net/$name/address")
        if (file.canRead()) {
            val mac = file.readText().trim()
            if (mac.isNotEmpty()) {
                return mac
            }
        }
        val bytes = NetworkInterface.getByName(name)?.hardwareAddress ?: return null
        return bytes.joinToString(":") { String.format("%02x", it) }
    }
}
