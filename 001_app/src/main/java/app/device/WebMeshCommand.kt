/*
 * Provides the webMesh shell command, which drives a mesh overlay on the web page of the item
 * currently playing by running JavaScript through MediaItem.runJsOnWeb. The player comes from
 * outside through setPlayer on the single lazily created instance; until it is set, every call
 * reports that nothing is playing. The command needs exactly one positional argument. "open" calls
 * window.openMesh and then applies any colour, position and size options, while any other word
 * calls window.closeMesh.
 */
package app.device

import com.dorsazo.player.base.app.AppContext
import ashy.earl.player.ItemPlayer
import ashy.earl.player_normal.items.MediaItem
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.shell.ShellCommand

class WebMeshCommand private constructor() : ShellCommand(cmdInfo, AppContext.getContext()) {
    private var player: ItemPlayer? = null

    fun setPlayer(player: ItemPlayer?) {
        this.player = player
    }

    override fun handleCmd(cmdReporter: CmdReporter, args: CmdArgs) {
        if (args.positionals.size != 1) {
            postHelp(cmdReporter)
            return
        }
        // A local copy keeps the field from changing between the null-safe reads below.
        val player = player
        val curSch = player?.playingItem
        if (curSch == null) {
            cmdReporter.sendSuccess("No current playing item!")
            return
        }

        val item = curSch.item
        // Items that are not MediaItem are reported by name and instance index, and no script is
        // run.
        if (item !is MediaItem) {
            cmdReporter.sendSuccess("playing item is not section item[" + item.name + "/" + item.instanceIndex + "]!")
            return
        }
        val mItem = item
        if ("open" == args.positionals[0]) {
            val color = args.getOption("-color", "")
            val pos = args.getIntOption("-pos", 0)
            val size = args.getIntOption("-size", 0)
            mItem.runJsOnWeb("window.openMesh()")
            if (color!!.isNotEmpty()) {
                // Escape the option so it stays inside the JS string literal
                val jsColor = color.replace("\\", "\\\\").replace("'", "\\'")
                mItem.runJsOnWeb("window.changeMeshColor('$jsColor')")
            }

            // 0 is both the option default and the value that is skipped, so only non-zero values
            // are sent; for example, -pos 20 runs window.changeMeshPosition(20).
            if (pos != 0) {
                mItem.runJsOnWeb("window.changeMeshPosition($pos)")
            }
            if (size != 0) {
                mItem.runJsOnWeb("window.changeMeshSize($size)")
            }
            cmdReporter.sendLine("open mesh finish")
        } else {
            mItem.runJsOnWeb("window.closeMesh()")
            cmdReporter.sendLine("close mesh finish")
        }
    }

    companion object {
        private val cmdInfo = CmdInfo("webMesh", "web mesh debug", arrayOf(
                        "webMesh <open/close> [-color <color>] [-pos <pos>] [-size <size>]",
                                "open: open web mesh on current web page",
                                "close: close web mesh",
                                "-color #F00: set mesh color, color is in web format",
                                "-pos 20: set mesh position offset",
                                "-size 100: set mesh size"), true)

        private val sInstance: WebMeshCommand by lazy { WebMeshCommand() }

        @JvmStatic
        fun getInstance(): WebMeshCommand {
            return sInstance
        }

        /** The same instance, under the name PlayActivity uses. */
        @JvmStatic
        fun create(): WebMeshCommand = sInstance
    }
}
