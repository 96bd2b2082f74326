/*
 * Shows ark content from a cached zip. onAttach adds an ArkView and loads the resources on the
 * task executor, and didLoadRes applies the result. Loading unzips, loads, and adds the current
 * price text when it decodes. After content is set, a DEFAULT_TIMEOUT timer runs until the first
 * layer onReady cancels it and schedules the block's prepare.
 */
package ashy.earl.player_normal.block

import android.util.Log
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.common.task.UnaryTask
import ashy.earl.player_normal.items.ArkUnzipManager
import ashy.earl.player_normal.util.RotationLayout
import app.json.JsonCodec
import com.dorsazo.ark2.RenderResources
import com.dorsazo.ark.ArkView
import com.dorsazo.ark.Layer
import com.dorsazo.ark2.ProductPrice
import app.core.Logger2
import app.talrotor.KfcPrice
import kotlinx.serialization.json.Json
import app.resource.ResourceInfo
import java.io.File
import java.io.IOException

class ArkBlock : DisplayBlock("ark") {

    private var arkView: ArkView? = null
    private var prepareTask: Task? = null
    private var loadTimeoutTask: Task? = null

    /**
     * Runs when onReady has not come within DEFAULT_TIMEOUT; it only drops the task reference
     * before reporting.
     */
    private fun arkPrepareTimeout() {
        loadTimeoutTask?.let { loadTimeoutTask = null }
        notifyEvent("load-timeout")
    }

    private fun cancelTasks() {
        loadTimeoutTask?.cancel()
        loadTimeoutTask = null
        prepareTask?.cancel()
        prepareTask = null
    }

    /**
     * The unzip failure thrown by loadRes deletes the cached file and reports not-cache; any other
     * error is sent as an event named by its message.
     */
    private fun didLoadRes(res: RenderResources?, e: Throwable?) {
        Log.e("ddd", "res: ${res?.rootPath}, e:$e", e)
        if (e != null) {
            if (e.message.orEmpty().contains("unzip failed!")) {
                if (Logger2.isLoggable("ArkItem", Log.ERROR)) {
                    Logger2.e("ArkItem", null, "unzip failed, zip file may be error!!!")
                }
                val cache = getAttr(ATTR_ARK_CACHE) as? ResourceInfo
                cache?.let {
                    File(it.path).delete()
                }
                notifyError(VALUE_ERROR_NO_CACHE, e)
            } else {
                notifyEvent(e.message.toString())
            }
            return
        }
        val arkView = arkView ?: return
        res?.initialized = true
        // The timer starts before setContent so a layer that never becomes ready is still
        // reported.
        AppContext.mainExecutor.postTaskDelayed(SupplierTask(::arkPrepareTimeout), DEFAULT_TIMEOUT).also {
            this@ArkBlock.loadTimeoutTask = it
        }
        arkView.setContent(res, object : Layer.LayerListener {
            // Guards against repeated onReady calls so tasks are cancelled and prepare scheduled
            // once per content.
            private var handled = false

            override fun onError(layer: Layer?, e: Throwable?) {
                notifyEvent(e?.message.toString())
            }

            override fun onReady(layer: Layer?) {
                if (handled) {
                    return
                }
                handled = true
                cancelTasks()
                schedulePrepare()
            }
        })
    }

    private fun loadRes(it: String): RenderResources {
        // This message is what didLoadRes matches to delete the cache.
        val path = ArkUnzipManager.unzipAndGetPath(it, it) ?: throw IOException("unzip failed!")
        var res = RenderResources.load(path) ?: throw IOException("load failed!")
        val price = KfcPrice.getInstance().priceText
        // A price that fails to decode is logged and the resources are returned without it.
        if (price != null) {
            try {
                val productPrice = JsonCodec.create(Json.Default)
                    .decode(ProductPrice.serializer(), price)
                res = res.copy(productPrice = productPrice)
            } catch (e: Throwable) {
                if (Logger2.isLoggable("ArkItem", Log.ERROR)) {
                    Logger2.e("ArkItem", null, "Load price error: $e")
                }
            }
        }
        return res
    }

    override fun onAttach(container: RotationLayout) {
        val cache = getAttr(ATTR_ARK_CACHE) as? ResourceInfo
        if (cache == null) {
            notifyError("attr", "$ATTR_ARK_CACHE is required")
            return
        }
        ArkView(container.context).also {
            container.addView(it)
            this@ArkBlock.arkView = it
        }
        // The result or error goes to didLoadRes, and the task is kept so release can cancel it.
        AppContext.taskExecutor.postTask(
            UnaryTask(::loadRes, cache.path)
                .then(::didLoadRes)
        ).also {
            prepareTask = it
        }
    }

    override fun onRelease() {
        cancelTasks()
        arkView?.release()
        KfcPrice.getInstance().removeListener(priceListener)
    }

    /**
     * Price listening starts here and is removed in onRelease.
     */
    override fun onStart() {
        val arkView = arkView ?: return
        arkView.pause()
        KfcPrice.getInstance().addListener(priceListener)
    }

    private val priceListener = object : KfcPrice.PriceListener {
        override fun onChanged() {
            notifyEvent("ark-price-changed")
        }
    }

    companion object {
        const val VALUE_ERROR_NO_CACHE = "not-cache"

        const val ATTR_ARK_CACHE = "ark-cache"

        const val DEFAULT_TIMEOUT = 30 * 1000L
    }
}
