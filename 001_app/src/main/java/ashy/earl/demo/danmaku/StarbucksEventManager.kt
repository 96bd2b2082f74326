/*
 * Keeps one shared instance that sends two kinds of screen command. Each command goes through an
 * ApiRequest whose makeRequest returns a Task. Each kind keeps at most one pending task in its own
 * field. A new send cancels the pending task first, and the result callback cancels and clears the
 * field once an answer or error arrives.
 */
package ashy.earl.demo.danmaku

import ashy.earl.common.task.Task
import ashy.earl.demo.danmaku.api.TorralixPrizeApi
import ashy.earl.demo.danmaku.api.SingleNFCApi
import ashy.earl.demo.danmaku.bean.HlsStartData
import com.dorsazo.net.NetCoreException
import app.net.ResultCallback

class StarbucksEventManager private constructor() {

    private var torralixPrizeTask: Task? = null
    fun sendTorralixApi(screenId: Long, pageId: Long, nfcKey: String, timestamp: Long) {
        if (torralixPrizeTask != null) {
            torralixPrizeTask?.cancel()
            torralixPrizeTask = null
        }
        val hlsStartData = HlsStartData().apply {
            hlsQrUrl = "https://sp.example/djstatics/gmplay/hlsfriend/index.html"
            playTime = 30000
            sceneType = "starbucksPrize"
            // toInt keeps only the low 32 bits of the Long page id.
            page_id = pageId.toInt()
            nametext = "会员用户"
            // Three known keys each swap in their own name text; any other key keeps the default
            // set just above.
            when (nfcKey) {
                "ABCD1" -> { nametext = "诸事顺利" }
                "ABCD2" -> { nametext = "继续发光" }
                "ABCD3" -> { nametext = "听从内心" }
            }
        }
        val q = TorralixPrizeApi(screenId, hlsStartData, timestamp)
        torralixPrizeTask = q.makeRequest(ResultCallback { task: Boolean?, errmsg: NetCoreException? ->
            torralixPrizeTask?.cancel()
            torralixPrizeTask = null
        })
    }

    private var singleNFCTask: Task? = null
    fun sendMultiSingleApi(screenList: List<Long>, timestamp: Long, nfcKey: String) {
        if (singleNFCTask != null) {
            singleNFCTask?.cancel()
            singleNFCTask = null
        }
        val q = SingleNFCApi(screenList, nfcKey, timestamp)
        singleNFCTask = q.makeRequest(ResultCallback { task: Boolean?, errmsg: NetCoreException? ->
            singleNFCTask?.cancel()
            singleNFCTask = null
        })
    }



    companion object {
        private val TAG = "StarbucksEventManager"
        /**
         * Built once when the class loads, and get hands back this same instance every time.
         */
        private val mySelf = StarbucksEventManager()
        @JvmStatic
        fun get(): StarbucksEventManager {
            return mySelf
        }
    }

}
