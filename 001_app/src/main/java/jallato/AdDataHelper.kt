/*
 * Keeps the player's advertisement schedule current and its media cached. init loads the last
 * saved AdTask from HistoryStore, and didGotInitTask then subscribes to screen info, dispatch
 * version and IM events, opens the advertisement cache and publishes the saved task. Those events
 * set requestEnabled and call checkIfNeed, which sends at most one AdScheduleRequest at a time,
 * only when the screen is bound and the dispatched version is newer. Each new task is saved and
 * handed to the AdListener. notifyTaskChanged then keeps complete sections and queues missing ones
 * in the cache, mirroring their states to CacheReporter.
 */
package jallato

import android.text.TextUtils
import ashy.earl.common.task.BinaryTask
import ashy.earl.common.task.Task
import app.cache2.CacheManager
import app.cache2.CacheManager2
import app.dorsazo.client.HistoryStore
import com.dorsazo.data.DispatchVersion
import com.dorsazo.net.ApiRequest
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.CacheReporter
import com.dorsazo.player.base.app.ScreenManager
import app.core.Logger2
import app.cover2.PlayItemCodec
import app.cover2.Section
import app.cover2.Zone
import app.dispatch.DispatchService
import app.dispatch.DispatchListenerAdapter
import app.im.ImClient
import app.im.MessageListener
import app.json.JsonConverter
import app.json.JsonUtils
import app.monitor.LoaderListenerAdapter
import org.json.JSONException
import org.json.JSONObject
import request.AdScheduleRequest

class AdDataHelper constructor(mListener: AdListener) : AppBase() {
    companion object {
        /**
         * Stores a task as its version plus a schedules array; a JSONException yields null.
         * Reading returns null when the schedules array is missing, and a missing version reads as
         * 0.
         */
        private val serializer = object : JsonConverter<AdTask> {
            override fun toJson(obj: AdTask): JSONObject? {
                return try {
                    JSONObject().put("version", obj.version).put("schedules", JsonUtils.listToJsonArray(obj.schedules, PlayItemCodec.scheduleSerializer))
                } catch (e: JSONException) {
                    e.printStackTrace()
                    null
                }
            }

            override fun fromJson(json: JSONObject): AdTask? {
                val zones = JsonUtils.fromJsonArray(json.optJSONArray("schedules"), PlayItemCodec.scheduleSerializer) ?: return null
                @Suppress("UNCHECKED_CAST")
                return AdTask(zones as List<Zone>, json.optLong("version"))
            }

        }
        /**
         * Binds the serializer to the player_ad_task entry in HistoryStore; both load and save use
         * it.
         */
        private val taskKey = HistoryStore.JsonKey<AdTask>(serializer)
    }

    private val listener = mListener
    private val taskScheduler: HistoryStore     = HistoryStore.Factory.create()
    private var adCache: CacheManager? = null
    private val player: ScreenManager = ScreenManager.getInstance()
    private val cacheManager: CacheManager2 = CacheManager2.getInstance()
    private val reporter = CacheReporter.getInstance()
    private val dispatchMgr: DispatchService = DispatchService.factory.getInstance()
    /**
     * Copies every load-state change of the advertisement cache into CacheReporter, converting the
     * delete policy.
     */
    private val cacheListener = object : LoaderListenerAdapter() {

        override fun onLoadStateChanged(cacheState: CacheManager2.ResourceSetLoad, deletePolicy: Int) {
            reporter.setCacheState("advertisement", cacheState.request.uri, CacheManager.toDeletePolicy(deletePolicy))
        }

    }
    /**
     * Current schedule; null until loaded, or when nothing was saved.
     */
    private var task: AdTask? = null
    /**
     * Set by version, IM and init events and cleared once a request is sent, so each enabling
     * event permits one request.
     */
    private var requestEnabled = false
    /**
     * Tracks whether the dispatcher last announced a positive ad version; only versionListener
     * reads it.
     */
    private var hasNewVersion = false
    /**
     * In-flight request; while it is non-null, no other request starts until its callback clears
     * it.
     */
    private var pendingRequest: Task? = null

    /**
     * An unbound screen or non-positive server id cancels any in-flight request. Otherwise an
     * in-flight request, a disabled flag or missing dispatch versions stop here. The version check
     * comes next: with current version 7 and dispatched 7 nothing is sent, while dispatched 8
     * sends a request. A dispatched version that is absent or 0 does not block the request.
     */
    private fun checkIfNeed() {
        val playerInfo = player.screenInfo
        if (playerInfo == null || !playerInfo.serverInfo.bind || playerInfo.serverInfo.id <= 0) {
            pendingRequest?.cancel()
            pendingRequest = null
            return
        }
        if (pendingRequest != null) return
        if (!requestEnabled) return
        val versions = dispatchMgr.getVersion() ?: return
        val expectVer = versions.get("get_ds_player_ad_schedule")
        val current = task
        if (current != null && expectVer != null && expectVer.version != 0L) {
            if (current.version >= expectVer.version) {
                return
            }
        }
        // Inside the callback, task is the response and this.task is the field. The response's
        // items go through releaseCache before the comparison, and checkIfNeed runs again even on
        // error. A result equal to the current task (same schedules and version) is neither saved
        // nor announced.
        pendingRequest = ApiRequest.makeRequest(AdScheduleRequest(playerInfo.serverInfo.id), { task, error ->
            pendingRequest = null
            releaseCache(task)
            checkIfNeed()
            if (error != null) return@makeRequest
            val old = this.task
            if (old != null && old == task) return@makeRequest
            this.task = task
            taskScheduler.save("player_ad_task", taskKey, task, null)
            notifyTaskChanged(task, false)
        })
        // Consumes the enabling event; another event must set the flag before the next request.
        requestEnabled = false
    }

