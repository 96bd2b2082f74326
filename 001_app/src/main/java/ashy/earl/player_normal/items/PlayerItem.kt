/*
 * Base type for one playable item inside a container view. It holds the container, the item's
 * attributes and a listener for prepared, error and end callbacks. Each item type supplies
 * attachView and release, and the optional abilities default to null or false.
 */
package ashy.earl.player_normal.items

import android.widget.FrameLayout
import ashy.earl.player.PlayError
import ashy.earl.player.widget.DorsazoMediaPlayer
import app.cover2.Section
import app.resource.ResourceInfo
import device.DeviceCheck

abstract class PlayerItem(protected val container: FrameLayout, protected val attr: ItemAttr, protected val listener: ItemListener) {
    /** The container and the listener, under the names some items use. */
    protected val view: FrameLayout get() = container
    protected val mContainer: FrameLayout get() = container
    protected val mListener: ItemListener get() = listener

    abstract fun attachView()
    abstract fun release()

    open fun getPlayer(): DorsazoMediaPlayer? {
        return null
    }

    open fun isHardwareSource(): Boolean {
        return false
    }

    open fun isReady(): Boolean {
        return false
    }

    open fun isInlineVideo(): Boolean {
        return false
    }

    open fun setStartPosition(pos: Long): Boolean {
        return false
    }

    open fun stopLooping(): Boolean {
        return false
    }

    interface ItemListener {
        fun onPrepared()
        fun onError(error: PlayError)
        fun onPlayEnd()
    }

    /**
     * In VideoItem, altSource, when set, is played in place of videoInfo's URL, and localSource is
     * a local file used for the thumbnail.
     */
    class ItemAttr(val videoInfo: Section.VideoInfo, val altSource: ResourceInfo?, val localSource: ResourceInfo?, val silent: Boolean)

    companion object {

        fun isSupported(info: Section.VideoInfo): Boolean {
            // Outside stream mode every item is supported; in stream mode only URLs containing the
            // fixed marker are.
            if (DeviceCheck.isStreamMode()) {
                if (!info.videoUrl.contains("#kMusicIp#")) {
                    return false
                }
            }
            return true
        }
    }
}
