/*
 * Wraps an Android WebView behind a host interface: it configures the view, scales pages from a
 * design resolution, and turns WebView and WebChromeClient callbacks into calls on a single
 * WebListener. Page events go from the two inner clients to the listener, and each onError call
 * carries a numeric kind. Requests may be answered by the listener or blocked before they load. On
 * API 23 and later, each page finish posts a layout request tagged with an incrementing loadId,
 * and only the reply carrying the newest id reaches the listener. The JS bridge shares the same
 * listener, and PageSettings from applySettings control cache mode and which requests are blocked
 * or reported.
 */
package app.webview;

import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.Logger2;

import app.sysservice.SystemPropertiesService;

import app.webmessage.WebMessageHelper;

import device.DeviceCheck;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FrameworkWebView implements WebViewHost
{
    private final WebView webView;
    /**
     * Receives page, error, layout and interception events; setListener writes it under the
     * object's lock, and both shouldInterceptRequest overloads read it under that lock.
     */
    private WebListener listener;
    /**
     * Null until applySettings is called; while null, the cache mode is LOAD_NO_CACHE, HTTP status
     * errors are reported and non-GET requests are blocked.
     */
    private PageSettings cacheConfig;
    /**
     * Design resolution set by setDesignSize; while either value is zero, onMeasure leaves the
     * initial scale untouched.
     */
    private int designWidth;
    private int designHeight;
    /**
     * Incremented on each onPageFinished from API 23 and sent with the layout request, so
     * onLayoutDone can drop replies that belong to earlier pages.
     */
    private long loadId;
    private WebMessageHelper.LayoutCallback layoutCallback;
    private JsBridge jsBridge;

    /**
     * Static, so only the first instance created in the process decides whether WebView content
     * debugging is on.
     */
    private static boolean debugEnabled = false;

    public FrameworkWebView(Context context)
    {
        jsBridge = new JsBridge(this);
        if (!debugEnabled)
        {
            debugEnabled = true;
            File debugFile = new File(context.getFilesDir(), "web_debug");
            // Debugging is on when the "web" log tag is loggable at DEBUG or a file named
            // web_debug exists in the app's files directory.
            boolean debug = Log.isLoggable("web", Log.DEBUG) || debugFile.exists();
            if (debug)
            {
                Log.w("Player", "web debug enabled");
            }
            WebView.setWebContentsDebuggingEnabled(debug);
        }

        webView = new WebView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                if (designWidth != 0 && designHeight != 0) {
                    // Long side is compared with long side and short with short, so the scale is
                    // the same in either orientation.
                    final float measureWidth =
                            Math.max(getMeasuredWidth(), getMeasuredHeight());
                    final float measureHeight =
                            Math.min(getMeasuredWidth(), getMeasuredHeight());
                    final float designWidth =
                            Math.max(FrameworkWebView.this.designWidth, FrameworkWebView.this.designHeight);
                    final float designHeight =
                            Math.min(FrameworkWebView.this.designWidth, FrameworkWebView.this.designHeight);

                    // 根据设计分辨率和页面分辨率获取页面自适应宽高的scale
                    float width = measureWidth / designWidth;
                    float height = measureHeight / designHeight;
                    // The larger ratio fills the screen on both axes; for example, a 1920x1200
                    // view with a 1280x720 design gives ratios 1.5 and 1.667, so the scale is
                    // 1.667.
                    float scale = Math.max(width, height);

                    // setInitialScale takes a percentage; in the example, 100*1.667+0.7 truncates
                    // to 167, while a 1920x1080 view on a 1920x1080 design gives 100.7, which
                    // truncates to 100.
                    int intScale = (int) (100f * scale + 0.7f); // 取满屏缩放比例
                    webView.setInitialScale(intScale);
                }
            }
        };

        // cacheConfig is still null at this point, so the view starts with LOAD_NO_CACHE until
        // applySettings changes it.
        configureWebView(webView);
    }

    private void configureWebView(WebView webView)
    {
        webView.setHorizontalScrollBarEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(true);
        // Pages loaded from file URLs get no script access to other file URLs or to other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // LOAD_DEFAULT is used only when settings exist and disable JS; in every other case, null
        // included, the cache is bypassed. applySettings repeats the same rule.
        if (cacheConfig != null && !cacheConfig.enableJs)
        {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else
        {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setTextZoom(DeviceCheck.getTextZoom());

        int sdkVersion = Build.VERSION.SDK_INT;

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webView.setWebChromeClient(new FrameworkWebChromeClient());
        FrameworkWebViewClient webViewClient = new FrameworkWebViewClient();
        webView.setWebViewClient(webViewClient);
        if ((sdkVersion == 21) || (sdkVersion == 22))
        {
            WebView.enableSlowWholeDocumentDraw();
        }
        // Page scripts reach jsBridge as the global object Android; the bridge shares the listener
        // set through setListener.
        webView.addJavascriptInterface(jsBridge, "Android");

        // layoutCallback stays null below API 23, which matches onPageFinished posting layout
        // requests only from API 23 (M).
        if (sdkVersion >= 23)
        {
            layoutCallback = id -> FrameworkWebView.this.onLayoutDone(id);
        }
        webView.setLongClickable(false);
    }

    private void onLayoutDone(long id)
    {
        // Drops stale replies: if page A finishes with loadId 1 and page B with 2 before A's reply
        // arrives, the reply carrying 1 is ignored.
        if (id != loadId) {
            return;
        }
        if (listener != null) {
            listener.onLayoutDone(this);
        }
    }

    /**
     * Suppresses windows and dialogs opened by the page, and answers each one so the page's script
     * carries on without a user.
     */
    private class FrameworkWebChromeClient extends WebChromeClient
    {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
        {
            Logger2.warnFormat("web", "%s~ onCreateWindow ignored, isDialog:%b, isUserGesture:%b, resultMsg:%s", "FrameworkWebView", isDialog, isUserGesture, resultMsg);
            // Returning false declines the new window, so the page gets none.
            return false;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
            Logger2.warnFormat("web", "%s~ onJsAlert ignored, url:%s, message:%s", "FrameworkWebView", url, message);
            // Cancelling lets the page's alert() return at once without showing a dialog.
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result)
        {
            Logger2.warnFormat("web", "%s~ onJsBeforeUnload ignored, url:%s, message:%s", "FrameworkWebView", url, message);
            // Confirming lets the page navigate away without asking.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
        {
            Logger2.warnFormat("web", "%s~ onJsConfirm ignored, url:%s, message:%s", "FrameworkWebView", url, message);
            // Cancelling makes confirm() in the page evaluate to false.
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
        {
            Logger2.warnFormat("web", "%s~ onJsPrompt ignored, url:%s, message:%s, defaultValue:%s", "FrameworkWebView", url, message, defaultValue);
            // prompt() in the page receives its own default value as the answer.
            result.confirm(defaultValue);
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // The check skips the format call on every progress step unless debug logging is on.
            if (Logger2.isLoggable("web", Log.DEBUG))
            {
                Logger2.debugFormat("web", "%s~ onProgressChanged:%d", "FrameworkWebView", newProgress);
            }
        }
    }

    /**
     * Maps loading callbacks to listener calls and tags each onError with a kind: 1 for a legacy
     * error code, 2 for a resource error, 3 for an HTTP status error, 4 for an SSL error.
     */
    private class FrameworkWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            Logger2.debugFormat("web", "%s~ onPageFinished, url:%s", "FrameworkWebView", url);
            if (listener != null) {
                listener.onPageFinished(FrameworkWebView.this);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The id is bumped before posting, so each page finish gets its own id for
                // onLayoutDone to compare.
                loadId++;
                WebMessageHelper.postLayoutRequest(view, loadId, layoutCallback);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            Logger2.errorFormat("web", "%s~ onReceivedError, errorCode:%d, description:%s, failingUrl:%s", "FrameworkWebView", errorCode, description, failingUrl);
            if (listener != null) {
                ErrorInfo errorInfo = new ErrorInfo(errorCode, description);
                listener.onError(FrameworkWebView.this,
                        1, errorInfo);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            // Unlike the legacy overload, this one logs nothing when no listener is set.
            if (listener != null) {
                Logger2.errorFormat("web", "%s~ onReceivedError, request:%s, error:%s",
                        "FrameworkWebView", describeRequest(request), describeError(error));
                RequestError errorInfo = new RequestError(
                        error.getErrorCode(), // 错误码;
                        error.getDescription().toString(), // 错误描述
                        request.isForMainFrame(), // 主帧还是子帧请求出错
                        request.getUrl(), // 请求地址
                        request.getMethod(), // 请求方式
                        request.getRequestHeaders() // 请求头
                );
                listener.onError(FrameworkWebView.this,
                        2, errorInfo);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
        {
            Logger2.errorFormat("web", "%s~ onReceivedHttpError, request:%s", "FrameworkWebView", describeRequest(request));
            // With caching enabled in PageSettings, HTTP status errors are only logged and never
            // passed to the listener.
            if (cacheConfig != null && cacheConfig.enableCache) {
                return;
            }
            if (listener != null) {
                ResourceRequest resourceRequest = new ResourceRequest(
                        request.isForMainFrame(), // 主帧还是子帧请求出错
                        request.getUrl(), // 请求地址
                        request.getMethod(), // 请求方式
                        request.getRequestHeaders(), // 请求头
                        errorResponse.getStatusCode() // 响应码
                );
                listener.onError(FrameworkWebView.this,
                        3, resourceRequest);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            Logger2.errorFormat("web", "%s~ onReceivedSslError, error:%s", "FrameworkWebView", error);
            // When the system property persist.sys.allow_ssl_error is true, every SSL error
            // proceeds without the listener seeing it.
            if (SystemPropertiesService.getBoolean("persist.sys.allow_ssl_error", false)) {
                Logger2.error("FrameworkWebView", "allow ssl error: " + error);
                handler.proceed();
            } else {
                if (listener != null) {
                    // The event carries the handler, so the listener has to call proceed or cancel
                    // on it; with no listener the load is cancelled.
                    SslErrorEvent errorEvent = new SslErrorEvent(error, handler);
                    listener.onError(FrameworkWebView.this,
                            4, errorEvent);
                } else {
                    handler.cancel();
                }
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            WebResourceResponse res = null;
            if (Logger2.isLoggable("web", Log.VERBOSE))
            {
                Logger2.verboseFormat("web", "%s~ shouldInterceptRequest:%s", "FrameworkWebView", url);
            }
            WebListener listener;
            // Synchronized on the same monitor as setListener, so a listener set from another
            // thread is seen here; the local copy stays fixed for the rest of this request.
            synchronized (FrameworkWebView.this)
            {
                listener = FrameworkWebView.this.listener;
            }
            if (listener != null)
            {
                // This overload gets no method or headers, so it reports GET with null headers.
                res = listener.shouldInterceptRequest(FrameworkWebView.this, url, "GET", null);
            }
            return res;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
        {
            WebResourceResponse res = null;
            if (Logger2.isLoggable("web", Log.VERBOSE))
            {
                Logger2.verboseFormat("web", "%s~ shouldInterceptRequest, request:%s", "FrameworkWebView", describeRequest(request));
            }
            // RequestBlocker answers non-GET requests before the listener is asked, unless
            // settings exist and have DOM storage disabled.
            if (!"GET".equals(request.getMethod())
                    && (cacheConfig == null || cacheConfig.enableDomStorage))
            {
                return RequestBlocker.blockRequest(request.getUrl().toString(), "non-get-request");
            }
            WebListener listener;
            synchronized (FrameworkWebView.this)
            {
                listener = FrameworkWebView.this.listener;
            }
            if (listener != null)
            {
                res = listener.shouldInterceptRequest(FrameworkWebView.this,
                        request.getUrl().toString(), request.getMethod(), request.getRequestHeaders());

                if (res != null) {
                    // Existing headers are copied, with null treated as empty, and
                    // Access-Control-Allow-Origin "*" is added so the page can read
                    // listener-supplied responses across origins.
                    HashMap<String, String> responseHeaders = new HashMap<>();
                    Map<String, String> tmp = res.getResponseHeaders();
                    if (tmp != null) {
                        responseHeaders.putAll(tmp);
                    }
                    responseHeaders.put("Access-Control-Allow-Origin", "*");
                    res.setResponseHeaders(responseHeaders);
                }

                if (res != null) {
                    res.getResponseHeaders();
                }
            }

            return res;
        }

    }

    /**
     * Builds a one-line log description of a request; returns null for null input.
     */
    private String describeRequest(WebResourceRequest request)
    {
        if (request == null)
        {
            return null;
        }
        else
        {
            return "WebResourceRequest{url:'" + request.getUrl() + "', method:'" + request.getMethod() + "', isForMainFrame:" + request.isForMainFrame() + ", hasGesture:" + request.hasGesture() + ", headers:" + request.getRequestHeaders() + "}";
        }
    }

    private String describeError(WebResourceError error)
    {
        if (error == null)
        {
            return null;
        }
        else
        {
            return "WebResourceError{errorCode:" + error.getErrorCode() + ", description:" + error.getDescription() + "}";
        }
    }

    @Override
    public void runScript(String scriptCode) {
        // The script's result is discarded.
        webView.evaluateJavascript(scriptCode, null);
    }

    @Override
    public void setDesignSize(int designWidth, int designHeight) {
        // requestLayout makes onMeasure run again, which recomputes the initial scale from the new
        // design size.
        this.designWidth = designWidth;
        this.designHeight = designHeight;
        webView.requestLayout();
    }

    @Override
    public void resumeTimers() {
        webView.resumeTimers();
    }

    @Override
    public void pauseTimers() {
        webView.pauseTimers();
    }

    @Override
    public void stopLoading() {
        webView.stopLoading();
    }

    @Override
    public View getWebView()
    {
        return webView;
    }

    @Override
    public void loadUrl(String url)
    {
        webView.loadUrl(url);
    }

    /**
     * Stores the settings for the request and error callbacks and reapplies only the cache-mode
     * rule; all other WebSettings keep their constructor values.
     */
    @Override
    public void applySettings(PageSettings config) {
        this.cacheConfig = config;
        if (webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        if (cacheConfig != null && !cacheConfig.enableJs)
        {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else
        {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
    }

    @Override
    public void evaluateJs(String url, ValueCallback<String> callback)
    {
        // The string is run as script, and its result string goes to callback.
        webView.evaluateJavascript(url, callback);
    }

    @Override
    public synchronized void setListener(WebListener listener)
    {
        // The bridge gets the same listener, so script calls and page events reach one receiver.
        this.listener = listener;
        jsBridge.setListener(listener);
    }

    @Override
    public void destroy()
    {
        // The bridge's listener is cleared before the view is destroyed; the WebView is not used
        // by this class afterwards.
        jsBridge.setListener(null);
        webView.destroy();
    }
}
