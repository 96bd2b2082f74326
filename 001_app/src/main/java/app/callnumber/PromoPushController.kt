/*
 * Routes hardware call-number and POS data to web-based section items played by an ItemPlayer and
 * its grouped sub-players. Player listeners send each item state change to handleItemEvent. That
 * method tracks eligible sections in sectionItems once they reach state 3 or 4 and drops them at
 * state 8. HardwareClient data and status callbacks then reach every tracked section as JavaScript
 * run through runJsOnWeb. Hardware listeners are registered when the first main player is set and
 * removed by unsetPlayer. The class is used through its single lazily created instance.
 */
package app.callnumber

import android.util.Log
import app.core.Logger2
import app.cover2.Section
import app.hardware.client.HardwareClient
import ashy.earl.player.ItemPlayer
import ashy.earl.player.ScheduleInfo
import ashy.earl.player_normal.items.CachePlayer
import ashy.earl.player_normal.items.SectionItem
import com.dorsazo.data.Caller
import com.dorsazo.data.PosId
import com.dorsazo.data.PosQueryRst
import com.dorsazo.data.PosRecord
import com.dorsazo.data.Status
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PromoPushController private constructor() : ItemPlayer.ListenerAdapter() {
    private var itemPlayer: ItemPlayer? = null
    private val callManager: HardwareClient = HardwareClient.getInstance()

    /**
     * Sections that reached state 3 or 4 and have not yet reached state 8, each held once; every
     * hardware callback targets this list.
     */
    private val sectionItems = ArrayList<SectionItem>()
    private val pendingItems = ArrayList<SectionItem>()

    /**
     * Sub-players keyed by group id. They share playerListener with the main player, so their
     * sections land in the same sectionItems list.
     */
    private val subPlayers = HashMap<Long, ItemPlayer>()

    private val playerListener = object : ItemPlayer.ListenerAdapter() {
        override fun onItemState(info: ScheduleInfo, newState: Int, extra: Any?) {
            handleItemEvent(info, newState)
        }
    }

    private val callerListener = object : HardwareClient.DataListener {
        override fun onData(caller: Caller, jsonData: JSONArray) {
            pushCallDataToItems(caller, jsonData)
        }

        override fun onStatus(caller: Caller, status: Status) {
            Log.d("Callnum", "onNewState() [called] with: callName = ${caller.name}, status = $status")
            // Call-number status only sends the 403 or 200 script, unlike the POS path which also
            // re-pushes products; any other state is ignored.
            if (status.state == "error") {
                sendErrorScripts()
            } else if (status.state == "ok") {
                sendOkScripts()
            }
        }
    }
    private val posListener = object : HardwareClient.EventListener {
        override fun onEvent(pos: PosId, category: String) {
            // Only the POS named qdm matters here, and any event from it is handled like an ok
            // status.
            if (pos.name != "qdm") return
            reportOkToItems()
        }

        override fun onEventStatus(pos: PosId, status: Status) {
            Log.d("Callnum", "onNewState() called with: pos = $pos, status = $status")
            if (pos.name != "qdm") return
            if (status.state == "error") {
                reportErrorToItems()
            } else if (status.state == "ok") {
                reportOkToItems()
            }
        }
    }

    private fun handleItemEvent(scheduleInfo: ScheduleInfo, newState: Int) {
        val item = scheduleInfo.item
        // Drops anything other than a SectionItem carrying Section data; the later casts to
        // Section in this class depend on this check.
        if (item !is SectionItem || item.data !is Section) {
            return
        }
        val sectionItem = item
        // 只处理 interactEvent 为 2 的 section
        if ((sectionItem.data as Section).interactEvent != 2) {
            return
        }
        when (newState) {
            // At state 2, a section for which hasPromotion returns true is told to skip its page.
            2 -> {
                if (hasPromotion(sectionItem)) {
                    sectionItem.skipPage()
                }
            }
            3, 4 -> {
                // States 3 and 4 can both arrive, and setPlayer or setSubPlayer replay current
                // items, so a repeat is dropped to avoid pushing data twice.
                if (sectionItems.contains(sectionItem)) {
                    return
                }
                sectionItems.add(sectionItem)
                // A new section gets the latest call numbers at once rather than waiting for the
                // next callback; legacy-POS sections get only the 403 script, and only when qdm is
                // down.
                if (!sectionItem.isLegacyCallSupported()) {
                    pushLastCallsToItem(sectionItem)
                }
                if (!sectionItem.isLegacyPosSupported()) {
                    pushPosProducts(sectionItem)
                } else {
                    pushQdmPosError(sectionItem)
                }
            }
            8 -> {
                sectionItems.remove(sectionItem)
                clearPendingFor(sectionItem)
            }
        }
    }

    fun unsetPlayer(itemPlayer: ItemPlayer) {
        // Only the currently set player can be unset; any other reference is ignored.
        if (this.itemPlayer !== itemPlayer) return
        val msg = "unsetPlayer: $itemPlayer"
        if (Logger2.isLoggable("Callnum", Log.DEBUG)) {
            Logger2.d("Callnum", null, msg)
        }
        itemPlayer.removeListener(playerListener)
        this.itemPlayer = null
        // Clearing here also drops sections tracked from sub-players.
        sectionItems.clear()
        callManager.removeDataListener(callerListener)
        callManager.removeEventListener(posListener)
    }

    fun unsetSubPlayer(groupId: Long, itemPlayer: ItemPlayer) {
        if (subPlayers[groupId] !== itemPlayer) {
            return
        }
        val msg = "unsetSubPlayer[$groupId]: $itemPlayer"
        if (Logger2.isLoggable("Callnum", Log.DEBUG)) {
            Logger2.d("Callnum", null, msg)
        }
        itemPlayer.removeListener(playerListener)
        subPlayers.remove(groupId)
        // Clears every tracked section, not only this group's. Sections still shown elsewhere come
        // back on a later state 3 or 4 event or a replay by setPlayer or setSubPlayer.
        sectionItems.clear()
    }

    fun setPlayer(itemPlayer: ItemPlayer) {
        if (itemPlayer === this.itemPlayer) return
        val msg = "setPlayer: $itemPlayer"
        if (Logger2.isLoggable("Callnum", Log.DEBUG)) {
            Logger2.d("Callnum", null, msg)
        }
        this.itemPlayer?.removeListener(playerListener)
        itemPlayer.addListener(playerListener)
        // Hardware listeners are added only when going from no player to a player, so swapping
        // players does not register them twice.
        if (this.itemPlayer == null) {
            callManager.addDataListener(callerListener)
            callManager.addEventListener(posListener)
        }
        this.itemPlayer = itemPlayer

        // Runs the items already preparing or playing through their current state, so sections
        // already past state 3 or 4 are picked up.
        itemPlayer.preparingItem?.let {
            handleItemEvent(it, it.item.state)
        }
        itemPlayer.playingItem?.let {
            handleItemEvent(it, it.item.state)
        }
    }

    fun setSubPlayer(groupId: Long, itemPlayer: ItemPlayer) {
        val oldPlayer = subPlayers[groupId]
        if (oldPlayer === itemPlayer) return
        oldPlayer?.removeListener(playerListener)
        itemPlayer.addListener(playerListener)
        subPlayers[groupId] = itemPlayer

        val msg = "setSubPlayer[$groupId]: $itemPlayer"
        if (Logger2.isLoggable("Callnum", Log.DEBUG)) {
            Logger2.d("Callnum", null, msg)
        }

        itemPlayer.preparingItem?.let {
            handleItemEvent(it, it.item.state)
        }
        itemPlayer.playingItem?.let {
            handleItemEvent(it, it.item.state)
        }
    }

    /**
     * Legacy-POS sections are skipped here, unlike sendErrorScripts, which reaches every section.
     */
    private fun reportErrorToItems() {
        sectionItems.forEach {
            if (!it.isLegacyPosSupported()) {
                it.runJsOnWeb(error403Script)
            }
        }
    }

    private fun reportOkToItems() {
        sectionItems.forEach {
            it.runJsOnWeb(success200Script)
            pushPosProducts(it)
        }

        // Clears skip errors on CachePlayer items. Sub-players are visited only inside the main
        // player's itemList block, so they are skipped when no main player is set or its list is
        // null.
        itemPlayer?.apply {
            itemList?.let {
                for (item in it) {
                    if (item is CachePlayer) {
                        item.clearSkipErrors()
                    }
                }
                for (p in subPlayers.values) {
                    p.itemList?.also {
                        for (item in it) {
                            if (item is CachePlayer) {
                                item.clearSkipErrors()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Call-number status scripts go to every tracked section whatever its legacy flags.
     */
    private fun sendErrorScripts() {
        sectionItems.forEach { it.runJsOnWeb(error403Script) }
    }

    private fun sendOkScripts() {
        sectionItems.forEach { it.runJsOnWeb(success200Script) }
    }

    /**
     * True only for a non-legacy section whose partnerAttrs JSON has food_cate 特价(促销) and whose
     * qdm query returns nothing, or a first result whose promotion entry is not a non-empty
     * collection. For example, promotion = [] gives true and one promotion record gives false.
     * Missing or unparsable partnerAttrs gives false.
     */
    private fun hasPromotion(item: SectionItem): Boolean {
        if (item.isLegacyPosSupported()) {
            return false
        }
        clearPendingFor(item)
        val tag = (item.data as Section).partnerAttrs ?: return false
        val partnerTag = try {
            JSONObject(tag)
        } catch (e: JSONException) {
            return false
        }
        val posDataList = callManager.queryPosData("ds://pos/query?pos=qdm") as List<PosQueryRst>?
        if (partnerTag.optString("food_cate") == "特价(促销)") {
            if (posDataList.isNullOrEmpty()) {
                return true
            }
            return posDataList[0].data["promotion"].let {
                it !is Collection<*> || it.isEmpty()
            }
        }
        return false
    }

    private fun pushCallDataToItems(caller: Caller, array: JSONArray) {
        // A null script from buildScript skips this update for all sections.
        val js = HardwareClient.buildScript(caller, array) ?: return
        Log.d("Callnum", "caller = ${caller.name} , js = $js")
        sectionItems.forEach {
            if (!it.isLegacyCallSupported()) {
                it.runJsOnWeb(js)
            }
        }
    }

    private fun pushLastCallsToItem(item: SectionItem) {
        if (item.isLegacyCallSupported()) {
            return
        }
        // Replays every caller's current data so a newly tracked section matches those already
        // showing; callers whose script is null are skipped.
        val numbersMap = callManager.getDataMap() as Map<Caller, JSONArray>
        for (entry in numbersMap) {
            val js = HardwareClient.buildScript(entry.key, entry.value) ?: continue
            Log.d("Callnum", "caller = ${entry.key.name} , js = $js")
            item.runJsOnWeb(js)
        }
    }

    private fun pushPosProducts(item: SectionItem) {
        if (item.isLegacyPosSupported()) {
            return
        }
        clearPendingFor(item)
        val partnerTag: String = (item.data as Section).partnerAttrs ?: return
        val partnerAttrs = try {
            JSONObject(partnerTag)
        } catch (e: JSONException) {
            return
        }
        // A qdm status of error stops here with the 403 script; a null status falls through to
        // querying data.
        val status = callManager.getStatusById("qdm")
        if (status != null && status.state == "error") {
            item.runJsOnWeb(error403Script)
            return
        }
        val posDataList: List<PosQueryRst>? =
            callManager.queryPosData("ds://pos/query?pos=qdm") as List<PosQueryRst>?
        if (posDataList.isNullOrEmpty()) {
            item.runJsOnWeb(error403Script)
            return
        }

        // Only the first query result is used, and food_cate chooses records by prod_id prefix.
        // For 猪肉, prod_id 0301 or 1305 passes and 0101 does not. Any unlisted category pushes an
        // empty array.
        val rets = when (partnerAttrs.optString("food_cate")) {
            "猪肉类", "猪肉" -> {
                posDataList[0].data["product"]?.filter {
                    val prodId = it.json.optString("prod_id")
                    prodId.startsWith("030") || prodId.startsWith("13")
                } ?: emptyList()
            }
            "蔬菜类", "蔬菜" -> {
                posDataList[0].data["product"]?.filter {
                    it.json.optString("prod_id").startsWith("010")
                } ?: emptyList()
            }
            "BarScreenPork" -> {
                val rets = ArrayList<PosRecord>()
                posDataList[0].data["product"]?.forEach {
                    val prodId = it.json.optString("prod_id")
                    if (!prodId.startsWith("030") && !prodId.startsWith("13")) {
                        return@forEach
                    }
                    // put changes the source record's JSONObject itself and returns it; category 1
                    // marks products and 2 marks promotions.
                    rets.add(PosRecord(it.id, it.json.put("category", 1)))
                }
                posDataList[0].data["promotion"]?.forEach {
                    val prodId = it.json.optString("prod_id")
                    // A promotion passes only with a prefix from 1306 to 1314. For example, 131099
                    // passes, while 1305 and 1315 are dropped.
                    if ( listOf("1306", "1307", "1308", "1309",
                                "1310", "1311", "1312", "1313", "1314")
                                    .none { prodId.startsWith(it) }) {
                        return@forEach
                    }
                    rets.add(PosRecord(it.id, it.json.put("category", 2)))
                }
                rets
            }
            "PromoVegetables" -> {
                val rets = ArrayList<PosRecord>()
                posDataList[0].data["product"]?.forEach {
                    val prodId = it.json.optString("prod_id")
                    if (prodId.startsWith("010")) {
                        rets.add(PosRecord(it.id, it.json.put("category", 1)))
                    }
                }
                posDataList[0].data["promotion"]?.forEach {
                    val prodId = it.json.optString("prod_id")
                    // In this category promotions need the prefix 100 and products need 010.
                    if (prodId.startsWith("100")) {
                        rets.add(PosRecord(it.id, it.json.put("category", 2)))
                    }
                }
                rets
            }
            "特价(促销)" -> {
                posDataList[0].data["promotion"] ?: emptyList()
            }
            else -> emptyList()
        }

        val itemJson = rets.fold(JSONArray()) { arr, it ->
            arr.put(it.json)
        }
        // The array is passed through JSONObject.quote, so pushProdData receives a string, not an
        // object.
        val jsStr = "window.pushProdData(${JSONObject.quote(itemJson.toString())})"
        Logger2.d("Callnum", "pushPosInfo() $jsStr")
        item.runJsOnWeb(jsStr)
    }

    /**
     * Used for legacy-POS sections. It sends the 403 script only when qdm reports error or returns
     * no data, and nothing otherwise.
     */
    private fun pushQdmPosError(item: SectionItem) {
        clearPendingFor(item)
        val status = callManager.getStatusById("qdm")
        Log.d("Callnum", "pushQdmPosError called with: status = $status")
        if (status != null && status.state == "error") {
            item.runJsOnWeb(error403Script)
            return
        }
        val posDataList: List<PosQueryRst>? =
            callManager.queryPosData("ds://pos/query?pos=qdm") as List<PosQueryRst>?
        Log.d(
            "Callnum",
            "pushQdmPosError called with: status = ${posDataList.isNullOrEmpty()}"
        )
        if (posDataList.isNullOrEmpty()) {
            item.runJsOnWeb(error403Script)
        }
    }

    /**
     * Removes every pending entry whose view is currently attached to a window, and returns early
     * when none match.
     */
    private fun clearPendingFor(item: SectionItem) {
        val stollenList = pendingItems
                .filterTo(ArrayList()) {
                    it.view?.isAttachedToWindow == true
                }

        stollenList.ifEmpty {
            return
        }
        pendingItems.removeAll(stollenList)
    }

    companion object {
        /**
         * Both scripts call window.reportError with a quoted JSON string holding the error_code
         * and an empty error_msg.
         */
        private val error403Script = "window.reportError(${JSONObject.quote("{\"error_code\":403, \"error_msg\":\"\"}")})"
        private val success200Script = "window.reportError(${JSONObject.quote("{\"error_code\":200, \"error_msg\":\"\"}")})"

        private val instanceHolder = lazy { PromoPushController() }

        @JvmStatic
        fun getInstance() = instanceHolder.value
    }
}
