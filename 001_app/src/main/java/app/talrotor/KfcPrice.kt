/*
 * Keeps a locally cached, DES-encrypted price file in step with a URL taken from the screen
 * configuration, and notifies listeners when a new version is stored. init registers a shell
 * command and posts postLoadTask to the IO executor, which reads the saved config and history and
 * hands them to didInit on the task executor; didInit opens initLock, subscribes to config changes
 * and calls update. update and checkIfNeed post checkPrice to the network executor as a
 * conditional GET, and didGotPrice records the result through onPriceChanged and schedules the
 * next check after updateGap seconds, or a retry after the same gap on failure. The task,
 * needCheck and pendingContext fields coordinate these steps, so a new fetch starts only when no
 * task is held.
 */
package app.talrotor

import android.annotation.SuppressLint
import android.os.ConditionVariable
import android.util.Base64
import android.util.Log
import com.dorsazo.player.base.app.AppContext
import app.core.IoUtils
import app.core.Logger2
import app.core.ObserverList
import app.core.StringUtils
import app.dorsazo.client.HistoryStore
import app.screen2.ConfigObserver
import app.screen2.ScreenClient
import ashy.earl.common.task.BinaryTask
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import com.dorsazo.data.ConfigInfo
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.net.NetCore
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import com.dorsazo.shell.CommandRegistry
import com.dorsazo.shell.ShellCommand
import com.dorsazo.shell.ShellCommand.CmdArgs
import com.dorsazo.shell.ShellCommand.CmdReporter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Singleton reached through getInstance; AppBase drives it through init and start, and all price
 * state below lives on this one instance.
 */
class KfcPrice : AppBase() {
    companion object {
        private const val TAG = "KfcPrice"
        /**
         * Keys read from the "storeprice" JSON object in the screen configuration by
         * parseConfigInfo.
         */
        private const val KEY_CONFIG_STOREPRICE = "storeprice"
        private const val KEY_CONFIG_ENCRYPT = "encrytype"
        private const val KEY_CONFIG_KEY = "encryptionDESKey"
        private const val KEY_CONFIG_IV = "encryptionIV"
        private const val KEY_CONFIG_URL = "price_url"
        private const val KEY_CONFIG_GAP = "gap"
        /**
         * Keys under which HistoryStore persists the config and the history list.
         */
        private const val KEY_CONFIG = "kfc_price_config"
        private const val KEY_HISTORY = "kfc_price_history"
        /**
         * onPriceChanged drops the oldest entries and deletes their files once the history grows
         * past this, so at most 30 remain after each change.
         */
        private const val MAX_HISTORY_SIZE = 30

        private val sInstance: KfcPrice by lazy { KfcPrice() }

        @JvmStatic
        fun getInstance(): KfcPrice {
            return sInstance
        }

        /**
         * Scans the header names and returns the value of the first one that matches
         * case-insensitively, or null when none does; used for ETag and Last-Modified.
         */
        private fun findHeaderIgnoreCase(resp: Response, header: String): String? {
            val headers = resp.headers().names()
            for (h in headers) {
                if (header.equals(h, ignoreCase = true)) {
                    return resp.header(h)
                }
            }
            return null
        }
    }

    /**
     * Fetch settings plus the outcome of the last attempt: lastUpdate and info are rewritten after
     * every fetch and persisted under KEY_CONFIG.
     */
    @Serializable
    @SerialName("ashy.earl.player_normal.app.KfcPrice.Config")
    data class PriceConfig(
            val updateGap: Long = 0,
            val url: String = "",
            val key: String = "",
            val iv: String = "",
            val lastUpdate: Long = 0,
            val info: String = ""
    ) {
        /**
         * Compares only the fields that affect fetching, so status writes to lastUpdate and info
         * never count as a configuration change in update.
         */
        fun isSameAs(other: PriceConfig): Boolean {
            return url == other.url
                    && key == other.key
                    && iv == other.iv
                    && updateGap == other.updateGap
        }

        /**
         * updateGap is in seconds (callers multiply by 1000 for the delay); e.g. 0 becomes 10,
         * while 300 returns this unchanged.
         */
        fun withMinGap(): PriceConfig {
            val minGap = 10
            return if (updateGap >= minGap) this else copy(updateGap = minGap.toLong())
        }

        override fun toString(): String {
            return "Config(updateGap=$updateGap, url=$url, key=$key, iv=$iv, lastUpdate=$lastUpdate, info=$info)"
        }

        companion object {
            private val EMPTY = PriceConfig()
            fun getDefault(): PriceConfig {
                return EMPTY
            }
        }
    }

