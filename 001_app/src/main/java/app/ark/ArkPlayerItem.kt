/*
 * Plays one ArkScheduler.ArkItem by rendering its resources in an ArkView wrapped in a
 * FrameLayout. doPrepare builds the views and loads the resources on the background executor, then
 * didLoadRes hands them to the view and arms a 30-second timeout. The first ready signal cancels
 * the timeout and reports the item prepared, while load errors, render errors and the timeout all
 * end in reportError. arkView and timeoutJob are shared between these steps, and doRelease clears
 * both.
 */
package app.ark

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.talrotor.KfcPrice
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.player.PlayError
import ashy.earl.player.PlayItem
import com.dorsazo.ark2.RenderResources as ArkRes
import com.dorsazo.ark.ArkView
import com.dorsazo.ark.Layer
import com.dorsazo.ark2.ProductPrice
import com.dorsazo.player.base.app.AppContext
import app.json.JsonCodec
import kotlinx.serialization.json.Json

class ArkPlayerItem(private val item: ArkScheduler.ArkItem, private val itemId: Long) : PlayItem("ArkItem", item) {
    private var loadJob: Task? = null
    private var arkView: ArkView? = null
    private var timeoutJob: Task? = null
    private var container: View? = null

    /**
     * The job is nulled after cancelling, so later calls, such as doRelease after onReady, do
     * nothing.
     */
    private fun cancelTimeout() {
        val job = timeoutJob
        if (job != null) {
            job.cancel()
            timeoutJob = null
        }
    }

    private fun didLoadRes(res: ArkRes?, e: Throwable?) {
        Log.e("ddd", "res: ${res?.hashCode()}, e:${e}")
        if (e != null) {
            reportError(PlayError.ofType(PlayError.TYPE_WEB_LOAD_FAILED).setExtra(e.message).build())
            return
        }
        // If doRelease already ran, arkView is null and the loaded resources are dropped without
        // arming the timeout.
        val arkView = arkView ?: return
        // A null res, meaning ArkRes.load found nothing, still goes to setContent unchanged.
        res?.initialized = true
        // If onReady does not arrive within 30_000 ms (30 s), prepareTimeout reports
        // TYPE_WEB_LOAD_TIMEOUT.
        timeoutJob = AppContext.mainExecutor().postTaskDelayed(SupplierTask(::prepareTimeout), 30_000L)
        arkView.setContent(res, object : Layer.LayerListener {
            // Only the first onReady counts; later ones cannot cancel a timeout again or report
            // prepared twice.
            private var done = false

            override fun onReady(layer: Layer) {
                if (done) {
                    return
                }
                done = true

                cancelTimeout()
                reportPrepared(0)
            }

            override fun onError(layer: Layer?, e: Throwable?) {
                reportError(PlayError.ofType(PlayError.TYPE_WEB_LOAD_FAILED).setExtra(e?.message).build())
            }
        })
    }

    private fun loadRes(): ArkRes? {
        // An item uri that yields no resources makes the whole load return null.
        val resources = ArkRes.load(item.uri) ?: return null
        // When price text is present it is decoded as ProductPrice JSON into a copy of the
        // resources; otherwise the resources are used as loaded.
        val prices = KfcPrice.getInstance().priceText
        return if (prices == null) {
            resources
        } else {
            resources.copy(productPrice = JsonCodec.create(Json.Default).decode(ProductPrice.serializer(), prices))
        }
    }

    private fun prepareTimeout() {
        reportError(PlayError.ofType(PlayError.TYPE_WEB_LOAD_TIMEOUT).build())
    }

    override fun doPrepare(container: FrameLayout) {
        val cv = FrameLayout(container.context)
        this.container = cv
        val view = ArkView(container.context)
        cv.addView(view)
        arkView = view
        // Index 0 puts the wrapper beneath any views the container already holds.
        container.addView(cv, 0)
        loadJob = AppContext.backgroundExecutor().postTask(SupplierTask(::loadRes).then(::didLoadRes))
    }

    override fun doRelease() {
        // Without a wrapper, doPrepare never ran, so there is nothing to detach.
        val cv = container ?: return
        arkView?.clearOverlays()
        (cv.parent as ViewGroup).removeView(cv)
        arkView = null
        cancelTimeout()
    }

    override fun doStop() {
    }

    override fun getView2(): View? {
        return container
    }

    override fun doStart() {
        // Starting pauses the view and reports play end for itemId at once.
        arkView?.pause()
        reportPlayEnd(itemId)
    }
}
