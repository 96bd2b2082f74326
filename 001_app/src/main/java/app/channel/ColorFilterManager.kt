/*
 * Switches the device picture effect on or off and picks a preset from the section the player is
 * showing. Config changes reload the "color_filter" enable flag, and the player listener records
 * the section id of each prepared SectionItem. updateFilter joins both with the section-to-preset
 * map filled in start(). start() must fill that map before init() registers for config and applies
 * the current config.
 */
package app.channel

import android.util.Log
import app.cover2.Section
import app.device.PictureEffects
import app.screen2.ConfigObserver
import app.screen2.ScreenClient
import util.LongIntMap
import ashy.earl.player.ItemPlayer
import ashy.earl.player.PlayItem
import ashy.earl.player.ScheduleInfo
import ashy.earl.player_normal.items.SectionItem
import com.dorsazo.data.ConfigInfo
import com.dorsazo.player.base.app.AppBase

/**
 * 图像滤镜
 */
class ColorFilterManager : AppBase() {

  private var player: ItemPlayer? = null

  /**
   * 是否开启了图像滤镜
   */
  private var filterEnabled = false

  /**
   * 播放器当前的素材
   */
  private var currentItem = 0L

  /**
   * 滤镜映射
   */
  private val filters = LongIntMap()

  private val effects = PictureEffects.getInstance()
  private val playerListener = PlayerItemListener()
  private val configListener = ConfigListener()

  /**
   * Passing null detaches the listener from the current player. Passing the same player again does
   * nothing. A new player takes the listener over from the old one, so this method keeps only one
   * player observed.
   */
  fun setPlayer(player: ItemPlayer?) {
    if (player == null && this.player != null) {
      this.player!!.removeListener(playerListener)
      this.player = null
      return
    }
    if (player == null || player === this.player) return
    this.player?.removeListener(playerListener)
    player.addListener(playerListener)
    this.player = player
  }

  override fun init() {
    ScreenClient.getInstance().addConfigListener(configListener)
    reloadConfig()
  }

  override fun start() {
    // The map has to be filled before init(), because init's reloadConfig already calls
    // updateFilter and looks up the current item.
    filters.put(622003, 7)
    filters.put(622004, 7)
    filters.put(622001, 7)
    filters.put(622002, 7)
    filters.put(622000, 8)
    filters.put(622005, 9)
    filters.put(622043, 10)
    filters.put(622044, 10)
    init()
  }

  private fun reloadConfig() {
    // Without config info, the previous flag and effect stay as they are. A missing "color_filter"
    // object counts as disabled.
    val conf = ScreenClient.getInstance().getConfigInfo() ?: return
    val colorFilter = conf.get("color_filter")
    filterEnabled = colorFilter != null && colorFilter.optBoolean("enable")
    updateFilter()
  }

  private fun updateFilter() {
    Log.e("ddd", "updateFilter, mEnable: $filterEnabled, mCurrentItem:$currentItem, mFilters:$filters")
    if (filterEnabled) {
      val filter = filters.get(currentItem)
      // A result of 0 turns the effect off. For example, with filtering enabled, section 622000
      // applies preset 8.
      if (filter == 0) {
        effects.setEffectEnabled(false)
      } else {
        Log.e("ddd", "setEffect for $currentItem -> $filter")
        effects.setEffectEnabled(true)
        effects.applyPreset(filter)
      }
    } else {
      effects.setEffectEnabled(false)
    }
    // Invalidating the playing item's view makes it redraw with the new effect state. With no
    // player or nothing playing, this step is skipped.
    player?.playingItem?.item?.view?.invalidate()
  }

  private inner class ConfigListener : ConfigObserver {
    override fun onConfigExtraInfo(key: String, info: String) {
    }

    override fun onConfigChanged(config: ConfigInfo) {
      reloadConfig()
    }
  }

  private inner class PlayerItemListener : ItemPlayer.ListenerAdapter() {
    override fun onItemState(info: ScheduleInfo, state: Int, arg: Any?) {
      // Only the section id is recorded here. The effect changes later, when onItemExtra sees
      // extra 14.
      if (state == PlayItem.PREPARED) {
        val player = info.item
        if (player !is SectionItem) {
          return
        }
        val data = player.data
        if (data !is Section) {
          return
        }
        currentItem = data.sectionId.toLong()
      }
    }

    override fun onItemExtra(item: ScheduleInfo, extra: Int, arg: Any?) {
      if (extra == 14) {
        updateFilter()
      }
    }
  }

  companion object {

    /**
     * Created on the first getInstance(); getInstance does not call start().
     */
    private val instance = lazy(::ColorFilterManager)

    @JvmStatic
    fun getInstance(): ColorFilterManager = instance.value

  }
}
