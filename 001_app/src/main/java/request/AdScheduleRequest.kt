package request

import app.cover2.PlayItemCodec
import app.cover2.Zone
import app.json.JsonUtils
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.DataParser
import com.dorsazo.net.NetCore
import jallato.AdTask
import org.json.JSONObject

/**
 * Fetches a screen's ad schedule (api get_ds_player_ad_schedule, the dispatch key AdDataHelper
 * watches): its version and its schedules, decoded as the play task's zones are.
 */
class AdScheduleRequest(private val screenId: Long) : ApiRequest<AdTask?>("get_ds_player_ad_schedule") {

    override fun requestApi(netCore: NetCore): AdTask? {
        val param = JSONObject().put("sid", screenId).toString()
        return netCore.callApi("GC", "/geo/api_ds/json", "get_ds_player_ad_schedule", param,
            object : DataParser.ArrayDataParser<AdTask?>() {
                override fun parse(data: JSONObject): AdTask? {
                    @Suppress("UNCHECKED_CAST")
                    val zones = JsonUtils.fromJsonArray(data.optJSONArray("schedules"),
                        PlayItemCodec.scheduleSerializer) as List<Zone>? ?: return null
                    return AdTask(zones, data.optLong("version"))
                }
            })
    }
}
