/*
 * Keeps a Lottie task list in step with the screen config and a remote JSON endpoint, and keeps
 * the resource cache matching the task's contents. init loads the saved task from HistoryStore
 * without blocking, and didGotInit then registers the config, cache and IM listeners, applies the
 * saved task, checks the config and starts the remote check. Every new task passes through
 * lottieTaskChanged. It saves the task, keeps or adds cache entries for its contents, deletes the
 * rest and notifies dataListener. The initialized flag and apiCheckCall together decide when a
 * remote check may start.
 */
package ashy.earl.lottie

import android.os.SystemProperties
import android.text.TextUtils
import android.util.Log
import ashy.earl.common.task.BinaryTask
import ashy.earl.common.task.Task
import ashy.earl.player_normal.data.LottieTask
import app.cache2.CacheManager2
import app.cache2.CacheManager
import app.screen2.ConfigObserver
import app.screen2.ScreenClient
import app.json.JsonCodec
import com.dorsazo.data.ConfigInfo
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import com.dorsazo.net.makeRequest
import com.dorsazo.player.base.app.CacheReporter
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import app.im.ImClient
import app.im.MessageListenerAdapter
import java.io.IOException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import app.monitor.LoaderListenerAdapter
import app.core.Logger2
import okhttp3.Request
import okhttp3.Response
import app.dorsazo.client.HistoryStore

