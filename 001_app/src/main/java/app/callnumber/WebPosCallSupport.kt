/*
 * Connects data sources and hardware call/pos events to a ReportWebView by running JavaScript in
 * the page through control("exec-js", ...). When onItemState reports state 3, it sends the
 * register script, attaches three listeners and replays cached call data and filtered product
 * data; state 5 detaches those listeners. shouldInterceptRequest answers URLs that
 * DataSourceManager handles with a mock response. When such a URL targets call or pos itself, one
 * of two flags is set, and the listeners then stop pushing that kind of data. Intercepted URLs are
 * also passed to an optional static listener on the task executor.
 */
package app.callnumber

import android.webkit.WebResourceResponse
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import app.core.NetworkMonitor
import app.data.DataSource
import app.data.DataSourceManager
import app.hardware.client.HardwareClient
import ashy.earl.common.task.SupplierTask
import ashy.earl.player_normal.block.ReportWebView
import ashy.earl.player_normal.block.ResourceInterceptor
import com.dorsazo.data.Caller
import com.dorsazo.data.PosId
import com.dorsazo.data.PosQueryRst
import com.dorsazo.data.PosRecord
import com.dorsazo.data.Status
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One instance is bound to one web view; FACTORY creates a new one for each view.
 */
class WebPosCallSupport(
    private val mWeb: ReportWebView
) : ResourceInterceptor {

    private val posManager: DataSourceManager = DataSourceManager.getInstance()
    /**
     * Both flags are only ever set to true, in checkLegacyUrl, and are never reset, so once a page
     * asks for a source itself the legacy pushes stay off for this instance.
     */
    private var legacyCallDisabled = false
    private var qdmPosDisabled = false

    private val dataChangeListener = object : DataSource.ChangeListener {

        override fun onChanged(source: DataSource, data: JSONObject?) {
            val dataInfo2: String
            if(data == null) {
                dataInfo2 = ""
            } else {
                // The JSON text is quoted as a JavaScript string literal, so the page receives a
                // string to parse rather than an object.
                dataInfo2 = JSONObject.quote(data.toString())
            }

            val script = String.format(Locale.CHINA, "notifyDataChange(\"%s\", %s)", source.sourceName, dataInfo2)
            mWeb.control("exec-js", script)
        }

        override fun onRemoved(source: DataSource, state: JSONObject) {
            val script = String.format(Locale.CHINA, "notifyStateChange(\"%s\", %s)", source.sourceName, JSONObject.quote(state.toString()))
            mWeb.control("exec-js", script)
        }
    }

    private val posCallManager = HardwareClient.getInstance()
    private val callListener = object : HardwareClient.DataListener {

        // Nothing is sent once legacyCallDisabled is set, or when buildScript returns null for
        // this caller.
        override fun onData(pos: Caller, data: JSONArray) {
            if (legacyCallDisabled) {
                return
            }
            val script = HardwareClient.buildScript(pos, data)
            if (script == null) {
                return
            }
            mWeb.control("exec-js", script)
        }

        override fun onStatus(pos: Caller, status: Status) {
            if (legacyCallDisabled) {
                return
            }
            // Only the states "error" and "ok" produce a script: "error" reports code 403, "ok"
            // reports code 200, and any other state is ignored.
            if (status.state == "error") {
                mWeb.control("exec-js", ERROR_403_SCRIPT)
            } else if (status.state == "ok") {
                mWeb.control("exec-js", ERROR_200_SCRIPT)
            }
        }
    }

    private val posListener = object : HardwareClient.EventListener {
        override fun onEvent(pos: PosId, category: String) {
            // Only the pos named "qdm" is handled, and only while the page has not requested pos
            // URLs itself.
            if (pos.name != "qdm" || qdmPosDisabled) {
                return
            }
            // Any event first reports code 200, then re-sends the filtered product list so the
            // page shows current data.
            mWeb.control("exec-js", ERROR_200_SCRIPT)
            pushPosInfo(mWeb)
        }

        override fun onEventStatus(pos: PosId, status: Status) {
            if (pos.name != "qdm" || qdmPosDisabled) {
                return
            }
            if (status.state == "error") {
                mWeb.control("exec-js", ERROR_403_SCRIPT)
            } else if (status.state == "ok") {
                mWeb.control("exec-js", ERROR_200_SCRIPT)
                pushPosInfo(mWeb)
            }
        }
    }

    override fun onEvent(block: ReportWebView, method: String, vararg args: Any?) {}

    /**
     * State 3 sets up the page, state 4 reports connectivity and state 5 detaches the listeners
     * added in state 3; any other state does nothing.
     */
    override fun onItemState(block: ReportWebView, state: Int) {
        when (state) {
            3 -> {
                // The register script runs before any listener is attached or any data is
                // replayed.
                block.control("exec-js", posManager.getRegisterScript())
                posManager.addListener(dataChangeListener)
                posCallManager.addDataListener(callListener)
                posCallManager.addEventListener(posListener)
                // Cached calls and pos info are replayed only for kinds the page has not yet
                // requested directly.
                if (!legacyCallDisabled) {
                    pushCachedCalls(block)
                }
                if (!qdmPosDisabled) {
                    pushPosInfo(block)
                }
            }
            4 -> {
                // %b writes the boolean as a JavaScript literal, e.g. window.reportWifi(true).
                val script = String.format(Locale.CHINA, "window.reportWifi(%b)", NetworkMonitor.getInstance().isConnected)
                block.control("exec-js", script)
            }
            5 -> {
                posManager.removeListener(dataChangeListener)
                posCallManager.removeDataListener(callListener)
                posCallManager.removeEventListener(posListener)
            }
        }
    }

    override fun shouldInterceptRequest(block: ReportWebView, url: String, method: String): WebResourceResponse? {
        // A null result means the manager does not handle this URL, so null is returned and the
        // web view loads it normally.
        var path = posManager.handleRequest(url, "web") ?: return null
        // Runs only for handled URLs, so an unhandled call or pos URL does not switch off the
        // legacy pushes.
        checkLegacyUrl(url)
        listener?.let {
            // The callback is posted as a task, so onIntercept runs later on the executor and
            // never delays the response returned here.
            AppContext.getTaskExecutor().postTask(SupplierTask<Unit> {
                invokeCallback(it, block, url, path)
            })
        }
        return DataSourceManager.createMockResponse(path)
    }

    // Once the page requests the call/pos sources itself, stop pushing them the legacy way.
    private fun checkLegacyUrl(url: String) {
        if (url.startsWith("http://call") || url.startsWith("https://call") || url.startsWith("ds://call")) {
            Logger2.debug("WebPosCallSupport", "disable leagcy call support")
            legacyCallDisabled = true
        }
        if (url.startsWith("http://pos") || url.startsWith("https://pos") || url.startsWith("ds://pos")) {
            Logger2.debug("WebPosCallSupport", "disable leagcy qdm pos support")
            qdmPosDisabled = true
        }
    }

    /**
     * Replays every cached caller entry in the order the map gives, skipping entries whose script
     * is null.
     */
    private fun pushCachedCalls(view: ReportWebView) {
        (posCallManager.getDataMap() as Map<Caller, JSONArray>).entries.forEach {
            val script = HardwareClient.buildScript(it.key, it.value)
            if (script == null) {
                return@forEach
            }
            view.control("exec-js", script)
        }
    }

    /**
     * Builds a product list for the "qdm" pos and sends it to window.pushProdData. The list is
     * filtered by the view's partner-attrs food_cate value. It returns silently when the attribute
     * is missing or not valid JSON. It reports 403 when the qdm status is "error" or when the
     * query returns nothing.
     */
    private fun pushPosInfo(view: ReportWebView) {
        val partnerAttrs: String? = view.attrStr("partner-attrs")
        val attrs: JSONObject
        if(partnerAttrs == null) {
            return
        } else {
            try {
                attrs = JSONObject(partnerAttrs)
            } catch(e: JSONException) {
                return
            }
        }
        val posStatus: Status? = posCallManager.getStatusById("qdm")
        if (posStatus != null && posStatus.state == "error") {
            view.control("exec-js", ERROR_403_SCRIPT)
        } else {
            val data: List<PosQueryRst>? = posCallManager.queryPosData("ds://pos/query?pos=qdm") as List<PosQueryRst>?
            if (data != null && data.isNotEmpty()) {

                // optString gives "" for a missing key, which matches no branch below, so an empty
                // array is pushed.
                val product = attrs.optString("food_cate")
                val listData = ArrayList<PosRecord>()
                when (product) {
                    "PromoVegetables" -> {
                        // Only the first query result, data[0], is read; its "product" and
                        // "promotion" entries are cast to record lists.
                        if (data[0].data["product"] != null) {
                            for (item in data[0].data["product"] as List<PosRecord>) {
                                val prodId = item.json.optString("prod_id")
                                // For example, "0105" is kept and tagged category 1, while "0305"
                                // is dropped. put changes item.json itself and returns the same
                                // object.
                                if (prodId.startsWith("010")) {
                                    listData.add(PosRecord(item.id, item.json.put("category", 1)))
                                }
                            }
                        }

                        if (data[0].data["promotion"] != null) {
                            for (item in data[0].data["promotion"] as List<PosRecord>) {
                                val prodId = item.json.optString("prod_id")
                                if (prodId.startsWith("100")) {
                                    listData.add(PosRecord(item.id, item.json.put("category",2)))
                                }
                            }
                        }
                    }
                    "BarScreenPork" -> {
                        if (data[0].data["product"] != null) {
                            for (item in data[0].data["product"] as List<PosRecord>) {
                                val prodId = item.json.optString("prod_id")
                                // Keeps products whose id starts with "030" or "13", e.g. "1302";
                                // "0101" is dropped.
                                if (prodId.startsWith("030") || prodId.startsWith("13")) {
                                    listData.add(PosRecord(item.id, item.json.put("category", 1)))
                                }
                            }
                        }

                        if (data[0].data["promotion"] != null) {
                            for (item in data[0].data["promotion"] as List<PosRecord>) {
                                val prodId = item.json.optString("prod_id")
                                // A promotion is kept only if its id starts with "1303" or with
                                // one of "1306" through "1318". For example, "13105" is kept and
                                // tagged category 2, while "1304" and "1305" are skipped.
                                if (!prodId.startsWith("1303") && !prodId.startsWith("1306") && !prodId.startsWith("1307") && !prodId.startsWith("1308") && !prodId.startsWith("1309") && !prodId.startsWith("1310") && !prodId.startsWith("1311") && !prodId.startsWith("1312") && !prodId.startsWith("1313") && !prodId.startsWith("1314") && !prodId.startsWith("1315") && !prodId.startsWith("1316") && !prodId.startsWith("1317") && !prodId.startsWith("1318")) {
                                    continue
                                }
                                listData.add(PosRecord(item.id, item.json.put("category", 2)))
                            }
                        }
                    }
                    "猪肉", "猪肉类" -> {
                        if (data[0].data["product"] != null) {
                            for (item in data[0].data["product"] as List<PosRecord>) {
                                val prodId = item.json.optString("prod_id")
                                if (prodId.startsWith("030") || prodId.startsWith("13")) {
                                    // Unlike the branches above, matching records are added as
                                    // they are, without a category field.
                                    listData.add(item)
                                }
                            }
                        }
                    }
                    "蔬菜", "蔬菜类" -> {
                        if (data[0].data["product"] != null) {
                            for (item in data[0].data["product"] as List<PosRecord>) {
                                val prodId = item.json.optString("prod_id")
                                if (prodId.startsWith("010")) {
                                    listData.add(item)
                                }
                            }
                        }
                    }
                    "特价(促销)" -> {
                        if (data[0].data["promotion"] != null) {
                            for (item in data[0].data["promotion"] as List<PosRecord>) {
                                // Every promotion record is passed through, with no id filter and
                                // no category tag.
                                listData.add(item)
                            }
                        }
                    }
                }

                var jsData = JSONArray()
                // Only each record's json is sent; the record id is left out of the script.
                listData.forEach {
                    jsData.put(it.json)
                }
                // The array is quoted as a string literal, so an empty list becomes
                // window.pushProdData("[]").
                val script = "window.pushProdData(${JSONObject.quote(jsData.toString())})"

                Logger2.debug("WebPosCallSupport", "pushPosInfo() $script")
                view.control("exec-js", script)
            } else {
                view.control("exec-js", ERROR_403_SCRIPT)
            }
        }
    }

    /**
     * Receives each intercepted request that DataSourceManager handled, together with the path it
     * returned.
     */
    fun interface InterceptListener {
        fun onIntercept(block: ReportWebView?, url: String?, path: String?)
    }

    companion object {

        @JvmStatic
        fun setListener(listener: InterceptListener?) {
            // A single listener is shared by every instance; a later call replaces it, and null
            // turns the callback off.
            this.listener = listener
        }

        @JvmField
        val FACTORY: ResourceInterceptor.Factory = ResourceInterceptor.Factory {
            WebPosCallSupport(it)
        }

        private var listener: InterceptListener? = null
        private fun invokeCallback(
            listener: InterceptListener,
            block: ReportWebView,
            url: String,
            path: String
        ) {
            listener.onIntercept(block, url, path)
        }

        /**
         * Each script passes quoted JSON text to window.reportError; code 200 is sent on "ok"
         * status and on qdm events, and code 403 on error or missing data.
         */
        private val ERROR_403_SCRIPT = "window.reportError(" +
                JSONObject.quote("{\"error_code\":403, \"error_msg\":\"\"}") + ")"
        private val ERROR_200_SCRIPT = "window.reportError(" +
                JSONObject.quote("{\"error_code\":200, \"error_msg\":\"\"}") + ")"
    }
}
