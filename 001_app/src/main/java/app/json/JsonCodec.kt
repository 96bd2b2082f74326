package app.json

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.StringFormat
import kotlinx.serialization.json.Json

/**
 * Encodes and decodes with a kotlinx Json configuration: the StringFormat calls
 * (encodeToString/decodeFromString and their reified forms) and encode/decode.
 */
class JsonCodec(val json: Json) : StringFormat by json {

    fun <T> encode(serializer: SerializationStrategy<T>, value: T): String = json.encodeToString(serializer, value)

    fun <T> decode(deserializer: DeserializationStrategy<T>, text: String): T = json.decodeFromString(deserializer, text)

    inline fun <reified T> encodeToString(value: T): String = json.encodeToString(value)

    inline fun <reified T> decodeFromString(text: String): T = json.decodeFromString(text)

    companion object {
        @JvmStatic
        fun create(json: Json): JsonCodec = JsonCodec(json)

        @JvmStatic
        fun from(json: Json): JsonCodec = JsonCodec(json)
    }
}

fun jsonCodec(json: Json): JsonCodec = JsonCodec(json)

fun withJson(json: Json): JsonCodec = JsonCodec(json)

/** KfcManager's codec: its theme payloads carry keys ContentData doesn't name and a numeric scene_id. */
fun Json.create(): JsonCodec = JsonCodec(Json(this) { ignoreUnknownKeys = true; isLenient = true })

/** A copy of this configuration that also reads lenient (unquoted, relaxed) JSON. */
fun Json.lenient(): Json = Json(this) { isLenient = true }
