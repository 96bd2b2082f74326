/*
 * Older environment record read from JSON and turned into EnvInfo.Env by adding NTP servers: a
 * name_en of exactly wanda selects two fixed addresses, and any other name selects three
 * hostnames.
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OldEnv (
    @SerialName("name_en") val name_en: String,
    @SerialName("name_cn") val name_cn: String,
    @SerialName("base_url") val base_url: List<String>,
){
    val ntpServers: List<String>
        get() = if(name_en == "wanda") listOf("10.0.5.55","10.0.5.56") else listOf("ts.timeserver.example", "cn.pool.ntp.org", "pool.ntp.org")

    fun toEnv(): EnvInfo.Env {
        return EnvInfo.Env(name_en, name_cn, base_url, ntpServers)
    }
}
