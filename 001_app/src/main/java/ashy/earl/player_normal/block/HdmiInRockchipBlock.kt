/*
 * Shows HDMI input through HdmiService on either a TextureView or a SurfaceView, chosen by the
 * use-texture-view attribute. Whichever view is created hands its Surface to HdmiService along
 * with its size and a preview listener. onStart then routes audio for that surface.
 */
package ashy.earl.player_normal.block

import android.graphics.SurfaceTexture
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.ViewGroup
import ashy.earl.player_normal.util.RotationLayout
import app.talrotor.HdmiService
import app.video.SurfaceCallback
import app.video.TextureListener

/**
 * onAttach does not prepare here. Preparation waits until HdmiService reports preview state 1 for
 * the registered surface, so start before that is ignored.
 */
class HdmiInRockchipBlock : DisplayBlock("hdmi-in-rockchip") {
    private var surface: Surface? = null
    private var surfaceView: SurfaceView? = null
    private var textureView: TextureView? = null

    override fun onAttach(container: RotationLayout) {
        // Only the TextureView path applies content-rotation, through RotationParams centred at
        // full size.
        if (attrBool("use-texture-view")) {
            val tv = TextureView(container.context)
            tv.surfaceTextureListener = textureListener
            textureView = tv
            container.addView(tv, RotationLayout.RotationParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER, attrInt("content-rotation", 0)))
        } else {
            val sv = SurfaceView(container.context)
            sv.holder.addCallback(surfaceListener)
            surfaceView = sv
            container.addView(sv)
        }
    }

    override fun onRelease() {
        // The surface stays registered until release or until its view destroys it.
        surface?.let(HdmiService::unregisterSurface)
    }

    override fun onStart() {
        // With no surface yet, start does nothing.
        val sur = surface ?: return
        HdmiService.updateAudioRoute(sur)
    }

    private val textureListener = object : TextureListener() {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, w: Int, h: Int) {
            // This Surface is created by the block, so it is released in
            // onSurfaceTextureDestroyed.
            this@HdmiInRockchipBlock.surface = Surface(surface)
            HdmiService.registerSurface(this@HdmiInRockchipBlock.surface!!, w, h, layoutListener)
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            val surc = this@HdmiInRockchipBlock.surface ?: return true
            HdmiService.unregisterSurface(surc)
            surc.release()
            // The return value comes from TextureListener, deciding whether the SurfaceTexture is
            // released by the view.
            return super.onSurfaceTextureDestroyed(surface)
        }
    }

    private val surfaceListener = object : SurfaceCallback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // The holder's Surface belongs to the SurfaceView, so surfaceDestroyed unregisters it
            // without releasing it.
            this@HdmiInRockchipBlock.surface = holder.surface
            val surfaceFrame = holder.surfaceFrame

            HdmiService.registerSurface(this@HdmiInRockchipBlock.surface!!, surfaceFrame.width(),
                surfaceFrame.height(), layoutListener)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            val surfaceC = surface ?: return
            HdmiService.unregisterSurface(surfaceC)
        }
    }

    private val layoutListener = object : HdmiService.PreviewStateListener {
        override fun onPreviewState(state: Int) {
            // Any other preview state is ignored, leaving the block unprepared.
            if (state == 1)
                schedulePrepare()
        }
    }
}
