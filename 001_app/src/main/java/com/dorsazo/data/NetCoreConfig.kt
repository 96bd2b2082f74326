package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import com.dorsazo.net.NetLogInterceptor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Net core settings handed out by the server: the http log level name ("none", "basic",
 * "headers", "body"), whether every certificate is trusted, and whether plain http api nodes are
 * skipped when an https one exists.
 */
@Serializable
data class NetCoreConfig(
    @SerialName("log_level") @JvmField val logLevelName: String = "body",
    @SerialName("default_trust_all") @JvmField val defaultTrustAll: Boolean = false,
    @SerialName("disable_http_api") @JvmField val disableHttpApi: Boolean = false
) : Parcelable {

    fun logLevel(): NetLogInterceptor.Level = when (logLevelName.lowercase()) {
        "none" -> NetLogInterceptor.Level.NONE
        "basic" -> NetLogInterceptor.Level.BASIC
        "headers" -> NetLogInterceptor.Level.HEADERS
        else -> NetLogInterceptor.Level.BODY
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(logLevelName)
        dest.writeInt(if (defaultTrustAll) 1 else 0)
        dest.writeInt(if (disableHttpApi) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NetCoreConfig> = object : Parcelable.Creator<NetCoreConfig> {
            override fun createFromParcel(src: Parcel): NetCoreConfig =
                NetCoreConfig(src.readString() ?: "body", src.readInt() != 0, src.readInt() != 0)

            override fun newArray(size: Int): Array<NetCoreConfig?> = arrayOfNulls(size)
        }
    }
}
