/*
 * Keeps two maps from content ids to trigger keys, one built from page content config and one from
 * the normal play task's scene config, and sends a music box order when a registered player starts
 * an item whose id is in the matching map. The content and play-task listeners rewrite the maps
 * and versions. The player listener and the "music" shell command only read them. Nothing is wired
 * up unless init finds a screen env token starting with "star". Players must be registered through
 * addPlayers or attachPlayers before their starts can trigger orders.
 */
package app.musicbox

import android.util.Log
import app.cache2.CacheManager2
import app.cover2.PlaySection
import app.cover2.Section.WebVideoAttr
import com.dorsazo.player.base.app.AppContext
import app.json.JsonCodec
import app.musicbox.MBSBHelper as MusicBoxHelper
import app.rensavel.ChannelManager
import app.page.PageVideoItem
import app.screen2.ScreenClient
import app.time.TimeFormatter
import ashy.earl.torralix_page.core.TorralixPageScheduler
import ashy.earl.player.ItemPlayer
import ashy.earl.player.PlayItem
import ashy.earl.player.ScheduleInfo
import ashy.earl.player_normal.items.SectionItem
import app.cover2.Section
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import com.dorsazo.shell.CommandRegistry
import com.dorsazo.shell.ShellCommand
import com.dorsazo.shell.ShellCommand.CmdArgs
import com.dorsazo.shell.ShellCommand.CmdReporter
import ipc.aidl.PlayTaskManager
import ipc.aidl.PlayTaskManager.PlayTaskListener
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import torralix.content.TorralixContentSource
import torralix.content.TorralixContentSource.ContentListener
import torralix.content.TorralixContents
import rensavel.TorralixPlayManager
import java.net.URI

/**
 * Single shared instance: the constructor is private and the companion builds it eagerly.
 */
class StarMusicManager private constructor() : AppBase() {
    private val pageSceneManager = TorralixContentSource.getDefault()
    private val normalSceneManager = PlayTaskManager.getInstance()
    private val linkManager = MusicBoxHelper.getInstance();
    private val screenManager = ScreenClient.getInstance()

    /**
     * Copied from section.version only when an audio_visual_sync config was applied; the trigger
     * command multiplies it by 1000 before formatting.
     */
    private var normalVersion: Long = 0
    /**
     * Same rule as normalVersion, taken from contents.version.
     */
    private var pageVersion: Long = 0
    // trigger keys from the page scene config, keyed by vscs_id
    private val pageScenes = HashMap<Long, String>()
    // trigger keys from the normal scene config, keyed by cs_id
    private val normalScenes = HashMap<Long, String>()

    override fun init() {
        // Marked as initialised before the env check, so a screen that is not "star" still
        // completes init but stays inactive.
        markInited()
        //只有star才启动插件
        val screenInfo = screenManager.getScreenInfo()
        val envToken = screenInfo?.envToken
        // A null screen info or token also stops here, so no command, listeners or link start are
        // set up.
        if (envToken == null || !envToken.startsWith("star"))return

        CommandRegistry.getInstance().addCommand(MusicCommand())
        pageSceneManager.addListener(pageListener)
        normalSceneManager.addListener(normalListener)
        // Fill both maps from the config already present, without waiting for a change callback.
        applyPageScene(pageSceneManager.contents)
        applyNormalScene(normalSceneManager.currentTask)
        linkManager.start()
    }

    override fun start() {
        initAfter(
            ScreenManager.getInstance(),
            CacheManager2.getInstance(),
            PlayTaskManager.getInstance(),
            TorralixContentSource.getDefault(),
            TorralixPlayManager.getInstance()
        )
    }

