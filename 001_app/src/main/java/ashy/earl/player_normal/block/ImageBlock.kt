/*
 * Shows one image in a display block, loaded with Glide from a cached file when an image-cache
 * ResourceInfo is given, otherwise from the image-url attribute. onAttach adds a full-size rotated
 * ImageView, gives it an aspect ratio only when image-ratio is positive, and starts the load.
 * imageLoadListener then calls schedulePrepare on success or notifyError on failure, while onStart
 * and onRelease do nothing.
 */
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
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.Glide

class ImageBlock : DisplayBlock("ImageBlock") {

    companion object {}

    override fun onAttach(container: RotationLayout) {
        val rotation = attrInt("content-rotation", 0)
        val cache = getAttr("image-cache") as? ResourceInfo
        val url = attrStr("image-url")
        // Either source is enough; when both are present the cache is used.
        if (cache == null && (url == null || url.isEmpty())) {
            notifyError("not-cache", "image-cache is required")
            return
        }
        val ratio = attrFloat("image-ratio")
        val view = ImageView(container.context)
        // Falls back to FIT_XY when the attribute is missing or is not a ScaleType.
        view.scaleType = (getAttr("image-scale-type") as? ScaleType) ?: ScaleType.FIT_XY
        val params = RotationParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER, rotation)
        if (ratio > 0) {
            params.aspectRatio = ratio
        }
        container.addView(view, params)
        if (cache != null) {
            // Memory and disk caching are both off, so each attach reads the image again from its
            // file or URL.
            Glide.with(AppContext.context())
                .load("file://" + cache.filePath)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(imageLoadListener)
                .into(view)
        } else if (!url.isNullOrEmpty()) {
            Glide.with(AppContext.context())
                .load(url)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(imageLoadListener)
                .into(view)
        }
    }

    /**
     * Both callbacks return false, so Glide still updates the target as usual; the block only
     * reports the outcome.
     */
    private val imageLoadListener = object : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            // The GlideException may be null and is passed on as the error payload either way.
            notifyError("image-load", e)
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            schedulePrepare()
            return false
        }
    }

    override fun onStart() {}

    override fun onRelease() {}
}
