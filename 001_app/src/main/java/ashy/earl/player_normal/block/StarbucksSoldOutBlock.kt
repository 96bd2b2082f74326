/*
 * Shows sold-out icons as image views placed over a rotation layout, recomputed whenever prices
 * change. A background load reads the block's sold-out site JSON and scales each site's point and
 * icon size from a 3840x2160 design space to the screen. It joins those sites to the current price
 * list by sku code and swaps each icon type for its entry in StarbucksPrice's soldOutIcons. The
 * result is posted to the main runner, which rebuilds the container's children. loadTask and
 * postTask are shared: each new post cancels the pending one, and onRelease cancels both and
 * unregisters the price listener that onStart added.
 */
package ashy.earl.player_normal.block

import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.player_normal.util.RotationLayout
import app.json.JsonCodec
import com.bumptech.glide.Glide
import app.core.Logger2
import app.talrotor.StarbucksPrice
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import app.util3.SystemUtils
import app.video.PatchSelector

/**
 * Starbucks sold out block on DMB.
 */

@Suppress("MemberVisibilityCanBePrivate")
class StarbucksSoldOutBlock: DisplayBlock("StarbucksSoldOutBlock") {

    /**
     * Each price change cancels any pending load and schedules a new one 2000 ms later, so a burst
     * of changes within that window leads to a single reload, rendered through updateIconView.
     */
    private val listener2: StarbucksPrice.PriceListener = object : StarbucksPrice.PriceListener {
        override fun onPriceChanged() {
            loadTask?.cancel()
            loadTask = AppContext.backgroundRunner().postTaskDelayed(SupplierTask { loadSoldOut() }.then { imageDataList, error ->
                updateIconView(imageDataList, error)
            }, 2000)
        }
    }

    /**
     * Pending background load; replaced by onAttach and by every price change.
     */
    private var loadTask: Task? = null
    /**
     * Pending main-thread view rebuild, so only the latest loaded list is ever applied.
     */
    private var postTask: Task? = null

    // Set container info.
    private var container: RotationLayout? = null

    /**
     * The container is stored before the load is posted because updateView reads it on the main
     * runner and gives up if it is null.
     */
    override fun onAttach(container: RotationLayout) {
        this.container = container

        loadTask?.cancel()
        loadTask = AppContext.backgroundRunner().postTask(
            SupplierTask {
                loadSoldOut()
            }.then { imageDataList, error -> initIconView(imageDataList, error) }
        )

        schedulePrepare()
    }

    /**
     * Tasks are cancelled here so that no view rebuild runs against the container after release.
     */
    override fun onRelease() {
        cancelTasks()
        StarbucksPrice.instance.removeListener(listener2)
    }

    /**
     * The listener is registered here and removed only in onRelease.
     */
    override fun onStart() {
        StarbucksPrice.instance.addListener(listener2)
    }

    private fun cancelTasks() {
        loadTask?.cancel()
        loadTask = null
        postTask?.cancel()
        postTask = null
    }

    /**
     * Hops from the load callback to the main runner, because views may only be touched there.
     */
    private fun initIconView(imageDataList: List<ImageData>?, error: Throwable?) {
        postTask?.cancel()
        postTask = AppContext.mainRunner().postTask(SupplierTask { runInitIconView(imageDataList, error) })
    }

    private fun runInitIconView(imageDataList: List<ImageData>?, error: Throwable?) {
        return updateView(imageDataList, error, true)
    }

    @Suppress("ArrayInDataClass")
    data class GeoPoint(val x: Float, val y: Float, val scaleX: Float, val scaleY: Float) {
        companion object {
            val INVALID = GeoPoint(-1f, -1f, -1f, -1f)
        }

        /**
         * Maps a design-space point to screen pixels. Rotations 0 and 180 use a 3840x2160
         * reference and any other value uses 2160x3840. Example: rotation 90 on a 1080x1920 screen
         * gives scales 1080/2160 = 0.5 and 1920/3840 = 0.5, so (400, 800) becomes (200, 400).
         */
        @Suppress("JoinDeclarationAndAssignment", "UnnecessaryVariable")
        fun scaleForRotation(rotation: Int, screenSize: Pair<Int, Int>?): GeoPoint {
            // Use screenSize first
            val screenWidth = screenSize?.first ?: SystemUtils.getScreenWidth(AppContext.context())
            val screenHeight = screenSize?.second ?: SystemUtils.getScreenHeight(AppContext.context())

            // Valid rotation ~
            val isNormalRotation = rotation == 0 || rotation == 180

            val scaleX = if (isNormalRotation) screenWidth.toFloat() / 3840 else screenWidth.toFloat() / 2160
            val scaleY = if (isNormalRotation) screenHeight.toFloat() / 2160 else screenHeight.toFloat() / 3840

            // The input scaleX/scaleY fields are ignored; the returned point stores the factors
            // just computed.
            val p0_x = x * scaleX
            val p0_y = y * scaleY
            return GeoPoint(p0_x, p0_y, scaleX, scaleY)
        }
    }

