package app.ralsavel

import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore

class RalsaVelStatusUptApi(private val screenId: Long, private val json: String) :
    ApiRequest("ralsaVelStatusUptApi_method") {

    override fun requestApi(engine: NetCore): Boolean {
        return engine.requestJson(
            group = "GC",
            path = "/geo/api_ds/json",
            action = "upt_json",
            json = """{"sid":"$screenId","ralsavel_playstatus_upt":[$json]}""",
            parser = { true }
        )
    }
}
