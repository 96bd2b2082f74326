/*
 * Shows a web page inside a display block and answers the page's resource requests from a
 * preloaded cache of local files. onAttach reads the block attributes, builds the handler list and
 * the cache, creates the host, scales it if needed and loads the url; the listener then sends the
 * page's events back into this class. Each request goes through resolveRequest, which checks
 * blocked special cases, then the handlers, then the cache, and fetches online only when the cache
 * is empty or online requests are allowed. Handlers get state 2 on attach, 3 when rendering
 * finishes, 4 on start and 5 on release.
 */
package ashy.earl.player_normal.block

import android.content.ComponentName
import android.content.Intent
import android.graphics.Point
import android.os.Build
import android.os.SystemProperties
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import app.core.Logger2
import app.download.NetworkLoader
import app.monitor.CommonUtils
import app.monitor.LoggingFileInputStream
import app.resource.ResourceInfo
import app.webview.WebViewHost
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.player_normal.util.RotationLayout
import com.dorsazo.net.NetCore
import com.dorsazo.player.base.app.ScreenManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.internal.http.HttpMethod
import org.json.JSONException
import org.json.JSONObject
import device.DeviceCheck
import com.dorsazo.player.base.app.AppContext
import java.io.FileNotFoundException

class ReportWebView : DisplayBlock("web") {

    /**
     * Payload for the "exec-js-with-result" action; method and callback are passed as they are to
     * evaluateJs.
     */
    data class JsPair(val method: String?, val callback: ValueCallback<String>?)

    private var webView: WebViewHost? = null
    /**
     * How long after the last layout or page-finished event the render counts as done; onAttach
     * overwrites it from "wait-render-time".
     */
    private var renderWaitMs = 1000L
    /**
     * When true, cache misses go online, non-GET requests skip the cache and web errors are not
     * reported.
     */
    private var allowOnlineRequest = false

    /**
     * At most one delayed render-finish task is pending; cancelPendingRender cancels it and clears
     * the handle.
     */
    private var renderTask: Task? = null
    /**
     * Attribute handlers come first, then one per registered factory; the first non-null response
     * wins.
     */
    private val handlers = ArrayList<ResourceInterceptor>()
    /**
     * Keyed by the exact URL, with the normalized URL as a second lookup.
     */
    private val cache = HashMap<String, ResourceInfo>()

    companion object {
        // Shared by all instances; each attach adds one handler per factory to that block.
        private val creators = arrayListOf<ResourceInterceptor.Factory>()
        // Models whose page layout is capped at this pixel length; larger containers are scaled
        // up.
        private val modelScreenWidths = mapOf(
            "Dorsazo_T982" to 2560,
            "st-jk3568-02" to 1080
        )
        private var httpClient: OkHttpClient? = null

        @JvmStatic
        fun registerCreator(creator: ResourceInterceptor.Factory) {
            // Equal factories are ignored, so registering one twice still creates one handler per
            // block.
            if (!creators.contains(creator)) {
                creators.add(creator)
            }
        }

        // Synchronized so that concurrent first requests build the shared client only once.
        @Synchronized
        private fun obtainClient(): OkHttpClient {
            httpClient?.let { return it }
            // Copies the shared timeout client through a new builder and drops its interceptors;
            // the original client keeps its own.
            val builtClient = NetCore.getInstance().getOkHttpForTimeout()
                .newBuilder()
                .apply { interceptors().clear() }
                .build()
            httpClient = builtClient
            return builtClient
        }
    }

    private fun cancelPendingRender() {
        renderTask?.cancel()
        renderTask = null
    }

    // Walks up at most four levels to the first view that already has a size.
    private fun findViewSize(v: View): Pair<Int, Int> {
        var cur = v
        for (idx in 0 until 4) {
            if (cur.width != 0 && cur.height != 0) {
                return Pair(cur.width, cur.height)
            }
            // A null parent ends the walk with 0x0. Example: a view at 0x0 whose parent is
            // 1920x1080 returns (1920, 1080).
            cur = cur.parent as View? ?: return 0 to 0
        }
        // No size within four levels gives 0x0, so the scaling branch in onAttach is skipped.
        return 0 to 0
    }