    data class SoldOutIconSize(val width: Int, val height: Int) {
        companion object {
            val INVALID = SoldOutIconSize(-1, -1)
        }

        @Suppress("JoinDeclarationAndAssignment", "UnnecessaryVariable")
        fun scaleForRotation(rotation: Int, screenSize: Pair<Int, Int>?): SoldOutIconSize {
            // Use screenSize first
            val screenWidth = screenSize?.first ?: SystemUtils.getScreenWidth(AppContext.context())
            val screenHeight = screenSize?.second ?: SystemUtils.getScreenHeight(AppContext.context())

            // Valid rotation ~
            val isNormalRotation = rotation == 0 || rotation == 180

            val scaleX = if (isNormalRotation) screenWidth.toFloat() / 3840 else screenWidth.toFloat() / 2160
            val scaleY = if (isNormalRotation) screenHeight.toFloat() / 2160 else screenHeight.toFloat() / 3840

            // toInt truncates: a width of 101 at scale 0.5 gives 50.
            val w = (width * scaleX).toInt()
            val h = (height * scaleY).toInt()
            return SoldOutIconSize(w, h)
        }
    }

    // geo_point, soldout_icon_size
    @Serializable
    data class DMBSoldOutSite(
        @SerialName("prod_code")         val prod_code: String = "",
        @SerialName("geo_point")         val geo_point: String = "",
        @SerialName("soldout_icon_size") val soldout_icon_size: String = "",
        @SerialName("soldout_icon_type") val soldout_icon_type: String = ""
    )

    // sku_code, image, name
    @Serializable
    data class PriceItem(
        @SerialName("sku_code") val sku_code: String = "",
        @SerialName("image")    val image: String = "",
        @SerialName("name")     val name: String = ""
    )

    /**
     * Before the join in loadSoldOut, sku_code is empty and imageUrl holds the site's icon type.
     * After the join, they hold the price item's sku code and the soldOutIcons value.
     */
    data class ImageData(
        val geoPoint: GeoPoint,
        val soldOutIconSize: SoldOutIconSize,
        val sku_code: String,
        val imageUrl: String
    ) {
        override fun toString(): String {
            return "ImageData(geoPoint=$geoPoint, soldOutIconSize=$soldOutIconSize, sku_code='$sku_code', imageUrl='$imageUrl')"
        }
    }

