/*
 * Sends one play-start command to a single screen. The name text, page id, scene type, QR URL and
 * play time are copied from HlsStartData into ex_info, together with the timestamp. The request
 * goes through netCore.callApi, and its return value becomes this request's result.
 */
package ashy.earl.demo.danmaku.api

import android.util.Log
import ashy.earl.demo.danmaku.bean.HlsStartData
import app.core.Logger2
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.DataParser
import com.dorsazo.net.NetCore
import com.dorsazo.net.RetryPolicy
import org.json.JSONObject

class TorralixPrizeApi(
    val screenId: Long,
    private val hlsStartData: HlsStartData,
    private val timestamp: Long
) : ApiRequest<Boolean?>("TorralixPrizeApi_method") {

    private val TAG = "TorralixPrizeApi"

    override fun requestApi(netCore: NetCore): Boolean? {
        val hlsStartDataJson = JSONObject().apply {
            put("nametext", hlsStartData.nametext)
            put("page_id", hlsStartData.page_id)
            put("sceneType", hlsStartData.sceneType)
            put("hlsQrUrl", hlsStartData.hlsQrUrl)
            put("playTime", hlsStartData.playTime)
            put("timestamp", timestamp)
        }
        val reqJson = JSONObject().apply {
            // The screen id travels as a string, not as a JSON number.
            put("screen_id", screenId.toString())
            put("cmd", "kfc_danmaku_demo_play_start")
            put("ex_info", hlsStartDataJson)
        }
        return netCore.callApi(
            "GC", "/store/api/json", "send_player_cmd_api",
            reqJson.toString(), object : DataParser.ArrayDataParser<Boolean>() {
                // Logs the rst field at debug level and yields true for any body, so the parser
                // never signals failure.
                override fun parse(json: JSONObject): Boolean? {
                    val rst = json.optString("rst")
                    val msg = "TorralixPrizeApi() ResultParser -> rst=${rst}"
                    // 3 is the debug log level
                    if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                        Logger2.d(TAG, null, msg)
                    }
                    return true
                }
            }, RetryPolicy.DEFAULT
        )
    }

}