    private fun fetchUncached(
        requestMethod: String,
        startUrl: String,
        incomingHeaders: Map<String, String>
    ): WebResourceResponse? {
        // A method that needs a body (POST and the like) is left to the web view, which has the
        // body; OkHttp rejects such a request built without one.
        if (!SystemProperties.getBoolean("persist.sys.dorsazo_web_get", false) || HttpMethod.requiresRequestBody(requestMethod)) {
            // Also skipped unless the system property is set; null lets the web view load the URL
            // itself.
            return null
        }
        val requestBuilder = Request.Builder().url(startUrl)
        // A null body is accepted here because methods that need one were rejected above.
        requestBuilder.method(requestMethod, null)
        // addHeader keeps repeated names instead of replacing them.
        for ((k, v) in incomingHeaders) {
            requestBuilder.addHeader(k, v)
        }
        return try {
            // A blocking call on whatever thread asks for the resource.
            val nResponse = obtainClient().newCall(requestBuilder.build()).execute()
            val contentType = NetworkLoader.getHeader(nResponse, "Content-Type")
            val mimeType = CommonUtils.stripParams(contentType)
            val encoding = CommonUtils.getCharset(contentType)
            val nBody = nResponse.body()
            val stream = nBody?.byteStream()
            val code = nResponse.code()
            val logLine = "nonCacheRequest[$requestMethod/$startUrl]: $code/$mimeType/${nBody?.contentLength()}"
            if (Logger2.isLoggable("webBlock", Log.DEBUG)) {
                Logger2.debugThrowable("webBlock", null, logLine)
            }
            val hdrs = nResponse.headers()
            // Repeated header names collapse to their last value, since the map is keyed by name.
            val converted = HashMap<String, String>().apply {
                for (i in 0 until hdrs.size()) {
                    this[hdrs.name(i)] = hdrs.value(i)
                }
            }
            // The reason phrase is always "OK". The constructor rejects status codes from 300 to
            // 399, and the catch below turns that into null.
            WebResourceResponse(mimeType, encoding, code, "OK", converted, stream)
        } catch (exc: Throwable) {
            if (Logger2.isLoggable("webBlock", Log.DEBUG)) {
                Logger2.debugThrowable("webBlock", exc, "nonCacheRequest[$startUrl]")
            }
            // Thrown into the web view it would crash the app; the web view loads it itself.
            null
        }
    }

    /**
     * Handlers are called in list order with this block and the state number.
     */
    private fun notifyHandlers(state: Int) {
        for (h in handlers) {
            h.onItemState(this, state)
        }
    }

    /**
     * Runs only from the delayed task; it clears the task handle before schedulePrepare and state
     * 3.
     */
    private fun renderFinish() {
        cancelPendingRender()
        schedulePrepare()
        notifyHandlers(3)
    }

    private fun resolveRequest(requestUrl: String, method: String, headers: Map<String, String>): WebResourceResponse? {
        // Favicon requests are always blocked.
        if (requestUrl.endsWith("/favicon.ico")) {
            return WebViewHost.RequestBlocker.blockRequest(requestUrl, "favicon")
        }
        // This host prefix returns null, so the web view loads it itself without any handler or
        // cache check.
        if (requestUrl.startsWith("http://hm.baidu.com/")) {
            return null
        }
        // Handlers get the request before the cache.
        for (h in handlers) {
            val intercepted = h.shouldInterceptRequest(this, requestUrl, method)
            if (intercepted != null) {
                return intercepted
            }
        }
        var cached = cache[requestUrl]
        if (cached == null) {
            cached = cache[CommonUtils.normalizeUrl(requestUrl)]
        }
        if (cached == null) {
            if (requestUrl.startsWith("http://") || requestUrl.startsWith("https://")) {
                // An empty cache means the page is fully online. Example: with ten cached entries
                // and online requests off, an http miss is blocked as "cache-not-found".
                if (cache.isEmpty() || allowOnlineRequest) {
                    return fetchUncached(method, requestUrl, headers)
                }
                return WebViewHost.RequestBlocker.blockRequest(requestUrl, "cache-not-found")
            }
            // A miss on any other scheme is always blocked.
            return WebViewHost.RequestBlocker.blockRequest(requestUrl, "unsupported-scheme")
        }
        // When online requests are off, a cached URL is served from disk whatever its method.
        if (method != "GET" && allowOnlineRequest) {
            return fetchUncached(method, requestUrl, headers)
        }
        // A "web404" path marks a resource known to be missing.
        if ("web404" == cached.path) {
            return WebViewHost.RequestBlocker.blockRequest(requestUrl, "404")
        }
        return try {
            // This return leaves the try before any file is opened.
            if (cached.url.endsWith(".gif") && DeviceCheck.isGifWorkaroundNeeded()) {
                return WebViewHost.RequestBlocker.blockRequest(requestUrl, "gif-workaround")
            }
            // Throws FileNotFoundException when the cached file is gone; the status is always 200
            // otherwise.
            val file = LoggingFileInputStream(cached.path)
            val deep = ResourceInfo.toHashMap(cached.headers)
            WebResourceResponse(cached.mimeType, cached.encoding, 200, "OK", deep, file)
        } catch (notFound: FileNotFoundException) {
            WebViewHost.RequestBlocker.blockRequest(requestUrl, "file-not-found")
        }
    }