class LottieDataHelper(
    private val dataListener: LottieDataListener
) : AppBase() {
    /**
     * Works as a one-shot trigger. It is set after init and on each "lxj_lottie_update" message,
     * and checkApiIfNeed clears it when a request starts, so each trigger starts at most one
     * request.
     */
    private var initialized = false
    private val settings = CacheManager2.getInstance()
    private val configManager = ScreenClient.getInstance()
    private val lottieConfigKey = "demo_lottie_task"

    private val taskManager = HistoryStore.get()
    private val taskKey: String = "lottie_task"
    private val taskParser = HistoryStore.DataConverter(LottieJson.PARSER_LOTTIE_TASK)

    /**
     * The task last applied. Incoming tasks are compared with it by equality so that identical
     * updates are skipped.
     */
    private var lottieTask: LottieTask? = null
    /**
     * Non-null while a remote check is pending, which blocks a second request. It is reset first
     * thing in checkApiResult.
     */
    private var apiCheckCall: Task? = null

    private val cacheManager = CacheReporter.getInstance()
    private val cacheStore = settings.getOwnerCache("lottie")

    /**
     * Re-reads the Lottie key from the config on every config change.
     */
    private val configListener: ConfigObserver = object : ConfigObserver {
        override fun onConfigChanged(config: ConfigInfo) {
            checkIfNeed()
        }

        override fun onConfigExtraInfo(key: String, info: String) {
            // nothing to do
        }
    }

    interface LottieDataListener {
        fun onCacheChanged()
        fun onLottieTaskChanged(task: LottieTask?)
    }

    /**
     * Both callbacks notify dataListener. Load state changes are also reported to CacheReporter
     * under "lottie", keyed by the resource URI.
     */
    private val cacheListener: LoaderListenerAdapter = object : LoaderListenerAdapter() {
        override fun onCacheListChanged(list: MutableList<CacheManager2.ResourceSetLoad>) {
            dataListener.onCacheChanged()
        }

        override fun onLoadStateChanged(cacheState: CacheManager2.ResourceSetLoad, state: Int) {
            dataListener.onCacheChanged()
            cacheManager.setCacheState("lottie", cacheState.request.uri, CacheManager.toDeletePolicy(state))
        }
    }

    /**
     * Needs both a pending trigger and no running request. The current task is passed on so the
     * request can send conditional headers built from its checkTag.
     */
    private fun checkApiIfNeed() {
        if (!initialized)
            return
        if (apiCheckCall != null)
            return
        initialized = false
        val request = ApiCheckLottie(lottieTask, ScreenManager.getInstance().screenId)
        apiCheckCall = request.makeRequest(::checkApiResult)
    }

    private fun checkIfNeed() {
        // Returns quietly when there is no config info or it lacks the Lottie key.
        val jsonConfig = configManager.getConfigInfo()?.get(lottieConfigKey) ?: return
        // A parsed config replaces the current task only when it differs. It is then saved,
        // because fromCache is false.
        val config = LottieJson.PARSER_LOTTIE_TASK.fromJson(jsonConfig) as LottieTask?
        if (lottieTask == config)
            return
        lottieTaskChanged(config, false)
    }

    /**
     * Completion callback of the HistoryStore load. A load error is rethrown. Listeners are
     * registered before the saved task is applied. The saved task goes in with fromCache true so
     * it is not saved again, and the config can then override it before the first remote check and
     * markInited.
     */
    private fun didGotInit(r: LottieTask?, e: Throwable?) {
        if (e != null) {
            throw RuntimeException(e)
        }
        configManager.addConfigListener(configListener)
        Logger2.info("player", "LottieDataHelper~ init finish")
        cacheStore.addListener(cacheListener)
        ImClient.getInstance().addListener(object : MessageListenerAdapter() {
            override fun onNewMsg(from: String, msg: String) {
                // This message re-arms the trigger and starts a check if none is running.
                if (msg == "lxj_lottie_update") {
                    initialized = true
                    checkApiIfNeed()
                }
            }
        })
        lottieTask = r
        lottieTaskChanged(r, true)
        checkIfNeed()
        initialized = true
        checkApiIfNeed()
        markInited()
    }

    /**
     * Shared by every source of task changes. The current task is replaced before caching so that
     * later comparisons see the new value.
     */
    private fun lottieTaskChanged(task: LottieTask?, fromCache: Boolean) {
        lottieTask = task
        Logger2.info("player", "LottieDataHelper~ lottieTaskChanged: " + task)
        // update cache
        val editor = cacheStore.edit()
        // Tasks loaded from storage skip clearing the reported cache state and skip saving, since
        // they are already stored.
        if (!fromCache) {
            cacheManager.clearState("lottie")
            taskManager.save(taskKey, taskParser, task)
        }
        if (task != null) {
            for (item in task.contents) {
                // Items already fully cached are marked to keep; the others are added as assets.
                // With a null task nothing is kept or added before deleteUnused runs.
                if (editor.isCacheComplete(item.type, item.cacheKey)) {
                    editor.markKeep(item.type, item.cacheKey)
                } else {
                    editor.addParam(LottieJson.toAsset(item), 2)
                }
            }
        }
        editor.deleteUnused().commit()
        // notify
        dataListener.onLottieTaskChanged(task)
    }

    /**
     * On error the trace is printed and checkApiIfNeed runs again, which only sends a new request
     * if a trigger arrived in the meantime.
     */
    private fun checkApiResult(data: LottieTask?, err: NetCoreException?) {
        apiCheckCall = null
        if (err != null) {
            err.printStackTrace()
            checkApiIfNeed()
            return
        }
        if (lottieTask != data) {
            lottieTaskChanged(data, false)
        }
        checkApiIfNeed()
    }

    override fun init() {
        // Returns without loading when screen info is missing. Only tokens listed in ENVIRONMENTS
        // go on to load the saved task.
        val appInfo = ScreenManager.getInstance().screenInfo ?: return
        if (appInfo.token !in ENVIRONMENTS) {
            val msg = "LottieDataHelper~ disable by env[${appInfo.token}]"
            if (Logger2.isLoggable("player", Log.ERROR)) {
                Logger2.error("player", null, msg)
            }
            return
        }
        taskManager.load(taskKey, taskParser, BinaryTask(::didGotInit, null, null))
    }

    override fun start() {
        initAfter(CacheManager2.getInstance(), CacheReporter.getInstance(), ScreenManager.getInstance())
    }

    /**
     * a is the current task, which supplies the checkTag; b is the screen id used to filter
     * entries.
     */
    private class ApiCheckLottie(
        private val a: LottieTask?,
        private val b: Long
    ) : ApiRequest<LottieTask?>("check-lottie") {
        companion object {
            // Header names are matched case-insensitively.
            private fun findHeader(httpResponse: Response, key: String): String? {
                for (name in httpResponse.headers().names()) {
                    if (key.equals(name, true)) {
                        return httpResponse.header(name)
                    }
                }
                return null
            }
        }

        /**
         * checkTag holds the stored validator with a prefix. For example, "etag-xyz" becomes etag
         * "xyz" via substring(5), sent as If-None-Match. "modify-…" drops 7 characters and is sent
         * as If-Modified-Since.
         */
        override fun requestApi(engine: NetCore): LottieTask? {
            var etag: String = ""
            var lastModify: String = ""
            val check: String = a?.checkTag ?: ""
            if (check.startsWith("etag-")) {
                etag = check.substring(5)
            } else if (check.startsWith("modify-")) {
                lastModify = check.substring(7)
            }

            // The URL comes from a system property, falling back to a built-in default.
            val builder = Request.Builder().url(SystemProperties.get("persist.sys.lxj_lottie_url", "https://api.example/lxjv2/screenv2.json")).get()
            if (!TextUtils.isEmpty(etag)) {
                builder.header("If-None-Match", etag)
            } else if (!TextUtils.isEmpty(lastModify)) {
                builder.header("If-Modified-Since", lastModify)
            }

            val bodyData: String
            try {
                val httpResponse = engine.getOkHttpForTimeout().newCall(builder.build()).execute()

                // 304 returns the same task object, so checkApiResult finds it equal and changes
                // nothing.
                if (httpResponse.code() == 304) {
                    httpResponse.close()
                    return a
                }

                // 404 and an empty body raise code 6, other non-200 codes raise code 4, and other
                // I/O failures raise code 2.
                if (httpResponse.code() == 404) {
                    val errMsg = httpResponse.body()?.string() ?: ""
                    throw NetCoreException(6, httpResponse.code(), errMsg, null, errMsg)
                }

                if (httpResponse.code() != 200) {
                    val errMsg = httpResponse.body()?.string() ?: ""
                    throw NetCoreException(4, httpResponse.code(), errMsg, null, errMsg)
                }

                val body = httpResponse.body()?.string()
                if (body.isNullOrEmpty()) {
                    throw NetCoreException(6, 0, "Response is empty")
                }
                bodyData = body

                // The response validators form the checkTag for the next request. ETag wins over
                // Last-Modified, and with neither the tag is empty, so the next request carries no
                // conditional header.
                etag = findHeader(httpResponse, "ETag") ?: ""
                lastModify = findHeader(httpResponse, "Last-Modified") ?: ""
            } catch (e: IOException) {
                // A NetCoreException thrown inside the try is rethrown unchanged. Any other
                // IOException is wrapped.
                if (e is NetCoreException) {
                    throw e
                }
                throw NetCoreException(2, 0, e.message.toString())
            }
            val id = if (etag.isNotEmpty()) {
                "etag-$etag"
            } else if (lastModify.isNotEmpty()) {
                "modify-$lastModify"
            } else {
                ""
            }

            try {
                // The body must be a JSON array of InnerConfig. Only entries whose screens contain
                // b are kept; for example, screens [3, 7] with b = 7 is kept. Any decode or
                // mapping failure becomes code 6.
                val outerConfigList = JsonCodec.from(Json.Default)
                    .decodeFromString(ListSerializer(InnerConfig.serializer()), bodyData)
                return LottieTask(id, outerConfigList
                    .filter { b in it.screens }
                    .map {
                        val lottie = it.res
                        LottieTask.LottieContent(lottie.type, lottie.id, lottie.version, lottie.url)
                    })
            } catch (e: Throwable) {
                throw NetCoreException(6, 0, "Json format error")
            }
        }

        /**
         * Defaults let entries with missing fields still decode.
         */
        @Serializable
        @SerialName("ashy.earl.lottie.DataHelper.ApiCheckLottie.InnerConfig")
        private data class InnerConfig(
            val type: String = "",
            val res: InnerLottie = InnerLottie.DEFAULT,
            val screens: LongArray = LongArray(0)
        )

        @Serializable
        @SerialName("ashy.earl.lottie.DataHelper.ApiCheckLottie.InnerLottie")
        private data class InnerLottie(
            val type: String = "",
            val id: Long = 0L,
            val version: String = "",
            val url: String = "",
        ) {
            companion object {
                val DEFAULT = InnerLottie()
            }
        }

    }

    companion object {
        /**
         * Screen tokens for which init loads the saved task; any other token stops init early.
         */
        val ENVIRONMENTS: Array<String> = arrayOf("public", "gray", "sandbox")
    }
}