    /**
     * One downloaded version: source URL, HTTP validators, decryption key and IV, and fetch time.
     * Data-class equality over these fields lets onPriceChanged ignore a result equal to the
     * current price.
     */
    @SuppressLint("GetInstance")
    @Serializable
    @SerialName("ashy.earl.player_normal.app.KfcPrice.PriceInfo")
    data class PriceInfo(
            val url: String = "",
            val etag: String = "",
            val modify: String = "",
            val key: String = "",
            val iv: String = "",
            val updateTime: Long = 0
    ) {

        /**
         * Derived from the other fields at construction and not serialized, so a deserialized
         * entry recomputes the same name.
         */
        @Transient
        val fileName: String = buildFileName()

        /**
         * Built on first decrypt from the Base64 key and IV; an invalid key or IV throws here,
         * inside decrypt's catch, and so yields null.
         */
        private val cipher: Cipher by lazy {
            val c = Cipher.getInstance("DES/CBC/PKCS5Padding")
            val keyBytes = Base64.decode(key, Base64.DEFAULT)
            val keySpec = SecretKeySpec(keyBytes, "DES")
            val ivBytes = Base64.decode(iv, Base64.DEFAULT)
            val ivSpec = IvParameterSpec(ivBytes)
            c.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            c
        }

        /**
         * Example: etag "abc" gives "<name>-etag_abc"; with no etag it appends "-modify_" plus the
         * Last-Modified value, which may itself be empty. Each new validator maps to its own file,
         * so older versions stay on disk until the history trims them.
         */
        private fun buildFileName(): String {
            var name = StringUtils.toFileName(url)
            if (etag.length > 0) {
                name += "-etag_$etag"
            } else {
                name += "-modify_$modify"
            }
            return name
        }

        /**
         * Base64-decodes then decrypts; any Throwable returns null. checkPrice uses this to
         * validate a fresh download and readPriceFile to read a cached one.
         */
        fun decrypt(content: String): String? {
            try {
                val buffer = Base64.decode(content, Base64.DEFAULT)
                val result = cipher.doFinal(buffer)
                return String(result, Charsets.UTF_8)
            } catch (t: Throwable) {
                if (Logger2.isLoggable(TAG, Log.ERROR)) {
                    Logger2.errorThrowable(TAG, null, "decrypy error: $t")
                }
                return null
            }
        }

        companion object {
            private val EMPTY = PriceInfo()
            fun getEmpty(): PriceInfo {
                return EMPTY
            }
        }
    }

    /**
     * Called after the new price has been stored and persisted; it carries no data, so listeners
     * read priceText or readPrice themselves.
     */
    interface PriceListener {
        fun onChanged()
    }

    /**
     * "price" shell command: with exactly one positional, "dump" or "recheck" run and any other
     * word does nothing; with zero or several positionals it prints the current config and price
     * info.
     */
    private class PriceCommand : ShellCommand(cmdInfo, null) {
        /**
         * Recreates priceDump.txt in filesDir with the decrypted price or "NO PRICE" and sends it;
         * each failure is reported as a message instead of a file.
         */
        private fun dumpPrice(d: CmdReporter) {
            val dumpFile = File(AppContext.getContext().filesDir, "priceDump.txt")
            try {
                if (dumpFile.exists()) {
                    if (!dumpFile.delete()) {
                        d.sendSuccess("dump failed: Can't delete $dumpFile")
                        return
                    }
                }
                if (!dumpFile.createNewFile()) {
                    d.sendSuccess("dump failed:Can't create $dumpFile")
                    return
                }
                val fos = FileOutputStream(dumpFile)
                try {
                    val summary = sInstance
                    // priceText goes through readPrice, so this blocks until initialisation has
                    // opened initLock.
                    val priceText = summary.priceText
                    var t = if (priceText != null) priceText else "NO PRICE"
                    fos.write(t.toByteArray())
                } finally {
                    IoUtils.close(fos)
                }
                d.sendFile("price dump succeed: ", dumpFile)
            } catch (e: IOException) {
                e.printStackTrace()
                d.sendSuccess("dump failed: $e")
            }
        }

        override fun handleCmd(d: CmdReporter, args: CmdArgs) {
            if (args.positionals.size == 1) {
                when (args.positionals[0] as String) {
                    "dump" -> dumpPrice(d)
                    "recheck" -> getInstance().startRecheck(d)
                }
            } else {
                val sb = StringBuffer().append("current config:\n")
                val summary = sInstance
                val config = summary.config
                val info = summary.price
                sb.append(config).append("\ncurrent info:\n").append(info)
                d.sendLine(sb.toString())
            }
        }