    /**
     * Every event reaches the handlers first; only "onDispatch" with exactly two arguments is then
     * parsed here.
     */
    private fun handleJsCall(eventType: String, args: Array<Any?>?) {
        for (h in handlers) {
            h.onEvent(this, eventType, args)
        }
        if ("onDispatch" == eventType && args?.size == 2) {
            val typeName = args[0] as String
            val dataPayload = args[1] as String
            if ("error" == typeName && dataPayload.contains("skip-this-page")) {
                notifyEvent("js-skip")
            } else if ("error" == typeName && dataPayload.contains("close-this-section")) {
                notifyEvent("js-close")
            } else if ("startUi" == typeName) {
                // A name containing "/" is read as a flattened component, anything else as a
                // package to launch. An empty name, an unparsable component, no launch intent or
                // bad JSON all drop the call without an event.
                val intentObj = try {
                    val targetName = JSONObject(dataPayload).optString("name")
                    if ("" == targetName) {
                        return
                    }
                    if (targetName.contains("/")) {
                        val comp = ComponentName.unflattenFromString(targetName) ?: return
                        Intent().setComponent(comp)
                    } else {
                        AppContext.getContext().packageManager.getLaunchIntentForPackage(targetName) ?: return
                    }
                } catch (json: JSONException) {
                    return
                }
                notifyEvent("js-start-ui", intentObj)
            }
        }
    }

    /**
     * Each call restarts the timer. Example: page finished at 0 ms, layout done at 700 ms and a
     * wait of 1000 ms give renderFinish at 1700 ms.
     */
    private fun scheduleRender() {
        cancelPendingRender()
        renderTask = AppContext.getTaskExecutor().postTaskDelayed(
            SupplierTask(::renderFinish),
            renderWaitMs
        )
    }

    /**
     * Errors are not reported while online requests are allowed.
     */
    private fun reportError(event: WebViewHost.WebEvent?) {
        if (allowOnlineRequest) {
            return
        }
        notifyError("web-error", event)
    }

    override fun onControl(action: String, payload: Any?) {
        if ("exec-js" == action) {
            val jsCode = payload as String
            webView?.runScript(jsCode)
        } else if ("exec-js-with-result" == action) {
            if (payload !is JsPair) {
                return
            }
            webView?.evaluateJs(payload.method, payload.callback)
        } else if ("show-in-front" == action) {
            val container = layout ?: return
            val host = webView ?: return
            val view = host.webView ?: return
            // If another view is at index 0, that view is brought forward instead of the web view.
            if (container.childCount > 0 && container.getChildAt(0) != view) {
                container.bringChildToFront(container.getChildAt(0))
            } else {
                container.bringChildToFront(view)
            }
            // A transparent background lets the views behind show through.
            view.setBackgroundColor(0)
        }
    }

