/*
 * Fetches the content list for one screen from the GC node. requestApi builds a JSON body with the
 * screen id and a fixed ralsavel value, then sends it through NetCore.callApi with the default
 * retry policy. The reply is decoded by RalsaVelParser into the private Content wrapper, and that
 * wrapper's list is returned.
 */
package app.ralsavel

import android.annotation.SuppressLint
import app.data2.ContentData
import app.json.JsonCodec
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.DataParser
import com.dorsazo.net.NetCore
import com.dorsazo.net.RetryPolicy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.json.JSONObject

class RalsaVelDatasApi(private val screenId: Long) :
    ApiRequest<List<ContentData>>("get_scene_theme_datas_for_pushscreen") {
    /**
     * Matches the reply's top-level object; an absent content field decodes to an empty list
     * because of the default value.
     */
    @SuppressLint("UnsafeOptInUsageError")
    @Serializable
    @SerialName("ashy.earl.demo.kfc.net.RalsaVelApi.Content")
    private data class Content(
        val content: List<ContentData> = emptyList()
    )

    private class RalsaVelParser(private val deserializer: DeserializationStrategy<Content>) :
        DataParser.JsonObjectDataParser() {
        /**
         * Decodes the whole reply object in one step with the Json instance obtained from
         * JsonCodec.
         */
        override fun parseObject(json: JsonObject): Content? {
            return JsonCodec.from(Json.Default).json.decodeFromJsonElement(deserializer, json)
        }
    }

    override fun requestApi(engine: NetCore): List<ContentData> {
        val request = JSONObject().apply {
            put("screen_id", screenId)
            put("ralsavel", "birthday_theme")
        }
        // A fresh parser is built for each request around the generated Content serializer.
        val parser = RalsaVelParser(deserializer = Content.serializer())
        val result = engine.callApi(
            node = "GC",
            path = "/geo/api_ex_ds/json",
            method = "get_scene_theme_datas_for_pushscreen",
            param = request.toString(),
            parser = parser,
            errorHandler = RetryPolicy.DEFAULT
        ) as Content
        // Only the list is returned; the wrapper stays private to this class.
        return result.content
    }
}