        companion object {
            private val cmdInfo = CmdInfo("price", "show store price file",
                    arrayOf("price [dump/recheck]",
                            "dump: dump price file",
                            "recheck: force recheck price change"), true)
        }
    }

    private val store = HistoryStore.getInstance()
    /**
     * Holds either the running network fetch or the pending delayed check; null only when neither
     * is outstanding, which checkIfNeed requires before starting a fetch.
     */
    private var task: Task? = null
    /**
     * Set when a check is wanted; if it is set while a fetch is in flight, didGotPrice checks
     * again right away instead of waiting a full gap.
     */
    private var needCheck = false
    /**
     * Reporter of a "recheck" command waiting for the result; cleared once the outcome is sent.
     */
    private var pendingContext: CmdReporter? = null
    private var config = KfcPrice.PriceConfig.getDefault()
    private var price = KfcPrice.PriceInfo.getEmpty()
    private val history = ArrayList<PriceInfo>()
    private val priceDir = File(AppContext.getContext().filesDir, "kfcprice")
    /**
     * Closed until didInit has applied the loaded state; readPriceFile with waitInit blocks on it,
     * so external reads wait until history is loaded.
     */
    private val initLock = ConditionVariable(false)
    private val listeners = ObserverList<PriceListener>()

    /**
     * Runs on the IO executor. If the newest history entry cannot be read and decrypted, the saved
     * config is dropped for the default while history is kept; any exception falls back to a
     * default config and empty history. didInit is then posted to the task executor.
     */
    private fun postLoadTask(): BinaryTask<*, *, *> {
        try {
            var c = store.read(KEY_CONFIG, KfcPrice.PriceConfig.serializer())
                    ?: KfcPrice.PriceConfig.getDefault()
            val h: List<PriceInfo> = store.read(KEY_HISTORY, ListSerializer(KfcPrice.PriceInfo.serializer())) ?: listOf()
            if (h.isNotEmpty()) {
                val p = h[h.size - 1]
                // waitInit must be false: initLock opens only in didInit, which this method posts
                // afterwards, so blocking here would never return.
                val text = readPriceFile(p, false)
                if (text == null) {
                    if (Logger2.isLoggable(TAG, Log.ERROR)) {
                        Logger2.errorThrowable(TAG, null, "Wrong price $p")
                    }
                    c = KfcPrice.PriceConfig.getDefault()
                }
            }
            return AppContext.getTaskExecutor().postTask(
                    BinaryTask(::didInit, c, h))
        } catch (t: Throwable) {
            // default
            return AppContext.getTaskExecutor().postTask(
                    BinaryTask(::didInit, PriceConfig.getDefault(), listOf<PriceInfo>()))
        }
    }

    /**
     * Returns null for an empty URL (as in the empty PriceInfo), a name resolving outside the
     * price directory, an unreadable file, or a failed decrypt.
     */
    private fun readPriceFile(p: PriceInfo, waitInit: Boolean): String? {
        if (waitInit) {
            initLock.block()
        }
        if (p.url.isEmpty()) {
            return null
        }
        val file = priceFile(p.fileName) ?: return null
        val content = StringUtils.readText(file.absolutePath) ?: return null
        return p.decrypt(content)
    }

    /**
     * Canonicalises both paths and accepts only files strictly inside priceDir; a name like "../x"
     * resolves outside and yields null, as does an IOException.
     */
    private fun priceFile(name: String): File? {
        return try {
            val base = priceDir.canonicalFile
            val file = File(base, name).canonicalFile
            if (file.path.startsWith(base.path + File.separator)) file else null
        } catch (e: IOException) {
            null
        }
    }

