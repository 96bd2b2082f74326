package com.dorsazo.reportdata

import com.dorsazo.net.ApiRequest
import com.dorsazo.net.DataParser
import com.dorsazo.net.NetCore
import com.dorsazo.net.RetryPolicy
import org.json.JSONObject

/**
 * Sends a check session's report (ReportData as JSON) for the screen: the api method is the
 * report's event, the params the report with the screen id. True once the server took it.
 */
class ReportEventApi(private val screenId: Long, private val data: String) :
    ApiRequest<Boolean>("report_event") {

    override fun requestApi(netCore: NetCore): Boolean {
        val params = JSONObject(data).put("screen_id", screenId)
        val event = params.optString("event")
        return netCore.callApi("GC", "/geo/api_digital_signage/json", event, params.toString(),
            object : DataParser.ArrayDataParser<Boolean>() {
                override fun parse(data: JSONObject): Boolean = true
            }, RetryPolicy.DEFAULT)
    }
}
