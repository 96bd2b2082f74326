/*
 * Shows an alpha-channel video full-size in the given container, but only on devices that pass
 * supportsAlpha; elsewhere it clears the container background and reports prepared at once without
 * creating a view. When a view exists, init picks one of two orders from DeviceCheck: start
 * playback on a detached view and add it to the container in attachView, or add it first and
 * resume it in attachView. PlayListener forwards the player's callbacks to the item listener,
 * wrapping errors in PlayError. After release the view is null, so the view-dependent methods do
 * nothing to a view.
 */
package ashy.earl.player_normal.items

import android.os.Build
import android.os.SystemProperties
import android.view.Gravity
import android.widget.FrameLayout
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.SupplierTask
import ashy.earl.player.PlayError
import ashy.earl.player.widget.DorsazoMediaPlayer
import ashy.earl.player_normal.items.alpha.DorsazoAlphaVideoView
import device.DeviceCheck

class AlphaVideoItem(container: FrameLayout, attr: PlayerItem.ItemAttr, listener: PlayerItem.ItemListener) : PlayerItem(container, attr, listener) {
   // When set, the view plays detached first and is only added to the container on attach
   private val addToContainer: Boolean = !DeviceCheck.attachBeforePlay()
   /**
    * Evaluated once per item; init reads it to decide whether any view is created.
    */
   private val alphaSupported: Boolean = supportsAlpha()
   /**
    * Null when alpha is unsupported or after release; every method that uses it checks for null
    * first.
    */
   private var videoView: DorsazoAlphaVideoView? = null

   companion object {
      // Devices known to render alpha video, or forced through a system property
      private fun supportsAlpha(): Boolean {
         val model = Build.MODEL
         val device = Build.DEVICE
         // Most checks are exact matches, but "3288" and "963" match anywhere in the model string,
         // so a model such as "RK3288-box" also qualifies.
         return (model.contains("3288")
            || model == "VIM3"
            || model == "Agate"
            || device == "Hi3751V351"
            || device == "Hi3751V350"
            || device == "Hi3751V560"
            || model == "SHOWTOP_x86"
            || model == "Lenovo_3399"
            || model == "st-jk3399-01"
            || model.contains("963")
            || SystemProperties.getBoolean("persist.sys.alpha_video", false)
         )
      }
   }

   override fun getPlayer(): DorsazoMediaPlayer? {
      return this.videoView?.player
   }

   override fun release() {
      // Nulling the field afterwards makes a second call return here.
      val videoView = this.videoView ?: return
      videoView.release()
      this.videoView = null
   }

   /**
    * Ignores the position and reports success.
    */
   override fun setStartPosition(position: Long): Boolean {
      return true
   }

   override fun attachView() {
      val videoView = this.videoView ?: return
      // In this mode init already started playback off-screen, so the view only needs inserting;
      // otherwise init added it and it is resumed here.
      if (addToContainer) {
         this.container.addView(videoView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
      } else {
         videoView.resume()
      }
   }

   private fun postPrepared() {
      // Runs later from the main runner; if release happened first, no prepared callback is sent.
      this.videoView ?: return
      this.listener.onPrepared()
   }

   public override fun stopLooping(): Boolean {
      // Stops looping on the underlying player before the base class handles the request.
      this.videoView?.player?.setLooping(false)
      return super.stopLooping()
   }

   private class PlayListener(private val listener: PlayerItem.ItemListener) : DorsazoMediaPlayer.OnPlayListener {
      public override fun onError(player: DorsazoMediaPlayer, error: Exception) {
         // A null message becomes the text "null" rather than failing.
         val errStr = error.message.toString()
         val playError = PlayError.newBuilder(PlayError.TYPE_VIDEO_PLAY_ERROR).message(errStr).cause(error).build()
         this.listener.onError(playError)
      }

      public override fun onPlayEnd(player: DorsazoMediaPlayer) {
         this.listener.onPlayEnd()
      }

      public override fun onPrepared(player: DorsazoMediaPlayer) {
         this.listener.onPrepared()
      }
   }

   init {
      if (!this.alphaSupported) {
         container.setBackgroundColor(0)
         // Reported synchronously from the constructor, since nothing needs loading.
         listener.onPrepared()
      } else {
         val videoView = DorsazoAlphaVideoView(container.getContext())
         this.videoView = videoView
         // Landscape only when width is strictly greater than height: 1920x1080 passes, 1080x1080
         // does not.
         videoView.setFullscreen(attr.videoInfo.fullscreen, attr.videoInfo.width > attr.videoInfo.height)
         videoView.setOnPlayListener(PlayListener(listener))
         val altSource = attr.altSource
         // With no source or an empty path, the view is created but never played or added; it
         // stays in the field, so release still frees it.
         if (altSource == null || altSource.filePath.length == 0) {
            val error = PlayError.newBuilder(PlayError.TYPE_VIDEO_EMPTY_URL).build()
            listener.onError(error)
         } else {
            if (this.addToContainer) {
               container.setBackgroundColor(0)
               videoView.playImmediately(altSource.filePath, false)
               // Prepared is reported on a later main-thread task, not from inside the
               // constructor.
               AppContext.mainRunner().postTask(SupplierTask(this::postPrepared))
            } else {
               container.addView(videoView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
               container.setBackgroundColor(0)
               videoView.playDataSource(altSource.filePath, false)
            }
         }
      }
   }
}
