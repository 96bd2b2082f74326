@file:OptIn(ExperimentalSerializationApi::class)

package ashy.earl.scale_call

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * The call data source's answer to ds://call/query: per caller, its list of number groups; a
 * group has a state ("wait" or "ready"), the counter it belongs to (sourceChild) and its numbers.
 */
@Serializable
@JsonIgnoreUnknownKeys
data class CallData(val data: List<CallList> = emptyList()) {
    @Serializable
    @JsonIgnoreUnknownKeys
    data class CallList(val list: List<CallItem> = emptyList())

    @Serializable
    @JsonIgnoreUnknownKeys
    data class CallItem(
        val state: String = "",
        val sourceChild: String = "",
        val values: List<String> = emptyList(),
    )
}

/**
 * The envelope of every message on the call wall's channel: its command and token; the rest of a
 * message is read once the command is known.
 */
@Serializable
@JsonIgnoreUnknownKeys
data class RenderData(val cmd: String = "", val token: Int = 0)

/**
 * "call-data": the host screen's numbers per slot, the span count and whether the wall is on.
 */
@Serializable
data class MsgCallData(
    val cmd: String = "call-data",
    val token: Int = 0,
    val span: Int = 0,
    val enable: Boolean = false,
    val list1: List<String> = emptyList(),
    val list2: List<String> = emptyList(),
    val list3: List<String> = emptyList(),
)

/**
 * "span-change": the host's new column count, from the wall item of session token.
 */
@Serializable
data class MsgSpanChange(val cmd: String = "span-change", val token: Int = 0, val span: Int = 0)
