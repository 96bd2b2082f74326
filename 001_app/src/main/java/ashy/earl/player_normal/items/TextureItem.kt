/*
 * Displays HdmiService output in a full-size, centred TextureView that is added to the container
 * at construction. When the texture becomes available, a Surface is wrapped around it and
 * registered with HdmiService together with a PlayerStateListener, which reports onPrepared. When
 * the texture is destroyed, the Surface is unregistered and released. release and attachView act
 * only while a Surface exists.
 */
package ashy.earl.player_normal.items

import android.graphics.SurfaceTexture
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import app.talrotor.HdmiService

class TextureItem( container: FrameLayout, attr: PlayerItem.ItemAttr, listener: PlayerItem.ItemListener ) : PlayerItem( container, attr, listener ) {

    private val textureView = TextureView( container.context )
    private var surface: Surface? = null
    private val playerListener = PlayerStateListener( listener )
    private val surfaceListener = object: TextureView.SurfaceTextureListener {

        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            surface = Surface( texture )
            HdmiService.registerSurface( surface!!, width, height, playerListener )
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        }

        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            surface?.let {
                HdmiService.unregisterSurface( it )
                it.release()
            }
            surface = null
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        }
    }

    init {
        textureView.surfaceTextureListener = surfaceListener
        container.addView( textureView, FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER ) )
    }

    override fun release() {
        // Only unregisters; the Surface object is released in onSurfaceTextureDestroyed.
        surface?.let { HdmiService.unregisterSurface( it )}
    }

    override fun attachView() {
        // Does nothing if the texture has not become available yet.
        surface?.let { HdmiService.updateAudioRoute( it ) }
    }
}
