/*
 * Asks a JSON-RPC service for image entries and returns the waiting ones as ExtraAlpha values.
 * requestApi sends a fixed query through callApi with ImageListParser, which decodes the response
 * object into ImageList; the entries are then filtered on status and mapped.
 */
package app.alpha

import com.dorsazo.net.DataParser
import com.dorsazo.net.NetCore
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class GetAlphasRequest : JsonRpcRequest<List<GetAlphasRequest.ExtraAlpha>>("get-alphas") {
    data class ExtraAlpha(
        val id:String = "",
        val url:String = "",
        val videoDebugPath:String = "",
    )

    @Serializable
    @SerialName("com.dorsazo.extra_alpha.ApiGetAlphas.Image")
    private data class Image(
        val sid: String = "",
        val imgsurl: List<String> = listOf(),
        val status: String = ""
    )

    @Serializable
    @SerialName("com.dorsazo.extra_alpha.ApiGetAlphas.ImageList")
    private data class ImageList(
        val imgs_list: List<Image> = listOf()
    )

    private class ImageListParser(private val deserializer:DeserializationStrategy<ImageList>) : DataParser.JsonObjectDataParser(){
        override fun parseObject(json: JsonObject): Any {
            // ignoreUnknownKeys lets extra fields in the response through without failing the
            // decode.
            return Json { ignoreUnknownKeys = true }.decodeFromJsonElement(deserializer, json)
        }
    }

    override fun requestApi(netCore: NetCore): List<ExtraAlpha> {
        val data = """{"datafrom":"scenicSpots", "acttype":"showImg", "forstatus":"waiting"}"""
        return (callApi("get_showdatas_list", data,
            ImageListParser(ImageList.serializer())) as ImageList).imgs_list.filter {
                it.status == "waiting"
            }.map {
                // Only the first image URL is used; an entry with no URLs gets an empty url, and
                // videoDebugPath keeps its empty default.
                ExtraAlpha(it.sid, it.imgsurl.firstOrNull() ?: "")
        }
    }
}