    private val screenListener = ScreenManager.ScreenInfoListener { checkIfNeed() }

    /**
     * Callback of the initial HistoryStore load; a load error is rethrown as RuntimeException. The
     * saved task is published with checkCache true before requests are allowed, and markInited
     * comes last.
     */
    private fun didGotInitTask(task: AdTask?, error: Throwable?) {
        if (error != null) throw RuntimeException(error)
        player.addScreenInfoListener(screenListener)
        dispatchMgr.addListener(versionListener)
        ImClient.getInstance().addListener(object : MessageListener {
            override fun onNewMsg(from: String, msg: String) {
                val json = ImClient.parseControlMsg(msg) ?: return
                when (json.optString("cmd")) {
                    "content_updated" -> {
                        Logger2.debugFormat("player", "%s~ newImMessage content_updated update", "AdDataHelper")
                        val scheType = json.optString("sche_type")
                        // Only messages with no sche_type, or with sche_type ad_cf, trigger a
                        // request.
                        if (!TextUtils.isEmpty(scheType) && "ad_cf" != scheType) return
                        requestEnabled = true
                        checkIfNeed()
                        return
                    }
                }
            }

            override fun onStateChanged(state: Int) {
                if (state != 5) return
                requestEnabled = true
                checkIfNeed()
            }

        })
        Logger2.debugFormat("player", "%s~ init finish", "AdDataHelper")
        val cache = cacheManager.getOwnerCache("advertisement")
        cache.addListener(cacheListener)
        adCache = cache
        releaseCache(task)
        this.task = task
        notifyTaskChanged(task, true)
        requestEnabled = true
        checkIfNeed()
        markInited()
    }

    override fun init() {
        taskScheduler.load("player_ad_task", taskKey, BinaryTask(this::didGotInitTask, null, null))
    }

    /**
     * Tells the listener before touching the cache, and stops there when there is no cache or
     * editor. New tasks (checkCache false) clear the reporter's advertisement state first. For
     * each delayed-cache section, a complete entry is kept and reported as 2, while an incomplete
     * one is queued and reported as 1; zones without items are skipped. A null or empty task
     * commits deleteUnused with nothing kept.
     */
    private fun notifyTaskChanged(task: AdTask?, checkCache: Boolean) {
        this.task = task
        Logger2.debugFormat("player", "%s~ playTaskChanged:%s", "AdDataHelper", task)
        listener.onTaskChanged(task)
        val cache = adCache ?: return
        val manager = cache.edit() ?: return
        if (!checkCache) {
            reporter.clearState("advertisement")
        }
        if (task == null || task.schedules.isEmpty()) {
            manager.deleteUnused().commit()
            return
        }
        for (zone in task.schedules) {
            @Suppress("UNCHECKED_CAST")
            val sections = zone.items as List<Section>? ?: continue
            for (section in sections) {
                if (!section.isDelayedCache()) continue
                if (manager.isCacheComplete(section.cacheName, section.cacheKey)) {
                    manager.markKeep(section.cacheName, section.cacheKey)
                    reporter.addOrUpdateEntry("advertisement", section.cacheName, section.cacheKey, section.scheduleId, section.sectionId, section.sectionType, 2)
                } else {
                    manager.addParam(PlayItemCodec.toPlayerTask(section), 2)
                    reporter.addOrUpdateEntry("advertisement", section.cacheName, section.cacheKey, section.scheduleId, section.sectionId, section.sectionType, 1)
                }
            }
        }
        manager.deleteUnused().commit()
    }

    /**
     * Passes the sections of every zone to PlayItemCodec.reuseCachedItems; a null or empty task
     * does nothing.
     */
    private fun releaseCache(task: AdTask?) {
        if (task == null || task.schedules.isEmpty()) return
        for (zone in task.schedules) {
            @Suppress("UNCHECKED_CAST")
            PlayItemCodec.reuseCachedItems(zone.items as List<Section>)
        }
    }

    /**
     * An absent or non-positive ad version re-runs checkIfNeed only when a positive version had
     * been seen before, and even then it does not enable a request. A positive version enables a
     * request when the current task is missing or older, for example current 3 and dispatched 5.
     */
    private val versionListener = object : DispatchListenerAdapter() {

        override fun onVersionChanged(version: DispatchVersion) {
            val expectVer = version.get("get_ds_player_ad_schedule")
            if (expectVer == null || expectVer.version <= 0) {
                if (!hasNewVersion) return
                hasNewVersion = false
                checkIfNeed()
                return
            }
            hasNewVersion = true
            val current = task
            if (current == null || current.version < expectVer.version) {
                requestEnabled = true
                checkIfNeed()
            }
        }

    }

    /**
     * Loads nothing directly; it passes the cache manager, reporter and screen manager to
     * initAfter.
     */
    override fun start() {
        initAfter(CacheManager2.getInstance(), reporter, ScreenManager.getInstance())
    }

}
