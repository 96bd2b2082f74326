/*
 * Holds one node entry decoded from serialized data, mapping snake_case keys to fields that
 * default to empty or zero when a key is absent.
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LookupNode(
    @SerialName("name") private val name: String = "",
    @SerialName("node_id") private val id: String = "",
    @SerialName("ip_addr") val ip: String = "",
    @SerialName("port") private val port: Int = 0,
    @SerialName("base_url") val baseUrl: String = "",
    @SerialName("c_domain") private val cDomain: String = "",
    @SerialName("c_host") private val cHost: String = "",
    @SerialName("c_port") private val cPort: Int = 0,
) {
    companion object;

    /**
     * Passes the caller's name rather than the decoded one, with every other field in declared
     * order.
     */
    fun createNode(name: String) = Lookup.Node(name, id, ip, port, baseUrl, cDomain, cHost, cPort)
}