    /**
     * Runs on the background runner. A missing or empty attribute throws instead of returning an
     * empty list, so that case reaches updateView as an error.
     */
    private fun loadSoldOut(): List<ImageData> {
        val soldoutSiteListStr = attrStr("video-info-starbucks-sold-out")
        if (soldoutSiteListStr.isNullOrEmpty()) {
            throw NullPointerException("[StarbucksSoldOutBlock] ~ DMBSoldOutSite List is null")
        }

        val json = JsonCodec.create(Json)
        // Malformed JSON makes decodeFromString throw, which aborts the whole load.
        val soldOutSiteList = json.decodeFromString<List<DMBSoldOutSite>>(soldoutSiteListStr)

        // rotation
        val rotation = attrInt("content-rotation")
        // screenSize
        val screen = PatchSelector.getInstance().getWmSize()

        // calculate geoPoint/soldOutIconSize
        val skuCodeGeoMap = hashMapOf<String, MutableList<ImageData>>()
        soldOutSiteList.forEach { helper ->
            val tmpArray = helper.geo_point.split(",")

            // geo_point must be exactly "x,y". Any other number of parts falls back to (0, 0),
            // while a non-numeric part throws.
            val tmpGeoPoint = if (tmpArray.size == 2) {
                val x = tmpArray[0].toFloat()
                val y = tmpArray[1].toFloat()
                GeoPoint(x, y, 0.0f, 0.0f)
            } else {
                GeoPoint(0.0f, 0.0f, 0.0f, 0.0f)
            }

            val tmpArray2 = helper.soldout_icon_size.split(",")
            val tmpSize = if (tmpArray2.size == 2) {
                // Same rule as geo_point: anything other than two parts gives a 0x0 icon, and a
                // non-numeric part throws.
                val w = tmpArray2[0].toInt()
                val h = tmpArray2[1].toInt()
                SoldOutIconSize(w, h)
            } else {
                SoldOutIconSize(0, 0)
            }

            val geoPoint = tmpGeoPoint.scaleForRotation(rotation, screen)
            val iconSize = tmpSize.scaleForRotation(rotation, screen)
            val hdtl = ImageData(
                    geoPoint,
                    iconSize,
                    "", // Don't know skuCode now
                    helper.soldout_icon_type
            )

            // Sites are grouped by prod_code, so several sites for one product are all kept.
            skuCodeGeoMap.getOrPut(helper.prod_code) { mutableListOf() }.add(hdtl)
        }

        // get iconUrl by skuCode
        val sbPrice = StarbucksPrice.instance.priceText ?: return emptyList()

        val priceJson = JsonCodec.create(Json)
        val priceList = priceJson.decodeFromString<List<PriceItem>>(sbPrice)

        // Maps icon types, the values in soldout_icon_type, to what Glide later loads.
        val soldOutIcons = StarbucksPrice.instance.soldOutIcons
        val result = mutableListOf<ImageData>()
        // Output order follows the price list, then site order. Sites whose prod_code has no
        // matching sku_code are dropped, and a sku repeated in the price list adds its sites
        // again.
        priceList.forEach { pi ->
            val shdl = skuCodeGeoMap[pi.sku_code] ?: return@forEach
            shdl.forEach { hdtl ->
                val iconBitmap = soldOutIcons[hdtl.imageUrl] ?: return@forEach
                // Reached only when soldOutIcons has an entry for this type; otherwise the inner
                // return@forEach skips just this site.
                val newHdtl = ImageData(
                        hdtl.geoPoint,
                        hdtl.soldOutIconSize,
                        pi.sku_code, // update skuCode
                        iconBitmap
                )
                result += newHdtl
            }
        }
        return result
    }

    private fun updateIconView(imageDataList: List<ImageData>?, error: Throwable?) {
        postTask?.cancel()
        postTask = AppContext.mainRunner().postTask(SupplierTask { runUpdateIconView(imageDataList, error) })
    }

    private fun runUpdateIconView(imageDataList: List<ImageData>?, error: Throwable?) {
        return updateView(imageDataList, error, false)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun updateView(
            imageDataList: List<ImageData>?,
            error: Throwable?,
            isInit: Boolean) {
        // On error the existing icons are left on screen, since the method returns before
        // removeAllViews.
        if (error != null) {
            if (Logger2.isLoggable(TAG, Log.ERROR)) {
                Logger2.e(TAG, error, "updateView ~ loadSoldOutItem error!!!")
            }
            return
        }

        val c = container ?: run {
            if (Logger2.isLoggable(TAG, Log.ERROR)) {
                Logger2.e(TAG, null, "updateView ~ container is null")
            }
            return
        }

        // Clearing first means an empty or null list removes every icon, and a reload never stacks
        // icons twice.
        c.removeAllViews()

        val msg = "updateView ~ imageDataList = $imageDataList"
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.d(TAG, null, msg)
        }
        if (imageDataList.isNullOrEmpty()) {
            return
        }

        // bind dmb data
        imageDataList.forEach { hdtl ->
            val (x, y) = hdtl.geoPoint
            // Destructuring takes only width and height; for the point above it takes x and y and
            // ignores the stored scales.
            val (w, h) = hdtl.soldOutIconSize
            val iconUrl = hdtl.imageUrl

            val iv = ImageView(c.context)
            iv.scaleType = ImageView.ScaleType.FIT_XY
            // Size comes from the scaled icon size, so a malformed size string yields an invisible
            // 0x0 view.
            iv.layoutParams = FrameLayout.LayoutParams(w, h)
            // Placement is absolute within the container, in the screen pixels computed by
            // scaleForRotation.
            iv.x = x
            iv.y = y
            c.addView(iv)

            // Glide fills the view asynchronously after it is added, so the icon can appear a
            // moment after the layout.
            Glide
                    .with(c.context)
                    .load(iconUrl)
                    .into(iv)
        }
        // Trigger draw()
        c.invalidate()
    }

    companion object {
        private const val TAG = "StarbucksSoldOutBlock"
    }
}
