/*
 * Contract for resolving a domain within a millisecond timeout, reporting failures as IOException.
 */
package app.dns

import com.dorsazo.data.DnsInfo
import java.io.IOException

interface DnsResolver {

    class DnsException ( msg : String) : IOException(msg)

    @Throws(IOException::class)
    fun resolve(domain : String, timeout : Int) : DnsInfo

}
