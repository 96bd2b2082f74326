/*
 * Downloads a price file from a URL taken from the screen config, caches it on disk under a name
 * built from its ETag or Last-Modified header, and keeps a bounded history of cached versions.
 * init posts loadCache to the io loop, which reads the persisted config and history and hands them
 * to didInit on the main loop. didInit opens the priceReady gate, subscribes to config changes and
 * IM messages, and calls update. update parses the config, cancels any pending task and calls
 * checkIfNeed, which posts checkPrice to the network loop; didGotPrice records the result or error
 * and schedules the next check after updateGap seconds.
 */
package app.talrotor

import android.os.ConditionVariable
import android.util.Base64
import android.util.Log
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.BinaryTask
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import app.core.IoUtils
import app.core.Logger2
import app.core.StringUtils
import app.screen2.ConfigObserver
import app.screen2.ScreenClient
import app.im.ImClient
import app.im.MessageListener
import app.dorsazo.client.HistoryStore
import app.json.JsonCodec
import com.dorsazo.data.ConfigInfo
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.net.NetCore
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import com.dorsazo.shell.CommandRegistry
import com.dorsazo.shell.ShellCommand
import ipc.aidl.PlayTaskManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

@Suppress("BlockingMethodInNonBlockingContext")
class StarbucksPrice : AppBase() {
    /**
     * Persisted polling settings; updateGap is in seconds (didGotPrice multiplies it by 1000), and
     * lastUpdate and info record the outcome of the last fetch attempt.
     */
    @Serializable
    @SerialName("ashy.earl.player_normal.app.StarbucksPrice.Config")
    data class Config(
        val updateGap: Long = 0L,
        val url: String = "",
        val key: String = "",
        val iv: String = "",
        val lastUpdate: Long = 0L,
        val info: String = ""
    ) {
        /**
         * Only url, key and iv count, so a config that differs just in gap or status fields does
         * not count as a new source in update.
         */
        fun isSameSource(o: Config): Boolean = url == o.url && key == o.key && iv == o.iv
        /**
         * Clamps the gap to at least 10 seconds, e.g. 0 becomes 10 while the 180 set by
         * parseConfig stays 180.
         */
        fun withMinGap() = if (updateGap < 10L) copy(updateGap = 10L) else this

        // Key and iv are kept out of the text, it ends up in logs and shell output.
        override fun toString(): String =
            "Config(updateGap=$updateGap, url=$url, key=***, iv=***, lastUpdate=$lastUpdate, info=$info)"

        companion object {
            /**
             * The empty url here makes checkIfNeed return without posting any request.
             */
            val DEFAULT = Config()
        }
    }

    /**
     * One downloaded version of the price file: its source, the validator headers from the
     * response, the key and iv copied from the config, and the fetch time.
     */
    @Serializable
    @SerialName("ashy.earl.player_normal.app.StarbucksPrice.PriceInfo")
    data class PriceInfo(
        val url: String = "",
        val etag: String = "",
        val modify: String = "",
        val key: String = "",
        val iv: String = "",
        val updateTime: Long = 0L
    ) {
        /**
         * Computed once at construction and not serialized; with a short name "p", etag "abc"
         * gives "p-etag_abc", while an empty etag and modify "M" gives "p-modify_M".
         */
        @Transient
        val cacheName = buildCacheName()
        private fun buildCacheName(): String {
            val shortUrl = StringUtils.fileNameOf(url)
            return if (etag.isNotEmpty()) {
                "$shortUrl-etag_$etag"
            } else {
                "$shortUrl-modify_$modify"
            }
        }

        /**
         * Built on first access only, so a bad key or iv does not fail construction or
         * deserialization.
         */
        @Transient
        private val cipher = lazy(this::createCipher)
        /**
         * Decodes key and iv from Base64 and prepares a DES/CBC decryptor; malformed Base64 or a
         * wrong key or iv length throws here.
         */
        private fun createCipher(): Cipher {
            val c = Cipher.getInstance("DES/CBC/PKCS5Padding")
            val s = SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "DES")
            val p = IvParameterSpec(Base64.decode(iv, Base64.DEFAULT))
            c.init(Cipher.DECRYPT_MODE, s, p)
            return c
        }

