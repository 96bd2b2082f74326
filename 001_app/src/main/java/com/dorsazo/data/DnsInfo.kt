package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import kotlinx.serialization.Serializable
import java.net.InetAddress

/**
 * The addresses of one domain and when they expire, on the uptime clock. source names the
 * resolver that answered ("dns://<ip>", "http://<ip>", "mapped-from-lookup").
 */
@Serializable
data class DnsInfo(
    @JvmField val domain: String,
    @JvmField val ips: List<String>,
    @JvmField val timeoutAt: Long = Long.MAX_VALUE,
    @JvmField val source: String = ""
) : Parcelable {

    fun isExpired(): Boolean = SystemClock.uptimeMillis() >= timeoutAt

    /** The ips as addresses; they are literal ips, so no lookup happens here. */
    val addresses: List<InetAddress>
        get() = ips.map { InetAddress.getByName(it) }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(domain)
        dest.writeStringList(ips)
        dest.writeLong(timeoutAt)
        dest.writeString(source)
    }

    companion object {
        @JvmField
        val EMPTY = DnsInfo("", emptyList(), 0, "")

        @JvmField
        val CREATOR: Parcelable.Creator<DnsInfo> = object : Parcelable.Creator<DnsInfo> {
            override fun createFromParcel(src: Parcel): DnsInfo {
                val domain = src.readString() ?: ""
                val ips = ArrayList<String>()
                src.readStringList(ips)
                return DnsInfo(domain, ips, src.readLong(), src.readString() ?: "")
            }

            override fun newArray(size: Int): Array<DnsInfo?> = arrayOfNulls(size)
        }
    }
}
