package ashy.earl.player_normal.block

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import com.dorsazo.player.base.app.AppContext
import ashy.earl.player_normal.util.RotationLayout
import ashy.earl.player_normal.util.RotationLayout.RotationParams
import app.resource.ResourceInfo

class ImageBlock : DisplayBlock("ImageBlock") {

    companion object

    override fun onAttach(container: RotationLayout) {
        val rotation = attrInt("content-rotation", 0)
        val cache = getAttr("image-cache") as? ResourceInfo
        val url = attrStr("image-url")
        // Needs either a cached file or a non-empty URL; when both exist the cached file is
        // loaded.
        if (cache == null && (url == null || url.isEmpty())) {
            notifyError2("not-cache", "image-cache is required")
            return
        }
        val ratio = attrFloat("image-ratio")
        val view = ImageView(container.context)
        view.scaleType = (getAttr("image-scale-type") as? ScaleType) ?: ScaleType.FIT_XY
        val params = RotationParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER, rotation)
        // A ratio of zero or less leaves the view filling the container.
        if (ratio > 0) {
            params.ratio = ratio
        }
        container.addView(view, params)
        if (cache != null) {
            com.bumptech.glide.b_2.t(AppContext.context())
                .v("file://" + cache.filePath)
                .e0(true)
                .f(A1.j_2.b)
                .x0(imageLoadListener)
                .v0(view)
        } else if (!url.isNullOrEmpty()) {
            com.bumptech.glide.b_2.t(AppContext.context())
                .v(url)
                .e0(true)
                .f(A1.j_2.b)
                .x0(imageLoadListener)
                .v0(view)
        }
    }

    /**
     * Prepare is reported only once the image is ready, so a failed load never reports prepared.
     * Returning false leaves updating the view to the loader.
     */
    private val imageLoadListener = object : P1.e_2<Drawable> {
        override fun onLoadFailed(e: A1.q_2?, model: Any?, target: Q1.i_2<Drawable>, isFirstResource: Boolean): Boolean {
            notifyError2("image-load", e)
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Q1.i_2<Drawable>, dataSource: y1.a_2, isFirstResource: Boolean): Boolean {
            schedulePrepare()
            return false
        }
    }

    override fun onStart() {}

    override fun onRelease() {}
}
