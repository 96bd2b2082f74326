/*
 * Sends one start command per screen in the list through netCore.callApi. Each command carries the
 * NFC key and the timestamp in ex_info, with playTime left as an empty string. The method reports
 * true whatever the server answers.
 */
package ashy.earl.demo.danmaku.api

import android.util.Log
import app.core.Logger2
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.DataParser
import com.dorsazo.net.NetCore
import com.dorsazo.net.RetryPolicy
import org.json.JSONObject

class SingleNFCApi(
    val screenId: List<Long>,
    val nfcKey: String,
    private val timestamp: Long
) : ApiRequest<Boolean?>("SingleNFCApi_method") {

    private val TAG = "SingleNFCApi"

    override fun requestApi(netCore: NetCore): Boolean? {
        // Each screen gets its own separate request; an empty list sends nothing and still returns
        // true.
        for (item in screenId) {
            val hlsStartDataJson = JSONObject().apply {
                put("playTime", "")
                put("nfcKey", nfcKey)
                put("timestamp", timestamp)
            }
            val reqJson = JSONObject().apply {
                put("screen_id", item.toString())
                put("cmd", "single_starbucks_nfc_start")
                put("ex_info", hlsStartDataJson)
            }
            netCore.callApi(
                "GC", "/store/api/json", "send_player_cmd_api",
                reqJson.toString(), object : DataParser.ArrayDataParser<Boolean>() {
                    // Logs the errmsg field at debug level and returns true for any body, so the
                    // parser never signals failure.
                    override fun parse(json: JSONObject): Boolean? {
                        val rst = json.optString("errmsg")
                        val msg = "SingleNFCApi() ResultParser -> rst=${rst}"
                        // 3 is the debug log level
                        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                            Logger2.d(TAG, null, msg)
                        }
                        return true
                    }
                }, RetryPolicy.DEFAULT
            )
        }
        // The values returned by callApi are discarded, so the result is true for any server
        // reply.
        return true
    }

}