        // Key and iv are kept out of the text, it ends up in logs and shell output.
        override fun toString(): String =
            "PriceInfo(url=$url, etag=$etag, modify=$modify, key=***, iv=***, updateTime=$updateTime)"

        companion object {
            /**
             * Its empty url makes readPriceFile return null.
             */
            val EMPTY = PriceInfo()
        }

    }

    /**
     * One entry of the soldout_icon array; parseConfig maps each entry into soldOutIcons by type.
     */
    @Serializable
    @SerialName("ashy.earl.player_normal.app.StarbucksPrice.SoldOutIcon")
    data class SoldOutIcon(
        val type: String = "",
        val url: String = ""
    ) {
        companion object {
            private val EMPTY = SoldOutIcon("", "")
        }
    }

    private val storage = HistoryStore.getInstance()
    /**
     * Replaced by didInit, update, recordPrice and didGotPrice, and persisted under
     * "starbucks_price_config" after each change.
     */
    private var config = Config.DEFAULT
    /**
     * Latest recorded version; priceText reads its cache file.
     */
    private var priceInfo = PriceInfo.EMPTY
    /**
     * Oldest first, with the last entry matching priceInfo; capped at 30 by recordPrice.
     */
    private val history = mutableListOf<PriceInfo>()
    private val priceDir = File(AppContext.context().filesDir, "starbucksPrice")
    /**
     * Closed until didInit opens it, so player-side reads wait for the initial load.
     */
    private val priceReady = ConditionVariable()
    private val messenger = ImClient.get()
    /**
     * Type to icon url; replaced whenever the config carries a soldout_icon array and left as is
     * otherwise.
     */
    val soldOutIcons = mutableMapOf<String, String>()

    /**
     * loadCache passes isPlayer = false because it runs before didInit opens priceReady, and
     * blocking there would wait for a didInit that is only posted afterwards.
     */
    private fun readPriceFile(d: PriceInfo, isPlayer: Boolean): String? {
        if (isPlayer) {
            priceReady.block()
        }
        if (d.url.isEmpty()) return null
        val ref = File(priceDir, d.cacheName).absolutePath
        return StringUtils.readFile(ref)
    }

    /**
     * Always waits for the initial load before reading.
     */
    fun readPriceText(price: PriceInfo): String? {
        return readPriceFile(price, true)
    }

    val priceText: String?
        get() = readPriceText(priceInfo)

    interface PriceListener {
        fun onPriceChanged()
    }

    /**
     * Notified in registration order after each recorded change; adding the same listener twice
     * notifies it twice.
     */
    private val listeners = ArrayList<PriceListener>()
    fun addListener(starbucksPriceListener: PriceListener) {
        listeners.add(starbucksPriceListener)
    }

    fun removeListener(starbucksPriceListener: PriceListener) {
        listeners.remove(starbucksPriceListener)
    }

    private fun notifyListeners() {
        for (pl in listeners) {
            pl.onPriceChanged()
        }
    }

    /**
     * Compares by data class equality, so the same object returned on a 304 changes nothing, while
     * a new 200 differs at least in updateTime and is recorded.
     */
    private fun recordPrice(price: PriceInfo) {
        if (price != priceInfo) {
            if (Logger2.isLoggable("StarbucksPrice", Log.DEBUG)) {
                Logger2.debug("StarbucksPrice", null, "price changed: $priceInfo -> $price")
            }
            priceInfo = price
            history.add(price)
            // Only the latest 30 prices are kept, older cache files are removed.
            while (history.size > 30) {
                // The oldest entry goes first, and its cache file is deleted along with it.
                val d = history.removeAt(0)
                val file = File(priceDir, d.cacheName)
                if (file.delete()) {
                    if (Logger2.isLoggable("StarbucksPrice", Log.DEBUG)) {
                        Logger2.debug("StarbucksPrice", null, "Delete $file")
                    }
                } else {
                    if (Logger2.isLoggable("StarbucksPrice", Log.ERROR)) {
                        Logger2.error("StarbucksPrice", null, "Can't delete $file")
                    }
                }
            }
            storage.save(
                "starbucks_price_history",
                storage.wrap(ListSerializer(PriceInfo.serializer())),
                ArrayList(history),
                null
            )
            // lastUpdate is stamped only when the price actually changed; an unchanged 304 leaves
            // it alone.
            config = config.copy(lastUpdate = System.currentTimeMillis(), info = "update ok")
            storage.save("starbucks_price_config", storage.wrap(Config.serializer()), config, null)
            notifyListeners()
        }
    }

    /**
     * Either the in-flight fetch or the delayed re-check; while it is set, checkIfNeed does
     * nothing.
     */
    private var pendingTask: Task? = null
    /**
     * A requested check that checkIfNeed consumes.
     */
    private var needsCheck = false
    private fun checkIfNeed() {
        if (!needsCheck || pendingTask != null) {
            return
        }
        // Cleared before the url test, so an unusable url drops the request until the next update
        // sets it again.
        needsCheck = false
        // Any scheme starting with "http" in any case passes, which covers https.
        if (config.url.isEmpty() || !config.url.startsWith("http", ignoreCase = true)) {
            return
        }
        val ctx = AppContext.networkLoop()
        // Passes snapshots of config and priceInfo; the result or thrown error comes back to
        // didGotPrice.
        pendingTask = ctx.postTask(BinaryTask(this::checkPrice, config, priceInfo).withCallback(this::didGotPrice))
    }

    /**
     * Runs on the network loop; any exception here reaches didGotPrice as its error argument.
     */
    private fun checkPrice(b: Config, d: PriceInfo): PriceInfo {
        val nc = NetCore.get()
        val client = nc.getOkHttpForTimeout()
        val lk = nc.getLookup(5000L)
        // The referer is the cDomain of the first "GC" node from the lookup, or empty when there
        // is none.
        val domain = lk.nodeOf("GC").firstOrNull()?.cDomain ?: ""
        val req = Request.Builder()
            .header("referer", domain)
            .url(b.url)
            .get()
        // Conditional request, only when the cached file is still there.
        if (File(priceDir, d.cacheName).exists()) {
            // ETag is preferred; Last-Modified is sent only when there is no ETag.
            if (d.etag.isNotEmpty()) req.header("If-None-Match", d.etag)
            else if (d.modify.isNotEmpty()) req.header("If-Modified-Since", d.modify)
        }
        client.newCall(req.build()).execute().use { res ->
            when (res.code()) {
                // Returning the old info unchanged lets recordPrice see no change.
                304 -> return d
                200 -> {
                    // A missing body throws, so no empty file is cached.
                    res.body()?.string()
                            ?.let { body ->
                                return PriceInfo(
                                    b.url,
                                    findHeader(res, "ETag") ?: "",
                                    findHeader(res, "Last-Modified") ?: "",
                                    b.key,
                                    b.iv,
                                    System.currentTimeMillis()
                                ).also { p ->
                                    val file = File(priceDir, p.cacheName)
                                    if (Logger2.isLoggable("StarbucksPrice", Log.DEBUG)) {
                                        Logger2.debug("StarbucksPrice", null, "save to $file")
                                    }
                                    // When the server sends neither header, every such response
                                    // maps to the same "-modify_" name and overwrites the previous
                                    // file.
                                    StringUtils.writeFile(file.absolutePath, body)
                                }
                            }
                            ?: throw IOException("body is null")
                }
                else -> throw IOException("response-${res.code()}")
            }
        }
    }

    /**
     * Clears the delayed task first so checkIfNeed is not blocked by the task that is running it.
     */
    private fun delayCheck() {
        pendingTask = null
        checkIfNeed()
    }

    /**
     * Runs on the main loop after each fetch attempt.
     */
    private fun didGotPrice(d: PriceInfo?, e: Throwable?) {
        pendingTask = null
        if (e != null) {
            if (Logger2.isLoggable("StarbucksPrice", Log.ERROR)) {
                Logger2.error("StarbucksPrice", null, "get price error: $e - $config")
            }
            // On failure the error text is stored as info and the gap clamped; with a gap of 180
            // the retry runs after 180000 ms.
            config = config.copy(
                lastUpdate = System.currentTimeMillis(),
                info = "$e"
            )
                    .withMinGap()
            storage.save("starbucks_price_config", storage.wrap(Config.serializer()), config, null)
            needsCheck = true
            pendingTask = AppContext.mainLoop()
                    .postTaskDelayed(SupplierTask(this::delayCheck), config.updateGap * 1000L)
            return
        }
        // On success d is non-null.
        recordPrice(d!!)
        // When no check is already requested, the next poll is scheduled after updateGap seconds.
        if (!needsCheck) {
            needsCheck = true
            pendingTask = AppContext.mainLoop()
                    .postTaskDelayed(SupplierTask(this::delayCheck), config.updateGap * 1000L)
        }
    }

    /**
     * Runs on the io loop; any exception while loading falls back to a default config and an empty
     * history.
     */
    private fun loadCache(): BinaryTask<*, *, *> {
        try {
            var config = storage.load("starbucks_price_config", Config.serializer()) ?: Config.DEFAULT
            val history = storage.load<List<PriceInfo>>(
                "starbucks_price_history",
                ListSerializer(PriceInfo.serializer())
            )
                    ?: emptyList()
            if (history.isNotEmpty()) {
                val lastPrice = history.last()
                // If the newest cached file cannot be read, the config is reset to default, so
                // update later sees a different source and requests a fetch; the history itself is
                // kept.
                if (readPriceFile(lastPrice, isPlayer = false) == null) {
                    if (Logger2.isLoggable("StarbucksPrice", Log.ERROR)) {
                        Logger2.error("StarbucksPrice", null, "Wrong price $lastPrice")
                    }
                    config = Config.DEFAULT
                }
            }
            return AppContext.mainLoop().postTask(BinaryTask(this::didInit, config, history))
        } catch (e: Throwable) {
            return AppContext.mainLoop().postTask(BinaryTask(this::didInit, Config.DEFAULT, emptyList()))
        }
    }

    /**
     * Runs on the main loop with the loaded data; the gate opens before the listeners are added
     * and before the first update.
     */
    private fun didInit(b: Config, list: List<PriceInfo>) {
        config = b.withMinGap()
        history.addAll(list)
        if (list.isNotEmpty()) {
            priceInfo = list.last()
        }
        priceReady.open()
        if (Logger2.isLoggable("StarbucksPrice", Log.DEBUG)) {
            Logger2.debug(
                "StarbucksPrice",
                null,
                "inited, config: $b, info:$priceInfo, history count: ${list.size}"
            )
        }
        ScreenClient.getInstance().addConfigListener(object : ConfigObserver {
            override fun onConfigExtraInfo(key: String, info: String) {}
            override fun onConfigChanged(config: ConfigInfo) {
                update()
            }
        })
        messenger.addListener(object : MessageListener {
            override fun onStateChanged(state: Int) {}
            override fun onNewMsg(from: String, msg: String) {
                ImClient.parseControlMsg(msg)
                        ?.let { json ->
                            val cmd = json.optString("cmd")
                            // Only this control command triggers a refresh; other IM messages are
                            // ignored.
                            if (cmd == "dmb_prodsoldout_data_ch") {
                                update()
                            }
                        }
            }
        })
        update()
    }

    /**
     * Returns null when no config info exists, so update keeps the current config; a missing
     * dmb_prod_soldout section yields the default config, which stops fetching because its url is
     * empty.
     */
    private fun parseConfig(): Config? {
        val obj = ScreenClient.getInstance().getConfigInfo() ?: return null
        val rules = obj.get("dmb_prod_soldout")
                ?: return Config.DEFAULT
        // A missing encrytype object leaves key and iv empty through optString.
        val enc = rules.optJSONObject("encrytype") ?: JSONObject()
        val soldIcon = rules.optJSONArray("soldout_icon")
        if (soldIcon != null) {
            val list =
                JsonCodec.from(Json)
                        .decodeFromString(ListSerializer(SoldOutIcon.serializer()), soldIcon.toString())
            soldOutIcons.clear()
            // For duplicate types, the last entry wins.
            for (scon in list) {
                soldOutIcons[scon.type] = scon.url
            }
        }
        return Config(
            updateGap = 180L,
            url = rules.optString("data_url"),
            key = enc.optString("encryptionDESKey"),
            iv = enc.optString("encryptionIV")
        )
    }

    /**
     * Persists and flags a new source, then always cancels any pending fetch or delayed check and
     * forces an immediate check, so each config change or matching IM message triggers a fresh
     * fetch.
     */
    private fun update() {
        val parsed = parseConfig()
        if (Logger2.isLoggable("StarbucksPrice", Log.DEBUG)) {
            Logger2.debug("StarbucksPrice", null, "update: $parsed")
        }
        val newConfig = parsed ?: config
        if (!newConfig.isSameSource(config)) {
            config = newConfig.withMinGap()
            storage.save("starbucks_price_config", storage.wrap(Config.serializer()), config, null)
            needsCheck = true
        }
        pendingTask?.cancel()
        pendingTask = null
        needsCheck = true
        checkIfNeed()
    }

    /**
     * Registers the shell command and starts the cache load on the io loop.
     */
    override fun init() {
        markInited()
        CommandRegistry.get().register(SoldOutCommand())
        AppContext.ioLoop().postTask(SupplierTask(this::loadCache))
    }

    override fun start() {
        initAfter(ScreenManager.getInstance(), PlayTaskManager.getInstance())
    }

    /**
     * A single "dump" argument writes the price file; any other arguments print config and
     * priceInfo, whose toString masks key and iv.
     */
    private class SoldOutCommand : ShellCommand(cmdInfo) {

        override fun handleCmd(context: CmdReporter, params: CmdArgs) {
            if (params.positionals.size == 1 && params.positionals[0] == "dump") {
                dumpPrice(context)
            } else {
                context.sendLine(StringBuffer()
                        .append("current config:\n")
                        .append(instance.config)
                        .append("\ncurrent info:\n")
                        .append(instance.priceInfo)
                        .toString())
            }
        }

        /**
         * Recreates the dump file each time and writes the price text as UTF-8, or "NO PRICE" when
         * there is none; reading priceText may block until the initial load is done.
         */
        private fun dumpPrice(context: CmdReporter) {
            val f = File(AppContext.context().filesDir, "priceDump.txt")
            try {
                if (f.exists()) {
                    if (!f.delete()) {
                        context.sendSuccess("dump failed: Can't delete $f")
                        return
                    }
                }
                if (!f.createNewFile()) {
                    context.sendSuccess("dump failed:Can't create $f")
                    return
                }
                val outputStream = FileOutputStream(f)
                try {
                    outputStream.write(
                        (instance.priceText ?: "NO PRICE").toByteArray(Charsets.UTF_8)
                    )
                } finally {
                    IoUtils.closeQuietly(outputStream)
                }
                context.sendFile("price dump succeed: ", f)
            } catch (e: IOException) {
                e.printStackTrace()
                context.sendSuccess("dump failed: $e")
            }
        }

        companion object {
            private val cmdInfo = CmdInfo(
                "starPrice",
                "show starbucks price file",
                arrayOf("price [dump]", "dump: dump price file"),
                true
            )
        }

    }

    companion object {
        /**
         * One shared instance, created on first access; Kotlin's default lazy is synchronized.
         */
        private val instanceLazy = lazy(::StarbucksPrice)
        /**
         * Matches header names without regard to case and returns null when the header is absent;
         * checkPrice turns that null into an empty string.
         */
        private fun findHeader(res: Response, key: String): String? {
            for (k in res.headers().names()) {
                if (key.equals(k, ignoreCase = true)) {
                    return res.header(k)
                }
            }
            return null
        }

        @JvmStatic
        val instance: StarbucksPrice
            get() {
                return instanceLazy.value
            }
    }

}
