/*
 * Keeps the danmaku screen's current Lottie play task in sync with three sources: a stored copy,
 * the screen config and a remote JSON list that is checked at startup and on an IM command. init
 * loads the stored task, and its callback didGotInit registers the config, cache and IM listeners,
 * applies that task, then checks the config and the API. Every change goes through
 * lottieTaskChanged, which sets mPlayTask, saves it outside startup, updates the owner's cache and
 * notifies the DataListener. ApiCheckLottie sends a conditional GET built from the stored tag and
 * keeps only the entries for this screen.
 */
package ashy.earl.demo.danmaku.api

import android.os.SystemProperties
import android.text.TextUtils
import android.util.Log
import ashy.earl.common.task.BinaryTask
import ashy.earl.common.task.Task
import ashy.earl.lottie.LottieDataHelper
import ashy.earl.lottie.LottieJson
import ashy.earl.player_normal.data.LottieTask
import app.cache2.CacheManager
import app.cache2.CacheManager2
import com.dorsazo.data.ConfigInfo
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import com.dorsazo.net.makeRequest
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.CacheReporter
import com.dorsazo.player.base.app.ScreenManager
import torralix.content.TorralixContents
import torralix.content.NormalContentSource
import app.im.ImClient
import app.im.MessageListenerAdapter
import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import app.monitor.LoaderListenerAdapter
import app.core.Logger2
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import app.screen2.ConfigObserver
import app.screen2.ScreenClient
import app.json.lenient
import app.dorsazo.client.HistoryStore

