package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "environment" asset of the server app: its env list and supported devices.
 */
@Serializable
data class Environment2(
    @SerialName("env_list") val envList: List<EnvInfo.Env> = emptyList(),
    @SerialName("supported_devices") val supportDevices: List<EnvInfo.Device> = emptyList()
) {
    fun toEnvInfo(): EnvInfo = EnvInfo(envList, supportDevices)
}
