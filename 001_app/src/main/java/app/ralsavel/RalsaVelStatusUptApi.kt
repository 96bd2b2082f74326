/*
 * Posts one screen's play-status update to the GC node as an upt_json call, wrapping the caller's
 * json text in an array; the parser ignores the reply and yields true.
 */
package app.ralsavel

import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore

class RalsaVelStatusUptApi(private val screenId: Long, private val json: String) :
    ApiRequest<Boolean>("ralsaVelStatusUptApi_method") {

    override fun requestApi(engine: NetCore): Boolean {
        return engine.callApi(
            node = "GC",
            path = "/geo/api_ds/json",
            method = "upt_json",
            param = """{"sid":"$screenId","ralsavel_playstatus_upt":[$json]}""",
            parser = { true }
        )
    }
}