    override fun onAttach(view: RotationLayout) {
        val urlAttr = attrStr("url")
        // Without a url the block reports an error and never gets a web view.
        if (urlAttr == null || urlAttr.isEmpty()) {
            notifyError("attr", "url is empty")
            return
        }
        renderWaitMs = attrInt("wait-render-time", 1000).toLong()
        allowOnlineRequest = attrBool("allow-online-request", false)
        val forceTransparent = attrBool("transparent", false)
        // The cast is unchecked; these handlers precede the factory-made ones.
        val filtersList = getAttr("web-handlers") as? List<ResourceInterceptor>
        val portSize = getAttr("view-port-size") as? Point
        if (filtersList != null && filtersList.isNotEmpty()) {
            handlers.addAll(filtersList)
        }
        for (cr in creators) {
            handlers.add(cr.create(this))
        }
        val preloaded = getAttr("web-cache") as? HashMap<String, ResourceInfo>
        if (preloaded != null && preloaded.isNotEmpty()) {
            cache.putAll(preloaded)
        }
        val host = DeviceCheck.createWebViewHost(view.context)
        host.setListener(webViewListener)
        // The settings depend on the cache and the flag, so both must be filled in before this
        // call.
        host.applySettings(WebViewHost.PageSettings(!cache.isEmpty(), !allowOnlineRequest, allowOnlineRequest))
        if (portSize != null) {
            host.setDesignSize(portSize.x, portSize.y)
        }
        val expectedWidth = modelScreenWidths[Build.MODEL]
        val sizes = findViewSize(view)
        val widthVal = sizes.first
        val heightVal = sizes.second
        val longestLen = maxOf(widthVal, heightVal)
        // Example: a 3840x2160 container with a cap of 2560 gives a scale of 1.5 and a 2560x1440
        // child centred by gravity 17, then scaled 1.5 times.
        if (expectedWidth != null && longestLen > expectedWidth) {
            // Lay the page out at the model's supported size and scale it up to fill the container.
            val scaleFactor = longestLen.toFloat() / expectedWidth
            val wrapper = FrameLayout(view.context)
            view.addView(wrapper)
            val params = FrameLayout.LayoutParams(
                (widthVal / scaleFactor).toInt(),
                (heightVal / scaleFactor).toInt(),
                17
            )
            val hostView = host.webView
            wrapper.addView(hostView, params)
            hostView.scaleX = scaleFactor
            hostView.scaleY = scaleFactor
        } else {
            view.addView(host.webView)
        }
        // Loading comes after the listener and settings, so the first requests already go through
        // resolveRequest.
        host.loadUrl(urlAttr)
        if (forceTransparent) {
            host.webView.setBackgroundColor(0)
        }
        // Assigned only after loading, so onControl before this point does nothing.
        webView = host
        notifyHandlers(2)
    }

    override fun onRelease() {
        // Handlers hear state 5 before the teardown.
        notifyHandlers(5)
        cancelPendingRender()
        val host = webView
        val viewComp = host?.webView
        // Only a real WebView is blanked and destroyed; the reference is dropped in every case.
        if (viewComp is WebView) {
            viewComp.loadUrl("about:blank")
            viewComp.clearHistory()
            viewComp.destroy()
        }
        webView = null
    }

    override fun onStart() {
        notifyHandlers(4)
        val screenInfo = ScreenManager.getInstance().screenInfo
        // Screens whose token contains this marker start the animation 600 ms later.
        if (screenInfo != null && screenInfo.token.contains("starbucks")) {
            AppContext.getTaskExecutor().postTaskDelayed(
                SupplierTask { webView?.runScript("window.animation_run()") },
                600
            )
        } else {
            webView?.runScript("window.animation_run()")
        }
        webView?.webView?.requestFocus()
    }

    private val webViewListener = object : WebViewHost.WebListener {

        override fun onJsMessage(host: WebViewHost, methodName: String, vararg payload: Any?) {
            handleJsCall(methodName, arrayOf(*payload))
        }

        // Ajax messages are ignored.
        override fun onAjaxMessage(host: WebViewHost, vararg detail: Any?) {
        }

        override fun onLayoutDone(host: WebViewHost) {
            scheduleRender()
        }

        override fun onPageFinished(host: WebViewHost) {
            scheduleRender()
        }

        override fun onError(host: WebViewHost, errCode: Int, errWrapper: WebViewHost.WebEvent?) {
            reportError(errWrapper)
        }

        override fun shouldInterceptRequest(
            host: WebViewHost,
            requestUrl: String,
            method: String,
            reqHeaders: MutableMap<Any?, Any?>?
        ): WebResourceResponse? {
            // Headers are cast without a check; null becomes an empty map.
            @Suppress("UNCHECKED_CAST")
            return resolveRequest(requestUrl, method, (reqHeaders as Map<String, String>?) ?: emptyMap())
        }
    }
}