class DanmakuDataHelper(
    private val mDataListener: DataListener
) : AppBase() {

    private val mCacheManager = CacheManager2.getInstance()
    private val mScreenClient = ScreenClient.getInstance()
    private val mKvStorage = HistoryStore.getInstance()
    private val mDataConvert = HistoryStore.DataConverter(LottieJson.PARSER_LOTTIE_TASK)
    private val mCacheReporter = CacheReporter.getInstance()

    /**
     * Cache scoped to LOTTIE_CACHE_OWNER: lottieTaskChanged edits it, mLoadListener observes it,
     * and cacheClient() exposes it.
     */
    private val mCacheClient = mCacheManager.getOwnerCache(LOTTIE_CACHE_OWNER)

    /**
     * The config and API results are compared with this value using !=, so only a different task
     * reaches lottieTaskChanged.
     */
    private var mPlayTask: LottieTask? = null

    /**
     * Registered only in didGotInit, so config changes are ignored until the stored task has
     * loaded.
     */
    private val mConfigListener = object : ConfigObserver {
        override fun onConfigExtraInfo(key: String, info: String) {}
        override fun onConfigChanged(config: ConfigInfo) {
            checkIfNeed()
        }
    }

    private val mLoadListener = object : LoaderListenerAdapter() {
        override fun onCacheListChanged(caches: MutableList<CacheManager2.ResourceSetLoad>) {
            mDataListener.onCacheChanged()
        }

        // Besides notifying the listener, reports the new load state for this resource's uri,
        // converted by CacheManager.toDeletePolicy.
        override fun onLoadStateChanged(cache: CacheManager2.ResourceSetLoad, state: Int) {
            mDataListener.onCacheChanged()
            mCacheReporter.setCacheState(
                LOTTIE_CACHE_OWNER,
                cache.request.uri,
                CacheManager.toDeletePolicy(state)
            )
        }
    }

    /**
     * Non-null while an API request is in flight; checkApiIfNeed then returns early, so requests
     * never overlap.
     */
    private var mCheckTask: Task? = null
    /**
     * Set by startup and by update messages; a message that arrives mid-request is not lost,
     * because the callback calls checkApiIfNeed again when the request ends.
     */
    private var mNeedRecheck = false

    /**
     * Returns without change when the config or its key is missing, so an absent key never clears
     * the task; a key that parses to null does replace a non-null task.
     */
    private fun checkIfNeed() {
        val info = mScreenClient.getConfigInfo() ?: return
        val obj = info.get(CONFIG_LOTTIE_TASK) ?: return
        val task = LottieJson.PARSER_LOTTIE_TASK.fromJson(obj) as LottieTask?
        if (mPlayTask != task) {
            lottieTaskChanged(task, false)
        }
    }

    private fun checkApiIfNeed() {
        if (!mNeedRecheck || mCheckTask != null) return
        // Cleared before the request starts, so only a new request made while it runs causes
        // another check.
        mNeedRecheck = false
        mCheckTask = ApiCheckLottie(
            mPlayTask, ScreenManager.getInstance().screenId
        ).makeRequest({ task, err ->
            mCheckTask = null
            // A failure is logged and not retried by itself; checkApiIfNeed only sends again if
            // mNeedRecheck was set during the request.
            if (err != null) {
                err.printStackTrace()
                checkApiIfNeed()
                return@makeRequest
            }

            // On a 304 the request returns the same object it was given, which matches mPlayTask
            // unless the task changed meanwhile, so nothing is saved or recached.
            if (mPlayTask != task) {
                lottieTaskChanged(task, false)
            }
            checkApiIfNeed()
        })
    }

    private fun convertAndVerify(contents: TorralixContents?): LottieTask? {
        contents ?: return null
        val list = NormalContentSource.mergeList(contents.extras) ?: return null

        val lotties = list.filterIsInstance<TorralixContents.TorralixContent>().map { section ->
            LottieTask.LottieContent(
                section.sectionType,
                section.sectionId,
                section.etag,
                (section.csData[0] as TorralixContents.TorralixContent.CsData).csUrl
            )
        }

        return LottieTask("", lotties)
    }

    /**
     * Callback of mKvStorage.load; a load error is rethrown as a RuntimeException and stops the
     * rest of startup.
     */
    private fun didGotInit(task: LottieTask?, err: Throwable?) {
        if (err != null) {
            throw RuntimeException(err)
        }

        mScreenClient.addConfigListener(mConfigListener)

        Logger2.d("player", "$TAG~ init finish")
        mCacheClient.addListener(mLoadListener)
        // 监听api更新事件
        ImClient.getInstance().addListener(object : MessageListenerAdapter() {
            override fun onNewMsg(from: String, msg: String) {
                // cmd lxj_lottie_update
                if (msg == "lxj_lottie_update") {
                    mNeedRecheck = true
                    checkApiIfNeed()
                }
            }
        })

        // 先加载本地数据
        mPlayTask = task
        // Passing true skips clearing the reporter state and re-saving the task that was just
        // loaded.
        lottieTaskChanged(task, true)
        // 检查屏幕配置
        checkIfNeed()
        // 开始检查api
        mNeedRecheck = true
        checkApiIfNeed()

        markInited()
    }

    /**
     * Example: a task with content A fully cached and B missing marks A kept, queues B's asset
     * with parameter 2, and then deleteUnused runs before commit; with a null task nothing is kept
     * or queued.
     */
    private fun lottieTaskChanged(task: LottieTask?, init: Boolean) {
        mPlayTask = task
        Logger2.d("player", "$TAG~ lottieTaskChanged: $task")
        val edit = mCacheClient.edit()
        // Persisting here means the next startup begins from the latest task and its check tag.
        if (!init) {
            mCacheReporter.clearState(LOTTIE_CACHE_OWNER)
            mKvStorage.save(KEY_LOTTIE_TASK, mDataConvert, task)
        }
        task?.let { playTask ->
            playTask.contents.forEach {
                if (edit.isCacheComplete(it.type, it.cacheKey)) {
                    edit.markKeep(it.type, it.cacheKey)
                } else {
                    edit.addParam(LottieJson.toAsset(it), 2)
                }
            }
        }
        edit.deleteUnused().commit()
        mDataListener.onLottieTaskChanged(task)
    }

    fun cacheClient() = mCacheClient

    /**
     * markInited runs first, so the helper counts as inited even when screenInfo is missing or the
     * token check fails; in those cases nothing is loaded and no listener is registered.
     */
    override fun init() {
        markInited()
        val screenInfo = ScreenManager.getInstance().screenInfo ?: return
        if (!LottieDataHelper.ENVIRONMENTS.contains(screenInfo.token)) {
            val msg = "$TAG~ disable by env[${screenInfo.token}]"
            if (Logger2.isLoggable("player", Log.ERROR)) {
                Logger2.e("player", null, msg)
            }
            return
        }

        mKvStorage.load(KEY_LOTTIE_TASK, mDataConvert, BinaryTask(::didGotInit, null, null))
    }

    override fun start() {
        super.initAfter(CacheManager2.getInstance(), CacheReporter.getInstance(), ScreenManager.getInstance())
    }

    fun task(): LottieTask? {
        return mPlayTask
    }

    interface DataListener {

        fun onLottieTaskChanged(task: LottieTask?)
        fun onCacheChanged()
    }

    /**
     * Fetches the Lottie list; the result or error reaches the makeRequest callback in
     * checkApiIfNeed.
     */
    private class ApiCheckLottie(
        private val mOrgTask: LottieTask?,
        private val mScreenId: Long
    ) : ApiRequest<LottieTask?>("danmaku") {

        override fun requestApi(core: NetCore): LottieTask? {
            // The check tag is "etag-<value>" or "modify-<value>"; e.g. "etag-abc" gives eTag
            // "abc", and 5 and 7 are the prefix lengths.
            val orgTag = mOrgTask?.checkTag ?: ""

            val eTag: String
            val modify: String
            if (orgTag.startsWith("etag-")) {
                eTag = orgTag.substring(5)
                modify = ""
            } else if (orgTag.startsWith("modify-")) {
                modify = orgTag.substring(7)
                eTag = ""
            } else {
                eTag = ""
                modify = ""
            }

            // The system property, when set, replaces the built-in URL.
            val request = Request.Builder().url(SystemProperties.get("persist.sys.danmaku_lottie_url", URL)).get()
            // At most one condition header is sent, taken from whichever tag form was stored.
            if (!TextUtils.isEmpty(eTag)) {
                request.header("If-None-Match", eTag)
            } else if (!TextUtils.isEmpty(modify)) {
                request.header("If-Modified-Since", modify)
            }

            var rspBody = ""
            var rspETag = ""
            var rspModify = ""
            try {
                val response = core.getOkHttpForTimeout()
                    .newCall(request.build())
                    .execute()

                val code = response.code()
                // Not modified: the original task is kept as is, including its checkTag.
                if (code == 304) {
                    response.close()
                    return mOrgTask
                }

                // A 404, another non-200 code and an empty body each raise a NetCoreException
                // carrying the code and body text.
                if (code == 404) {
                    val info = response.body()?.string() ?: ""
                    throw NetCoreException(6, code, info, null, info)
                }
                if (code != 200) {
                    val info = response.body()?.string() ?: ""
                    throw NetCoreException(4, code, info, null, info)
                }

                rspBody = response.body()?.string() ?: ""
                if (rspBody.isNullOrEmpty()) {
                    throw NetCoreException(6, 0, "Response is empty")
                }

                rspETag = response.getFieldIgnoreCase("ETag") ?: ""
                rspModify = response.getFieldIgnoreCase("Last-Modified") ?: ""
            } catch (err: IOException) {
                // Exceptions raised above pass through unchanged; other IO failures are wrapped
                // with their message.
                if (err is NetCoreException) throw err
                throw NetCoreException(2, 0, "${err.message}")
            }

            // ETag takes priority: ETag "x1" gives "etag-x1"; with neither header the tag is ""
            // and the next request has no condition.
            val tag = if (rspETag.isNotEmpty()) {
                "etag-$rspETag"
            } else if (rspModify.isNotEmpty()) {
                "modify-$rspModify"
            } else {
                ""
            }

            // Any decode or mapping failure becomes one "Json format error" exception.
            try {
                val jsons = Json.Default.lenient()
                    .decodeFromString(ListSerializer(InnerConfig.serializer()), rspBody)
                // Keeps entries whose screens contain this screen id, in JSON order, and maps res
                // type, id, version and url into LottieContent.
                val filtered = jsons.filter { it.screens.contains(mScreenId) }
                val list = List(filtered.size) { i ->
                    filtered[i].let {
                        val res = it.res
                        LottieTask.LottieContent(res.type, res.id, res.version, res.url)
                    }
                }

                return LottieTask(tag, list)
            } catch (err: Throwable) {
                throw NetCoreException(6, 0, "Json format error")
            }
        }

        /**
         * Defaults let lenient decoding accept entries with missing fields; an entry without
         * screens matches no screen.
         */
        @Serializable
        private data class InnerConfig(
            val type: String = "",
            val res: InnerLottie = InnerLottie.EMPTY,
            val screens: LongArray = longArrayOf()
        )

        @Serializable
        private data class InnerLottie(
            val type: String = "",
            val id: Long = 0L,
            val version: String = "",
            val url: String = ""
        ) {
            companion object {
                val EMPTY = InnerLottie()
            }
        }

        companion object {
            private const val URL = "https://config.example/danmaku/screenv2.json"

            /**
             * Finds the first header whose name matches, ignoring case, and returns its value, or
             * null when none matches.
             */
            private fun Response.getFieldIgnoreCase(field: String): String? {
                for (name in headers().names()) {
                    if (field.equals(name, true)) {
                        return header(name)
                    }
                }
                return null
            }
        }
    }

    companion object {

        private const val TAG = "DanmakuLottieDataHelper"

        /**
         * Public owner name shared by the cache client and the cache reporter.
         */
        const val LOTTIE_CACHE_OWNER = "danmakuLottie"

        /**
         * HistoryStore key under which lottieTaskChanged saves the task and init reads it back.
         */
        private const val KEY_LOTTIE_TASK = "danmaku_lottie_task"

        /**
         * Screen config key read by checkIfNeed.
         */
        private const val CONFIG_LOTTIE_TASK = "danmaku_demo_lottie_task"
    }
}
