/*
 * Reports to the service whether showing one ExtraAlpha failed, sending its id with status "error"
 * or "done" through callApi with ShowStatusParser.
 */
package app.alpha

import com.dorsazo.net.DataParser
import com.dorsazo.net.NetCore
import org.json.JSONObject

class ShowStatusReport(private val alpha: GetAlphasRequest.ExtraAlpha, private val failed:Boolean) : JsonRpcRequest<String>("confirm-play"){
    override fun requestApi(netCore: NetCore): String {
        var status = if(failed) "error" else "done"
        val data = """{"datafrom":"scenicSpots", "rpt_data":[{"sid":"${alpha.id}","status":"${status}"}]}"""
        return callApi("rpt_showdata_status", data, ShowStatusParser()) as String
    }
    class ShowStatusParser : DataParser.ArrayDataParser<Any?>() {
        override fun parse(json: JSONObject): Any? {
            // The response content is not read; parse returns an empty string, which requestApi
            // casts to String.
            return ""
        }
    }
}