    /**
     * checkPrice returns the old info on 304, so an unchanged price stops here. Otherwise the
     * history is appended, trimmed and persisted, the config status is updated, and listeners are
     * notified. With 31 entries, one oldest entry is removed; failing to delete its file is only
     * logged.
     */
    private fun onPriceChanged(info: PriceInfo) {
        if (info == price) {
            // not changed
            return
        }
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debugThrowable(TAG, null, "price changed: $price -> $info")
        }
        price = info
        history.add(info)
        while (history.size > MAX_HISTORY_SIZE) {
            val old = history.removeAt(0)
            val oldFile = priceFile(old.fileName)
            if (oldFile == null || !oldFile.delete()) {
                if (Logger2.isLoggable(TAG, Log.ERROR)) {
                    Logger2.errorThrowable(TAG, null, "Can't delete ${oldFile ?: old.fileName}")
                }
            } else {
                if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                    Logger2.debugThrowable(TAG, null, "Delete $oldFile")
                }
            }
        }
        store.write(KEY_HISTORY, store.serializerAdapter(ListSerializer(KfcPrice.PriceInfo.serializer())), ArrayList(history), null)
        config = config.copy(lastUpdate = System.currentTimeMillis(), info = "update ok")
        store.write(KEY_CONFIG, store.serializerAdapter(KfcPrice.PriceConfig.serializer()), config, null)
        for (l in listeners) {
            l.onChanged()
        }
    }

    private fun checkIfNeed() {
        if (!needCheck) {
            return
        }
        if (task != null) {
            return
        }
        needCheck = false
        if (config.url.isEmpty() || !config.url.startsWith("http", ignoreCase = true)) {
            // not configed
            return
        }
        // Passes snapshots of config and price to checkPrice on the network executor; the result
        // or exception arrives in didGotPrice.
        task = AppContext.getNetworkExecutor().postTask(
                BinaryTask(::checkPrice, config, price)
                        .setCallback(::didGotPrice)
        )
    }

    /**
     * Validators are sent only when the old file still exists, so a missing cache forces a full
     * download; ETag is preferred over Last-Modified. 304 returns old, non-200 throws, and 200
     * writes the body under the new validators' file name and returns the new info only if it
     * decrypts with the config's key and IV.
     */
    private fun checkPrice(c: PriceConfig, old: PriceInfo): PriceInfo? {
        val httpClient = NetCore.getInstance().getOkHttpForTimeout()
        val req = Request.Builder().url(c.url).get()
        val file = priceFile(old.fileName)
        if (file != null && file.exists()) {
            if (old.etag.isNotEmpty()) {
                req.addHeader("If-None-Match", old.etag)
            } else if (old.modify.isNotEmpty()) {
                req.addHeader("If-Modified-Since", old.modify)
            }
        }
        val call = httpClient.newCall(req.build())
        val res = call.execute()
        val code = res.code()
        if (code == 304) {
            // not modified
            res.close()
            return old
        }
        if (code != 200) {
            res.close()
            throw IOException("response-$code")
        }
        val body = res.body()
        if (body != null) {
            val result = body.string()
            var tag = findHeaderIgnoreCase(res, "ETag")
            if (tag == null) {
                tag = ""
            }
            var modify = findHeaderIgnoreCase(res, "Last-Modified")
            if (modify == null) {
                modify = ""
            }
            val info = PriceInfo(c.url, tag, modify, c.key, c.iv, System.currentTimeMillis())
            val fout = priceFile(info.fileName) ?: throw IOException("Invalid price file name: ${info.fileName}")
            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.debugThrowable(TAG, null, "save to $fout")
            }
            StringUtils.writeText(fout.absolutePath, result)
            if (info.decrypt(result) != null) {
                return info
            }
            fout.delete()
            throw IOException("Can't decrypy price")
        }
        throw IOException("body is null")
    }

    /**
     * Fired by the delayed task; it clears task so the guard in checkIfNeed lets the next fetch
     * start.
     */
    private fun delayCheck() {
        task = null
        checkIfNeed()
    }

    /**
     * On failure the error text is stored in config, the gap is clamped, and a retry is scheduled,
     * e.g. gap 10 gives a 10000 ms delay. On success, if no check was requested during the fetch,
     * the next one is scheduled after the gap (300 gives 300000 ms); otherwise it checks
     * immediately.
     */
    private fun didGotPrice(price: PriceInfo?, throwable: Throwable?) {
        task = null
        if (throwable != null) {
            if (Logger2.isLoggable(TAG, Log.ERROR)) {
                Logger2.errorThrowable(TAG, null, "get price error: $throwable - $config")
            }
            if (pendingContext != null) {
                pendingContext!!.sendSuccess("check price error: $throwable")
            }
            pendingContext = null
            config = config.copy(lastUpdate = System.currentTimeMillis(), info = throwable.toString()).withMinGap()
            store.write(KEY_CONFIG, store.serializerAdapter(KfcPrice.PriceConfig.serializer()), config, null)
            needCheck = true
            task = AppContext.getTaskExecutor().postTaskDelayed(
                    SupplierTask(::delayCheck),
                    (config.updateGap * 1000).toLong())
            return
        }
        if (pendingContext != null) {
            // price here is the parameter, the freshly fetched info, which shadows the field.
            pendingContext!!.sendLine("check price finish: $price")
            pendingContext = null
        }
        onPriceChanged(price!!)
        if (!needCheck) {
            needCheck = true
            task = AppContext.getTaskExecutor().postTaskDelayed(
                    SupplierTask(::delayCheck),
                    (config.updateGap * 1000).toLong())
        } else {
            checkIfNeed()
        }
    }

    /**
     * Runs on the task executor with the loaded state; the parameter shadows the field, hence
     * this.config. The newest history entry becomes the current price before initLock opens and
     * the first update runs.
     */
    private fun didInit(config: PriceConfig, h: List<PriceInfo>) {
        this.config = config.withMinGap()
        history.addAll(h)
        if (h.isNotEmpty()) {
            price = h[h.size - 1]
        }
        markInited()
        initLock.open()

        // do first check, and observer config changes
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debugThrowable(TAG, null, "inited, config: $config, info:$price, history count: ${h.size}")
        }

        ScreenClient.getInstance().addConfigListener(object : ConfigObserver {
            override fun onConfigChanged(config: ConfigInfo) {
                update()
            }

            override fun onConfigExtraInfo(key: String, info: String) {}
        })
        update()
    }

    /**
     * A null result (no screen config yet) keeps the current config; a missing storeprice key
     * yields the default with an empty URL, which stops fetching. A real change is persisted and
     * cancels any pending task. needCheck is set in every case, so each config notification
     * requests a check.
     */
    private fun update() {
        val newConfig = parseConfigInfo()
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debugThrowable(TAG, null, "update: $newConfig")
        }
        val c = if (newConfig != null) newConfig else config
        if (!c.isSameAs(config)) {
            // reset state
            config = c.withMinGap()
            store.write(KEY_CONFIG, store.serializerAdapter(KfcPrice.PriceConfig.serializer()), config, null)
            task?.cancel()
            task = null
            needCheck = true
        }
        needCheck = true
        checkIfNeed()
    }

    private fun parseConfigInfo(): PriceConfig? {
        val newConfig = ScreenClient.getInstance().getConfigInfo() ?: return null
        val config = newConfig.get(KEY_CONFIG_STOREPRICE) ?: return PriceConfig.getDefault()
        // parse from json object;
        // support:
        // gap:  300
        // price_url: url
        // encrytype: {
        //   encryptionDESKey: key
        //   encryptionIV:  iv
        // }
        val encrypt = config.optJSONObject(KEY_CONFIG_ENCRYPT) ?: JSONObject()
        val newGap = config.optLong(KEY_CONFIG_GAP, 5 * 60L)
        val url = config.optString(KEY_CONFIG_URL)
        val key = encrypt.optString(KEY_CONFIG_KEY)
        val iv = encrypt.optString(KEY_CONFIG_IV)
        return PriceConfig(newGap, url, key, iv, 0, "")
    }

    /**
     * Resetting price to the empty info means a downloaded version is recorded even if it equals
     * the last history entry. Cancelling the held task lets checkIfNeed start a fetch immediately.
     */
    private fun startRecheck(d: CmdReporter) {
        pendingContext = d
        price = KfcPrice.PriceInfo.getEmpty()
        needCheck = true
        task?.cancel()
        task = null
        d.sendLine("rechecking price...")
        checkIfNeed()
    }

    /**
     * Only registers the command and starts loading; the fetch cycle begins later, in didInit.
     */
    override fun init() {
        // register command
        CommandRegistry.getRegistry().register(PriceCommand())

        // read from history file
        AppContext.getIoExecutor().postTask(SupplierTask(::postLoadTask))
    }

    /**
     * Blocks the caller until initialisation has opened initLock, then reads and decrypts the
     * cached file for info; null in the same cases as readPriceFile.
     */
    fun readPrice(info: PriceInfo): String? {
        return readPriceFile(info, true)
    }

    fun removeListener(l: PriceListener) {
        listeners.remove(l)
    }

    fun addListener(l: PriceListener) {
        listeners.add(l)
    }

    val currentConfig: PriceConfig?
        get() = config
    /**
     * Decrypts the current price's file on every access; null before any price has been stored.
     */
    val priceText: String?
        get() = readPrice(price)

    override fun start() {
        initAfter(ScreenManager.getInstance())
    }
}
