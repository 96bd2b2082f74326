package app.wheel

import app.connection.JsonPayloadCodec
import kotlinx.serialization.Serializable

/**
 * Messages on the wheel device's channel (JSON payloads): type 1 MsgRegister, sent by the player
 * on connecting (its server id and client type), and type 10 MsgButtonEvent, sent by the wheel for
 * each button press or release.
 */
object WheelData {

    @JvmStatic
    fun registerSerializers(codec: JsonPayloadCodec) {
        codec.register(1, MsgRegister.serializer())
        codec.register(10, MsgButtonEvent.serializer())
    }

    @Serializable
    data class MsgRegister(val id: String = "", val type: String = "")

    @Serializable
    data class MsgButtonEvent(val pressed: Boolean = false, val action: String = "", val seq: Int = 0)
}