    fun lastPathSegment(urlString: String):String? {
        return try {
            val uri = URI.create(urlString)
            val path = uri.path
            val segments = path.split("/")
            segments.lastOrNull{it.isNotEmpty()}
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Same effect as attachPlayers. Neither checks for duplicates, so adding a player twice puts
     * two entries in the list.
     */
    fun addPlayers(vararg players: ItemPlayer) {
        for (player in players) {
            this.players.add(player)
            player.addListener(playerListener)
        }
    }

    fun attachPlayers(vararg players: ItemPlayer) {
        for (player in players) {
            this.players.add(player)
            player.addListener(playerListener)
        }
    }

    /**
     * ArrayList.remove drops only the first matching entry per call.
     */
    fun detachPlayers(vararg players: ItemPlayer) {
        for (player in players) {
            this.players.remove(player)
            player.removeListener(playerListener)
        }
    }

    private fun applyPageScene(contents: TorralixContents?) {
        // Null contents leave the current map untouched. Every other path clears it first, so an
        // empty name, undecodable JSON or another scene type leaves it empty with pageVersion
        // unchanged.
        contents?:return
        pageScenes.clear()
        // The scene config JSON is carried in the contents' name field.
        val sceneConfig = contents.name
        if (sceneConfig.isNullOrEmpty()){
            return
        }
        // JSON that does not decode is logged and skipped after the map has already been
        // cleared.
        val config = decodeScene(sceneConfig, "applyPageScene") ?: return
        if ("audio_visual_sync" != config.sceneType) {
            return
        }
        pageVersion = contents.version
        config.linkDatas.forEach {
            Log.d("StarMusicManager", "onPageSceneChange: it:$it")
            // Keyed by vscs_id. If two entries share an id, the later trigger key wins.
            pageScenes[it.vscsId] = it.triggerKey
        }
    }

    private fun applyNormalScene(section: PlaySection?) {
        // Null leaves normalScenes as it was. Otherwise the map is cleared before any check, as in
        // applyPageScene.
        section?:return
        normalScenes.clear()
        val sceneConfig = section.scenePlayConfig
        if (sceneConfig.isNullOrEmpty()){
            return
        }
        val config = decodeScene(sceneConfig, "applyNormalScene") ?: return
        if ("audio_visual_sync" != config.sceneType) {
            return
        }
        normalVersion = section.version
        config.linkDatas.forEach {
            // Keyed by cs_id, with later duplicates overwriting earlier ones.
            normalScenes[it.csId] = it.triggerKey
        }
    }

    /**
     * Any exception while decoding becomes null, logged with the caller's name. Fields missing
     * from the JSON take the class defaults.
     */
    private fun decodeScene(json: String, caller: String): ScenePlayConfig? = try {
        JsonCodec.create(Json.Default).decodeFromString<ScenePlayConfig>(json)
    } catch (e: Exception) {
        Log.w("StarMusicManager", "$caller: config not decoded", e)
        null
    }

    /**
     * pageScenes is checked first, so an id present in both maps uses its page-config trigger
     * key. A missing or empty key sends nothing.
     */
    private fun sendSceneTrigger(scenesId: Long, csKey: String, timeStamp: Long) {
        val orderType = if (pageScenes.containsKey(scenesId)) {
            pageScenes[scenesId]
        } else {
            normalScenes[scenesId]
        }
        if (orderType.isNullOrEmpty()) return;
        val screenInfo = screenManager.getScreenInfo();
        val shopId = screenInfo?.shopId
        val playerId = screenInfo?.id
        // With shop id 12, screen id 7 and scene 305 the key is "12_7_305_". A null screen info
        // makes it "null_null_305_".
        val orderKey = "${shopId}_${playerId}_${scenesId}_"
        // The third argument is the cover or file name, and the fourth is the item duration passed
        // in as timeStamp.
        linkManager.sendMusicBoxOrder(orderKey, orderType, csKey, timeStamp)
    }

    /**
     * Each content change rebuilds pageScenes from scratch.
     */
    private val pageListener: ContentListener = ContentListener {
        applyPageScene(it)
    }

    /**
     * Each task change rebuilds normalScenes from scratch.
     */
    private val normalListener: PlayTaskListener = PlayTaskListener {
        applyNormalScene(it)
    }

    companion object {
        private val instance = StarMusicManager()

        @JvmStatic
        fun getInstance(): StarMusicManager {
            return instance
        }

        /**
         * Returns the same instance as getInstance.
         */
        @JvmStatic
        fun obtain(): StarMusicManager = instance
    }

    private val players: ArrayList<ItemPlayer> = ArrayList()

    private val playerListener = object : ItemPlayer.ListenerAdapter() {
        override fun onItemState(info: ScheduleInfo, state: Int, extra: Any?) {
            // Only the STARTED state acts. Every other state change is ignored.
            if (state != PlayItem.STARTED) {
                return
            }
            val isPageVideo = info.schedule is TorralixPageScheduler
            when (val item = info.item) {
                is SectionItem -> {
                    // A SectionItem plays a Section.
                    val section = item.data as Section
                    val sectionId = section.sectionId
                    // Sections trigger only when their id is a cs_id in the normal config.
                    if (!normalScenes.containsKey(sectionId)) return
                    val cover =
                        if (section.playAttrs is WebVideoAttr) section.playAttrs.tplOriginPic else ""
                    // The section's duration is what sendSceneTrigger receives as its timeStamp.
                    val duration = section.duration.toLong()
                    sendSceneTrigger(sectionId, cover!!, duration);
                }

                is PageVideoItem -> {
                    // Page videos trigger only when the channel manager is in server mode.
                    if (!ChannelManager.getInstance().isServerMode) return;
                    // A PageVideoItem plays a TorralixContent.
                    val data = item.data as TorralixContents.TorralixContent
                    val vscsId = data.vscsId
                    // The vscs_id must be present in the page config.
                    if (!pageScenes.containsKey(vscsId)) return;
                    // Vscs id 88 with no cs data gives "88_主屏幕视频1.mp4". A first cs URL
                    // ".../v/clip.mp4" gives "clip.mp4". A URL with no usable segment falls back
                    // to the vscs-based name.
                    val csUrl = (
                            if (data.csData.isEmpty()) "${vscsId}_主屏幕视频1.mp4" else {
                                val url = (data.csData[0] as TorralixContents.TorralixContent.CsData).csUrl
                                val lastPathSegment = lastPathSegment(url)
                                if (lastPathSegment.isNullOrEmpty()) "${vscsId}_主屏幕视频1.mp4" else lastPathSegment
                            })
                    val duration = data.duration.toLong()
                    sendSceneTrigger(vscsId, csUrl, duration)
                }
            }
        }
    }

    /**
     * Decoded from the JSON keys scene_type and link_datas. Equality and hash compare both fields
     * by value.
     */
    @Serializable
    class ScenePlayConfig(
        @SerialName("scene_type")
        val sceneType: String = "",
        @SerialName("link_datas")
        val linkDatas: MutableList<LinkData> = mutableListOf()
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as ScenePlayConfig
            if (sceneType != other.sceneType) return false
            if (linkDatas != other.linkDatas) return false
            return true
        }

        override fun hashCode(): Int {
            var result = sceneType.hashCode()
            result = 31 * result + linkDatas.hashCode()
            return result
        }

        override fun toString(): String {
            return "ScenePlayConfig(scene_type='$sceneType', link_datas=$linkDatas)"
        }
    }

    /**
     * One entry carries both ids. Page config reads vscs_id and normal config reads cs_id, so a
     * missing id defaults to 0 and is stored under key 0. The trigger key is read from
     * "triger_key" exactly as spelled.
     */
    @Serializable
    class LinkData(
        @SerialName("cs_id")
        val csId: Long = 0,
        @SerialName("vscs_id")
        val vscsId: Long = 0,
        @SerialName("triger_key")
        val triggerKey: String = ""
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as LinkData
            if (csId != other.csId) return false
            if (vscsId != other.vscsId) return false
            if (triggerKey != other.triggerKey) return false
            return true
        }

        override fun hashCode(): Int {
            var result = csId.hashCode()
            result = 31 * result + vscsId.hashCode()
            result = 31 * result + triggerKey.hashCode()
            return result
        }

        override fun toString(): String {
            return "LinkData(cs_id=$csId, vscs_id=$vscsId, triger_key='$triggerKey')"
        }
    }

