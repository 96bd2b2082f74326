package app.cast

import app.connection.JsonPayloadCodec
import kotlinx.serialization.Serializable

/**
 * Messages on the cast channel (TCP 2335, JSON payloads). From a cast client: 1 MsgRegisterClient,
 * 2 MsgPlay (a list to play now), 4 MsgControl (pause/seek the playing item), 5 MsgPrecache (a
 * list to cache ahead). To the clients: 3 MsgPlayState.
 */
object WireData {

    @JvmStatic
    fun registerSerializers(codec: JsonPayloadCodec) {
        codec.register(1, MsgRegisterClient.serializer())
        codec.register(2, MsgPlay.serializer())
        codec.register(3, MsgPlayState.serializer())
        codec.register(4, MsgControl.serializer())
        codec.register(5, MsgPrecache.serializer())
    }

    /**
     * One cast item: uri names it, url (and thumb for a video) are cast:// paths on the client,
     * type is "image", "video" or "ppt", duration in ms.
     */
    @Serializable
    data class Item(
        val uri: String = "",
        val type: String = "",
        val url: String = "",
        val thumb: String = "",
        val lastModify: Long = 0,
        val duration: Long = 0,
    )

    @Serializable
    data class MsgRegisterClient(val id: String = "")

    @Serializable
    data class MsgPlay(val list: List<Item> = emptyList())

    @Serializable
    data class MsgControl(val uri: String = "", val pause: Boolean = false, val seekTo: Int = -1)

    @Serializable
    data class MsgPrecache(val list: List<Item> = emptyList())

    @Serializable
    data class MsgPlayState(val uri: String = "", val playing: Boolean = false, val position: Long = 0)
}
