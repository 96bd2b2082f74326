/*
 * Turns objects into JSON bytes and back, picking a kotlinx.serialization serializer by an integer
 * type code. register must run first for each code, since encode and decode both look up the same
 * registry and throw IOException for an unregistered code.
 */
package app.connection

import collection.SerializerRegistry
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.io.IOException

class JsonPayloadCodec : Codec {

    private val serializers = SerializerRegistry<KSerializer<*>>()
    /**
     * Unknown keys are skipped and lenient syntax is accepted on decode, while encode also writes
     * properties that still hold their default values.
     */
    private val json : Json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        isLenient = true
    }

    override fun encode(type: Int, obj: Any?): ByteArray {
        val serializer = serializers.get(type) as KSerializer<Any?>?
        if(serializer==null) {
            throw IOException("Unsupported type[$type]")
        } else {
            return json.encodeToString(serializer,obj).toByteArray()
        }
    }

    override fun decode(type: Int, data: ByteArray, size: Int): Any? {
        val serializer = serializers.get(type) as KSerializer<Any?>?
        if(serializer==null) {
            throw IOException("Unsupported type[$type]")
        } else {
            // Only the first size bytes are read, so the buffer may be larger than the payload.
            return json.decodeFromString(serializer,String(data,0,size))
        }
    }

    fun register(type: Int,serializer: KSerializer<*>) {
        serializers.put(type,serializer)
    }
}