    private class MusicCommand : ShellCommand(CMD_INFO, AppContext.getInstance()) {
        companion object {
            private val CMD_INFO = CmdInfo(
                "music",
                "star music async",
                arrayOf(
                    "player:music history/trigger",
                    "trigger: show trigger list",
                    "diff: show diff time list",
                    "history: show trigger history",
                )
            )
        }

        /**
         * Recognises history, state, diff and trigger. Anything else, or no argument, prints help.
         */
        override fun handleCmd(output: CmdReporter, args: CmdArgs) {
            if (args.positionals.isEmpty()) {
                postHelp(output)
                return
            }
            val subCmd = args.positionals[0]
            when (subCmd) {
                "history" -> {
                    val sb = StringBuilder()
                    val histories = getInstance().linkManager.getRecords()
                    sb.append("Star MusicBox Total ${histories.size} history\n")
                    for (history in histories) {
                        // Each record prints its formatted timestamp and order, then the send
                        // state and data, then the receive state and data.
                        sb.append("\n\t").append(DelayReporter.formatTimestamp(history.timestamp)).append(" - ${history.order}:").append("\n").append("\t\t")
                            .append("SendState:").append(history.sendUDPState)
                            .append(" ,content:").append(history.senderData).append("\n").append("\t\t")
                            .append("Rcv-State:").append(history.receiverUDPState).append(" ,content:").append(history.receiverData)
                    }
                    output.sendLine(sb.toString())
                    return
                }

                "state" -> {
                    // Prints the link helper's current sender and receiver states.
                    output.sendLine("Star MusicBox State\n\tsendState:${getInstance().linkManager.senderState}\n\treceiveState:${getInstance().linkManager.receiverState}")
                    return
                }

                "diff" -> {
                    val records = getInstance().linkManager.getRecords();
                    // The delay report is built from the same records that history lists.
                    output.sendLine(DelayReporter.buildReport(records));
                    return
                }

                "trigger" -> {
                    val sb = StringBuilder()
                    sb.append("Star MusicBox Trigger list\n")
                    sb.append("normalSceneList:\n")
                    // Lists each normal cs id with its trigger key, then the version, both raw and
                    // formatted after multiplying by 1000.
                    for ((k, v) in getInstance().normalScenes) {
                        sb.append("\t").append(k).append(" : ").append(v).append("\n")
                    }
                    sb.append("normalSceneVersion:").append(getInstance().normalVersion)
                        .append("(")
                        .append(TimeFormatter.format(getInstance().normalVersion * 1000))
                        .append(")")
                    sb.append("\npageSceneList:\n")
                    // Same layout for the page map and pageVersion.
                    for ((k, v) in getInstance().pageScenes) {
                        sb.append("\t").append(k).append(" : ").append(v).append("\n")
                    }
                    sb.append("pageSceneVersion:").append(getInstance().pageVersion).append("(")
                        .append(TimeFormatter.format(getInstance().pageVersion * 1000)).append(")")
                    output.sendLine(sb.toString())
                    return
                }
            }
            postHelp(output)
        }
    }
}
