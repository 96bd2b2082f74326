/*
 * Fetches the live-broadcast configuration for a screen through NetCore and passes the result to
 * registered listeners. requestConfig cancels any pending request and issues a ConfigRequest,
 * whose parser turns the returned JSON object into LiveConfigData. The result arrives in the
 * companion's onCheckResult, which notifies every listener with the parsed data. If the call fails
 * or returns null, listeners get LiveConfigData.DEFAULT instead. The listener list lives in the
 * companion object, so it is shared by all loader instances.
 */
package ashy.earl.player_normal.live

import ashy.earl.common.task.Task
import app.core.Logger2
import app.screen2.ScreenClient
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.DataParser
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import com.dorsazo.net.makeRequest
import org.json.JSONObject

class LiveConfigLoader {

    private var request: Task? = null

    interface DataChangeListener {
        fun onDataChanged( data: LiveConfigData )
    }

    /**
     * ioError makes the parsed config use the middle-quality stream url in place of the main one.
     */
    fun requestConfig( screenId: Long, ioError: Boolean ) {
        request?.cancel()
        request = ConfigRequest( screenId, ioError ).makeRequest( ::onCheckResult )
    }


    private class ConfigRequest( private var screenId: Long?, val isIoError: Boolean ) : ApiRequest<LiveConfigData?>( "liverserver_check_api" ) {
        override fun requestApi(engine: NetCore): LiveConfigData? {
            val sid: Long = when {
                // A screenId below 1 falls back to the id from ScreenClient's screen info; for
                // example 0 with a screen id of 42 gives the body {"screen_id":42}.
                screenId!! < 1 -> ScreenClient.getInstance().getScreenInfo()?.id!!
                else -> screenId as Long
            }
            val content = "{\"screen_id\":${sid}}"
            return engine.callApi(
                    "GC",
                    "/geo/api_ex_ds/json",
                    "livebroadcast_config_datas",
                    content,
                    object : DataParser.ArrayDataParser<LiveConfigData>() {
                        override fun parse(data: JSONObject): LiveConfigData {

                            Logger2.debug( "DataHelper", data.toString() )
                            // optString and optLong return an empty string or 0 for missing keys,
                            // so absent fields never fail the parse.
                            var stream_url    = data.optString( "stream_url" )
                            val stream_m_url  = data.optString( "stream_middle_url" )
                            val stream_l_url  = data.optString( "stream_low_url" )
                            val status        = data.optString( "status" )
                            val current_sid   = data.optLong("current_sid")
                            val admin_live_sid = data.optLong("adm_csid")

                            // With isIoError set, stream_url is replaced by stream_middle_url even
                            // when that value is empty.
                            if ( isIoError ) {
                                stream_url = stream_m_url
                            }

                            val start_date = data.optString("start_date")
                            val end_date   = data.optString("end_date")
                            val start_time = data.optString("start_dttime")
                            val end_time   = data.optString("end_dttime")

                            val version = data.optLong("last_version")

                            return LiveConfigData(
                                    status,
                                    stream_url,
                                    current_sid,
                                    admin_live_sid,
                                    sid,
                                    start_date,
                                    end_date,
                                    start_time,
                                    end_time,
                                    version
                            )
                        }
                    }
            )
        }
    }



    companion object {
        /**
         * Shared by every LiveConfigLoader; a listener stays registered until removeListener is
         * called with it.
         */
        private val listeners: ArrayList<DataChangeListener> = ArrayList()
        fun getListeners() = listeners

        @JvmStatic
        fun addListener( dataListener: DataChangeListener ) {
            getListeners().add( dataListener )
        }

        @JvmStatic
        fun removeListener( dataListener: DataChangeListener ) {
            getListeners().remove( dataListener )
        }
        fun notifyDataChanged( configData: LiveConfigData ) {
            getListeners().forEach {
                it.onDataChanged( configData )
            }
        }

        /**
         * Listeners always receive a value: after logging, a failed or null response is reported
         * as LiveConfigData.DEFAULT.
         */
        private fun onCheckResult( rst: LiveConfigData?, ex: NetCoreException? ) {
            if ( ex == null && rst != null ) {
                notifyDataChanged( rst )
                return
            }
            Logger2.error( "DataHelper", "checkApi() ->rst =$rst , ex = ${ex?.msg} " )
            notifyDataChanged( LiveConfigData.DEFAULT )
        }
    }



}
