/*
 * Hosts a page in a WebView inside this service's process. Resources the page requests are asked
 * of the bound clients through the registered callbacks, and the answers come back over IPC.
 * Binder calls and WebView events are posted onto the thread that ran onCreate. interceptRequest
 * runs on WebView request threads and blocks on the shared responses map until an answer for its
 * URL arrives or the WebView is reset. The responses map, pendingCount and the state field decide
 * when the page counts as finished: once no request is waiting, a one-second delayed task
 * broadcasts onFinished and the process kills itself. Errors, stopLoading, a dead client, a
 * stalled main thread, or 20 seconds without a new request after all answers arrived also end the
 * process.
 */
package ashy.earl.cache.core.web;

import R.IRemoteWebService;
import R.IWebCallback;

import app.webview.FrameworkWebView;
import app.webview.WebResponses;
import app.webview.WebViewHost;

import app.monitor.CommonUtils;
import app.monitor.LoggingFileInputStream;

import app.task.AsyncCallback;
import app.task.ReceiveEvent;
import app.task.EventUtils;
import app.task.EventArgs;
import app.task.EmptyEventArgs;
import app.task.DataEventArgs;
import app.task.ErrorArgs;
import app.task.ReceiveEventArgs;
import app.task.DelayedTask;
import app.download.TaskFactory;
import app.task.ActionKey;
import app.task.AsyncMethod;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import ashy.earl.common.task.TaskExecutor;
import ashy.earl.common.task.Task;

import app.core.Logger2;

import com.dorsazo.net.NetCore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import com.dorsazo.player.base.app.AppContext;

import app.resource.ResourceInfo;
import app.data.DataSourceManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads a page in its own process and answers the page's requests with
 * responses supplied by the main process through IPC.
 */
public class RemoteWebService extends Service {
    /**
     * Binder methods run on binder threads, so each one that touches page state posts a task to
     * uiScheduler instead of acting directly; callback registration and the pipe read in
     * writeToCache happen on the calling thread.
     */
    private final IRemoteWebService.Stub binder = new IRemoteWebService.Stub() {
        // Delivers the client's answer for one resource; setResponse later drops it unless the
        // token matches the current page.
        @Override
        public void updateSettings(int token, ResourceInfo resourceReady) {
            Logger2.d("cache", "%s~setResponse, token:%d, resource:%s",
                    TAG, token, resourceReady == null ? null : resourceReady.url);
            uiScheduler.post(TaskFactory.withTwoArgs(setResponseCall,
                    RemoteWebService.this, token, resourceReady));
        }

        // Ends the page for this token; stopLoading kills the process if a WebView was live.
        @Override
        public void removePage(int token) {
            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.d("cache", "%s~stopLoading, token:%d",
                        TAG, token);
            }
            uiScheduler.post(TaskFactory.withOneArg(stopLoadingCall,
                    RemoteWebService.this, token));
        }

        // Starts loading url under the given token; initWebView tears down any earlier page first.
        @Override
        public void fetchPage(String url, int token) {
            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.d("cache", "%s~loadUrl, token:%d, url:%s",
                        TAG, token, url);
            }
            uiScheduler.post(TaskFactory.withTwoArgs(loadUrlCall,
                    RemoteWebService.this, url, token));
        }

        // Registered callbacks receive the onMessage, onDataReady and onFinished broadcasts; if a
        // registered client dies, onCallbackDied kills this process.
        @Override
        public void registerCallback(IWebCallback callback) {
            if (callback != null) {
                callbacks.register(callback);
            }
        }

        // Receives a page body as a file descriptor and reads it to the end on the binder thread.
        // The body is queued as a body-only answer for url. Both the stream and the descriptor are
        // closed here whether or not the read succeeded.
        @Override
        public void writeToCache(int token, String url, ParcelFileDescriptor pfd) {
            String html = null;
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(pfd.getFileDescriptor());
                ByteArrayOutputStream byteArrayOutputStream = new java.io.ByteArrayOutputStream();
                byte[] byteArray = new byte[4096];
                int byteCount;
                // Copies in 4096-byte chunks until read returns -1, so a 10000-byte body takes
                // three reads: 4096, 4096 and 1808 bytes.
                while ((byteCount = fileInputStream.read(byteArray)) != -1) {
                    byteArrayOutputStream.write(byteArray, 0, byteCount);
                }
                // The whole body is decoded as UTF-8; an IOException anywhere in the loop leaves
                // html null.
                html = byteArrayOutputStream.toString("UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (pfd != null) {
                        pfd.close();
                    }
                } catch (IOException e) {

                }
            }
            // When the read failed nothing is posted, so a WebView request waiting on this url
            // gets no answer from this call.
            if (html != null) {
                Logger2.d("cache", "%s~setResponse, token:%d, response length:%d",
                        TAG, token, html.length());
                uiScheduler.post(TaskFactory.withThreeArgs(setResponseWithBodyCall,
                        RemoteWebService.this, token, url, html));
            }
        }

        @Override
        public void unregisterCallback(IWebCallback callback) {
            if (callback != null) {
                callbacks.unregister(callback);
            }
        }
    };

    /**
     * Static dispatch objects: each is posted with a RemoteWebService as sender, casts the packed
     * arguments back in dispatch and forwards to a static helper that calls the private instance
     * method. This one carries the url and token from fetchPage to loadUrl.
     */
    private final static AsyncCallback loadUrlCall = new AsyncCallback(RemoteWebService.class, "ipcLoadUrl") {
        @Override
        public Object dispatch(Object sender, EventArgs args) {
            return invoke((RemoteWebService) sender, (ErrorArgs) args);
        }

        public Void invoke(RemoteWebService sender, ErrorArgs params) {
            loadUrlForService(sender, (String) params.arg1, EventUtils.toInt
                    ((Integer) params.arg2));
            return null;
        }
    };

    /**
     * Carries the token and ResourceInfo from updateSettings to setResponse.
     */
    private final static AsyncCallback setResponseCall = new AsyncCallback(RemoteWebService.class, "ipcSetResponse") {
        @Override
        public Object dispatch(Object sender, EventArgs args) {
            return invoke((RemoteWebService)sender, (ErrorArgs)args);
        }

        public Void invoke(RemoteWebService sender, ErrorArgs params) {
            setResponseForService(sender, EventUtils.toInt((Integer) params.arg1), (ResourceInfo)params.arg2);
            return null;
        }
    };

    /**
     * Carries the token, url and decoded body from writeToCache to setResponseWithBody.
     */
    private final static ReceiveEvent setResponseWithBodyCall = new ReceiveEvent(RemoteWebService.class, "ipcSetResponse2") {
        @Override
        public Object dispatch(Object sender, EventArgs args) {
            return invoke((RemoteWebService)sender, (ReceiveEventArgs)args);
        }

        public Void invoke(RemoteWebService sender, ReceiveEventArgs params) {
            setResponseWithBodyForService(sender, EventUtils.toInt((Integer) params.arg1), (String) params.arg2, (String) params.arg3);
            return null;
        }
    };

    /**
     * Carries the token from removePage to stopLoading.
     */
    private final static AsyncMethod stopLoadingCall = new AsyncMethod(RemoteWebService.class, "ipcStopLoading") {
        @Override
        public Object dispatch(Object sender, EventArgs args) {
            return invoke((RemoteWebService)sender, (DataEventArgs)args);
        }

        public Void invoke(RemoteWebService sender, DataEventArgs params) {
            stopLoadingForService(sender, EventUtils.toInt((Integer) params.arg1));
            return null;
        }
    };

    /**
     * Posted by interceptRequest when it sends a request out; runs cancelLoadCheck so an armed
     * finish timer does not fire mid-request.
     */
    private final static AsyncMethod newLoadRequestCall = new AsyncMethod(RemoteWebService.class, "webNewLoadRequest") {
        @Override
        public Object dispatch(Object sender, EventArgs args) {
            return invoke((RemoteWebService)sender, (DataEventArgs)args);
        }

        public Void invoke(RemoteWebService sender, DataEventArgs params) {
            cancelLoadCheckForService(sender, (WebViewHost) params.arg1);
            return null;
        }
    };

    /**
     * Posted after a request is answered or abandoned; runs onPageIdle, which may re-arm the
     * finish timer.
     */
    private final static AsyncMethod gotRequestCall = new AsyncMethod(RemoteWebService.class, "webGotRequest") {
        @Override
        public Object dispatch(Object sender, EventArgs args) {
            return invoke((RemoteWebService)sender, (DataEventArgs)args);
        }

        public Void invoke(RemoteWebService sender, DataEventArgs params) {
            onPageIdleForService(sender, (WebViewHost) params.arg1);
            return null;
        }
    };

    /**
     * Carries the WebView, error code and event from the listener's onError to onReceivedError.
     */
    private final static ReceiveEvent receivedErrorCall = new ReceiveEvent(RemoteWebService.class, "webReceivedError") {
        @Override
        public Object dispatch(Object sender, EventArgs args) {
            return invoke((RemoteWebService)sender, (ReceiveEventArgs)args);
        }

        public Void invoke(RemoteWebService sender, ReceiveEventArgs params) {
            onReceivedErrorForService(sender, (WebViewHost) params.arg1, EventUtils.toInt((Integer) params.arg2), (WebViewHost.WebEvent) params.arg3);
            return null;
        }
    };

    /**
     * The delayed finish timer. It runs notifyLoadFinish with the token captured when it was
     * armed, so a timer armed for an earlier page is ignored.
     */
    private final static AsyncMethod notifyLoadFinishCall = new AsyncMethod(RemoteWebService.class, "notifyLoadFinish") {
        @Override
        public Object dispatch(Object sender, EventArgs args) {
            return invoke((RemoteWebService)sender, (DataEventArgs)args);
        }

        public Void invoke(RemoteWebService sender, DataEventArgs params) {
            notifyLoadFinishForService(sender, EventUtils.toInt((Integer) params.arg1));
            return null;
        }
    };

    /**
     * Runs on the timer loop one second after scheduleWatchdogs unless cancelled, and inspects the
     * main thread's stack.
     */
    private final static ActionKey chromiumBugCheckCall = new ActionKey(RemoteWebService.class, "didGotChromiumBug") {
        @Override
        public Object dispatch(Object sender, EventArgs args) {
            return invoke((RemoteWebService)sender, (EmptyEventArgs)args);
        }

        public Void invoke(RemoteWebService sender, EmptyEventArgs params) {
            runChromiumBugCheck(sender);
            return null;
        }
    };

    /**
     * Runs on the ui thread 800 ms after scheduleWatchdogs and calls it again, which cancels and
     * re-posts the stack check.
     */
    private final static ActionKey mainThreadPopCall = new ActionKey(RemoteWebService.class, "mainThreadPop") {
        @Override
        public Object dispatch(Object sender, EventArgs args) {
            return invoke((RemoteWebService)sender, (EmptyEventArgs)args);
        }

        public Void invoke(RemoteWebService sender, EmptyEventArgs params) {
            scheduleWatchdogsForService(sender);
            return null;
        }
    };

    private final static String TAG = "RemoteWebService";
    /**
     * Clients that receive broadcasts; when a registered callback's process dies, this process
     * kills itself.
     */
    private final RemoteCallbackList<IWebCallback> callbacks = new RemoteCallbackList<IWebCallback>() {
        @Override
        public void onCallbackDied(IWebCallback callback) {
            Logger2.i(TAG, "Kill web process when main process died");
            Process.killProcess(Process.myPid());
        }
    };
    /**
     * URL to answer. A key mapped to null is a request still waiting; a non-null value is served
     * by interceptRequest. All access is synchronized on the map, and notifyAll on it wakes
     * blocked interceptRequest threads.
     */
    private final HashMap<String, ResourceInfo> responses = new HashMap();
    private TaskExecutor uiScheduler;
    private TaskExecutor timerScheduler;
    private WebViewHost webView;
    /**
     * Token of the page being loaded; replies and timers carrying another token are dropped.
     * resetWebView sets it to -1.
     */
    private int requestToken;
    /**
     * Number of URLs waiting for an answer, guarded by the responses lock; while it is above zero,
     * no new finish timer is armed.
     */
    private int pendingCount;
    /**
     * Page states: idle until the first finish check, loading while finish timers may be armed,
     * responded once an error is being reported, exiting just before the process is killed.
     */
    private final int stateIdle = 0;
    private final int stateLoading = 1;
    private final int stateResponded = 2;
    private final int stateExiting = 3;
    /**
     * Tracks waiting URLs separately so the process exits 20 seconds after the last one is
     * answered if no new request comes in.
     */
    private final PendingRequestTracker pendingTracker = new PendingRequestTracker();
    private int state = stateIdle;
    private Task chromiumBugCheckTask;
    private Task mainThreadPopTask;
    private String url;
    /**
     * Delayed notifyLoadFinish task; cancelled whenever a new request starts or the check is
     * re-armed.
     */
    private Task loadFinishTask;


    @Override
    public IBinder onBind(Intent intent) {
        if (Logger2.isLoggable("cache", Log.DEBUG)) {
            Logger2.d("cache", "%s~onBind", TAG);
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Logger2.isLoggable("cache", Log.DEBUG)) {
            Logger2.d("cache", "%s~onCreate", TAG);
        }
        // TaskExecutor.current() here is the thread running onCreate, which for a Service is the
        // main thread; binder calls and WebView events are posted onto it.
        uiScheduler = TaskExecutor.current();
        // A separate loop lets the stack check run even when the main thread is stuck.
        timerScheduler = AppContext.getLoop(6);
        scheduleWatchdogs();
    }

    /**
     * Killing the callback list unregisters all clients. Then the WebView is torn down and both
     * watchdog tasks are cancelled, so none fires after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        callbacks.kill();
        resetWebView();
        if (Logger2.isLoggable("cache", Log.DEBUG)) {
            Logger2.d("cache", "%s~onDestroy", TAG);
        }
        if (mainThreadPopTask != null) {
            mainThreadPopTask.cancel();
            mainThreadPopTask = null;
        }
        if (chromiumBugCheckTask != null) {
            chromiumBugCheckTask.cancel();
            chromiumBugCheckTask = null;
        }
    }

    /**
     * Called only when the watchdog missed its deadline. If the main thread's top stack frame is
     * the native run-loop call named in the check, the full stack is logged and the process is
     * killed.
     */
    private void checkMainThreadBlocked() {
        Thread mainThread = Looper.getMainLooper().getThread();
        StackTraceElement[] stackTrace = mainThread.getStackTrace();
        if (stackTrace == null) {
            Logger2.e("cache",
                    "%s~ dump thread failed by stack is null", TAG);
            return;
        }
        StackTraceElement stackTraceElement = stackTrace[0];
        if (stackTraceElement.getClassName().equals("org.chromium.base.SystemMessageHandler")
                && stackTraceElement.getMethodName().equals("nativeDoRunLoopOnce")) {
            Logger2.e("cache",
                    "%s~ didGotChromiumBug, main thread blocked, kill process!", TAG);
            for (StackTraceElement element : stackTrace) {
                Logger2.e("cache", "%s~ ----%s", TAG, element);
            }
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Fetches url directly with a 30-second client. A 200 with a body becomes a streaming
     * response, using the mime type and charset split from the content-type header. Another status
     * or a missing body closes the response and returns null, leaving the load to the WebView. Any
     * exception yields a "[blocked]" text body.
     */
    private WebResourceResponse fetchWithOkHttp(String url) {
        Log.e(TAG, "fetch: by okHttp");
        final OkHttpClient okHttpClient = NetCore.getInstance().getOkHttpForTimeout(30000L);
        final Response response;
        try {
            response = okHttpClient.newCall(
                    new Request.Builder().url(url).get().build()).execute();
            if (response.code() == 200) {
                String contentType = response.header("content-type");
                String mime = CommonUtils.stripParams(contentType);
                String charset = CommonUtils.getCharset(contentType);
                final ResponseBody body = response.body();
                if (body != null) {
                    // The body stream is handed to the WebView unread, so the response is not
                    // closed on this path.
                    return new WebResourceResponse(mime, charset, body.byteStream());
                }
            }
            response.close();
        } catch (Throwable ignored) {
            return new WebResourceResponse("text/plain", "utf-8",
                    new ByteArrayInputStream("[blocked]".getBytes()));
        }
        return null;
    }

    /**
     * Opens localPath through LoggingFileInputStream; a missing file throws FileNotFoundException,
     * which interceptRequest turns into a "[blocked]" body.
     */
    private InputStream openLocalStream(String localPath, String url)
            throws FileNotFoundException {
        return new LoggingFileInputStream(localPath);
    }

    /**
     * Replaces any current page with a new WebView and starts loading targetUrl under token.
     */
    private void loadUrl(String targetUrl, int token) {
        Logger2.e("cache", "%s~ ipcLoadUrl token:%d", TAG, token);
        url = targetUrl;
        initWebView();
        // The token is set after initWebView because the resetWebView call inside it can set
        // requestToken to -1; swapping the order would make every reply for this page look stale.
        requestToken = token;
        webView.resumeTimers();
        webView.loadUrl(targetUrl);
        // Clears waiting URLs left from a previous page without cancelling an armed tracker
        // timeout.
        pendingTracker.clearPending();
    }

    /**
     * Stores a client answer for the current page and wakes waiting interceptRequest threads,
     * which re-check the map for their own URL.
     */
    private void setResponse(int token, ResourceInfo resourceInfo) {
        Logger2.e("cache", "%s~ ipcSetResponse token:%d, mRequestToken:%d", TAG, token, requestToken);
        if (requestToken != token) return;
        pendingTracker.removePending(resourceInfo.url);
        synchronized (responses) {
            // get returns null for an absent key as well as for a waiting placeholder, so either
            // case lowers pendingCount; replacing an existing answer leaves the count unchanged.
            if (responses.get(resourceInfo.url) == null) {
                pendingCount--;
            }
            responses.put(resourceInfo.url, resourceInfo);
            responses.notifyAll();
        }
    }

    /**
     * Wraps a body sent through writeToCache as a ResourceInfo and stores it the same way
     * setResponse does.
     */
    private void setResponseWithBody(int token, String url, String html) {
        Logger2.e("cache", "%s~ ipcSetResponse2 token:%d, mRequestToken:%d", TAG, token, requestToken);
        if (requestToken != token) return;
        pendingTracker.removePending(url);
        // This kind value matches the constant interceptRequest tests, so the entry takes its body
        // branch instead of opening a local file.
        final long PLAIN_RES = -852365412;
        final ResourceInfo resourceInfo = new ResourceInfo(PLAIN_RES, url, null, null,
                -1, 0, 0, null, null,
                null, 0, true, 0, null, html);
        synchronized (responses) {
            if (responses.get(resourceInfo.url) == null) {
                pendingCount--;
            }
            responses.put(url, resourceInfo);
            responses.notifyAll();
        }
    }

    private void stopLoading(int token) {
        Logger2.e("cache", "%s~ ipcStopLoading token:%d, mRequestToken:%d", TAG, token, requestToken);
        if (requestToken != token) return;
        // make sure we will be killed
        boolean needKill = webView != null;
        // resetWebView sets webView to null, so whether a page was live has to be read before it
        // runs.
        resetWebView();
        // Cancelling the tracker timeout too keeps it from firing on the emptied set.
        pendingTracker.cancelAndClearPending();
        if (needKill) {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Tears down the current WebView and all per-page state; does nothing when no WebView exists.
     */
    private void resetWebView() {
        if (webView == null) {
            return;
        }
        // The listener is detached first so the destroyed view cannot call back into this service.
        webView.setListener(null);
        webView.stopLoading();
        webView.pauseTimers();
        webView.destroy();
        webView = null;
        // webView is already null here. notifyAll wakes every blocked interceptRequest thread,
        // whose loop condition then fails and returns null instead of waiting forever.
        synchronized (responses) {
            responses.clear();
            responses.notifyAll();
        }
        // With the token at -1, late replies and timers for the old page are dropped.
        requestToken = -1;
        state = stateIdle;
        if (loadFinishTask != null) {
            loadFinishTask.cancel();
            loadFinishTask = null;
        }
    }

    private void scheduleWatchdogs() {
        // Watchdog: while the main thread keeps running mainThreadPop, the pending
        // chromium check is cancelled and rescheduled; otherwise it runs on the timer loop.
        if (chromiumBugCheckTask != null)
            chromiumBugCheckTask.cancel();
        // Example: with the main thread free, mainThreadPop runs at 800 ms and cancels this check
        // before its 1000 ms delay ends. If the main thread stalls past 1000 ms, the check runs.
        chromiumBugCheckTask = TaskFactory.withNoArgs(chromiumBugCheckCall, this);
        timerScheduler.postDelayed((DelayedTask) chromiumBugCheckTask, 1000L);
        mainThreadPopTask = TaskFactory.withNoArgs(mainThreadPopCall, this);
        uiScheduler.postDelayed((DelayedTask) mainThreadPopTask, 800L);
    }

    /**
     * Sends onDataReady with the error code and the event's string to every registered client,
     * then kills the process; an event for another token is dropped.
     */
    private void reportErrorAndExit(int token, int code, WebViewHost.WebEvent webEvent) {
        if (requestToken != token) {
            return; // obsoleted event
        }
        String name = webEvent.toString();
        // Broadcasts are serialized on the callback list because RemoteCallbackList allows one
        // active beginBroadcast at a time, and broadcastLoadUrl can run on WebView request
        // threads.
        synchronized (callbacks) {
            int N = callbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                // A RemoteException from one client is ignored so the rest still get the message.
                try {
                    callbacks.getBroadcastItem(i).onDataReady(token, code, name);
                } catch (RemoteException e) {

                }
            }
            callbacks.finishBroadcast();
        }
        state = stateExiting;
        Process.killProcess(Process.myPid());
    }

    /**
     * Timer body: sends onFinished to all clients, stops the service and kills the process, unless
     * the token is stale or a request is still waiting.
     */
    private void notifyLoadFinish(int token) {
        Log.d(TAG, "notifyLoadFinish() called with: requestToken = [" + token + "]");
        if (requestToken != token) {
            return; // obsoleted event
        }
        // If a request is still waiting, the timer is simply dropped; onPageIdle arms a new one
        // when that request is answered.
        synchronized (responses) {
            // 正在等待指定的结果，不能认为页面已经结束
            if (pendingCount > 0) return;
        }
        synchronized (callbacks) {
            int N = callbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    callbacks.getBroadcastItem(i).onFinished(token);
                } catch (RemoteException e) {

                }
            }
            callbacks.finishBroadcast();
        }
        state = stateExiting;
        stopSelf();
        Process.killProcess(Process.myPid());
    }

    /**
     * Asks clients to supply url for token; interceptRequest calls it for unanswered requests and
     * onJsCall for startMusic.
     */
    private void broadcastLoadUrl(String url, int token) {
        synchronized (callbacks) {
            int N = callbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    callbacks.getBroadcastItem(i).onMessage(url, token);
                } catch (RemoteException e) {

                }
            }
            callbacks.finishBroadcast();
        }
    }


    /**
     * Moves an idle page to loading and arms the one-second finish timer. Only the idle state
     * passes, so a second page-finished event does nothing. With requests waiting, the state still
     * becomes loading but no timer is armed.
     */
    private void scheduleLoadFinishCheck() {
        if (state != stateIdle) {
            return;
        }

        if (loadFinishTask != null) {
            loadFinishTask.cancel();
            loadFinishTask = null;
        }

        state = stateLoading;

        synchronized (responses) {
            // 正在等待指定的结果，不能认为页面已经结束
            if (pendingCount > 0) return;
        }

        // The token is bound now, so a timer that survives into another page is ignored by
        // notifyLoadFinish.
        loadFinishTask = TaskFactory.withOneArg(notifyLoadFinishCall, this, requestToken);
        uiScheduler.postDelayed((DelayedTask) loadFinishTask, 1000L);
    }

    /**
     * Creates a fresh WebView with a 1 by 1 design size and all three page settings false,
     * attaches the listener and starts the waiting count at zero for the new page.
     */
    private void initWebView() {
        if (webView != null) {
            resetWebView();
        }
        webView = new FrameworkWebView(this);
        webView.setDesignSize(1, 1);
        WebViewHost.PageSettings pageSettings = new WebViewHost.PageSettings(false, false, false);
        webView.applySettings(pageSettings);
        webView.setListener(webViewListener);
        pendingCount = 0;
    }


    /**
     * Runs after a request is answered. While loading, it restarts the finish timer from zero, or
     * leaves none armed if requests are still waiting.
     */
    private void onPageIdle(WebViewHost view) {
        if (webView != view) {
            return; // obsoleted, may by stopLoading
        }

        if (state != stateLoading) return;

        if (loadFinishTask != null) {
            loadFinishTask.cancel();
            loadFinishTask = null;
        }

        synchronized (responses) {
            // 正在等待指定的结果，不能认为页面已经结束
            if (pendingCount > 0) return;
        }

        // we post it and give it a chance to wake up by web call 'startMusic'.
        loadFinishTask = TaskFactory.withOneArg(notifyLoadFinishCall, this, requestToken);
        uiScheduler.postDelayed((DelayedTask) loadFinishTask, 1000L);
    }

    /**
     * Handles page script calls; only startMusic is acted on.
     */
    private void onJsCall(WebViewHost view, String func, Object... args) {
        if (webView != view) {
            return; // obsoleted, may by stopLoading
        }

        if ("startMusic".equals(func)) {
            // args[0] is treated as a URL and broadcast to clients under the current token.
            broadcastLoadUrl((String) args[0], requestToken);
            // Dropping back to idle lets scheduleLoadFinishCheck pass its state check, so a
            // loading page gets a fresh one-second timer and ends in loading again.
            if (state == stateLoading) {
                state = stateIdle;
                scheduleLoadFinishCheck();
            }
        }
    }


    /**
     * Called from the listener's onPageFinished. The page scripts run only while still idle, that is
     * before the first finish check armed the timer.
     */
    private void onPageLoaded(WebViewHost view) {
        if (webView != view) {
            return; // obsoleted, may by stopLoading
        }
        if (state == stateIdle) {
            webView.runScript("window.animation_run()");
            webView.runScript("window.report_data()");
        }
        // The first page-finished event moves the state from idle to loading; later ones return
        // early inside scheduleLoadFinishCheck.
        scheduleLoadFinishCheck();
    }

    /**
     * While loading, cancels the finish timer so a new request started by the page keeps it from
     * being reported finished.
     */
    private void cancelLoadCheck(WebViewHost view) {
        if (webView != view) {
            return; // obsoleted, may by stopLoading
        }

        if (state != stateLoading) return;

        if (loadFinishTask != null) {
            loadFinishTask.cancel();
            loadFinishTask = null;
        }
    }

    /**
     * A WebView error while idle or loading reports the error and ends the process; once responded
     * or exiting, further errors are ignored.
     */
    private void onReceivedError(WebViewHost view, int errorCode, WebViewHost.WebEvent webEvent) {
        if (webView != view) {
            return; // obsoleted, may by stopLoading
        }

        // 如果接收到WebView出错，直接结束进程
        if (state == stateLoading || state == stateIdle) {
            state = stateResponded;
            if (loadFinishTask != null) {
                loadFinishTask.cancel();
            }
            reportErrorAndExit(requestToken, errorCode, webEvent);
        }
    }

    /**
     * Answers one WebView resource request, blocking this request thread until a client supplies
     * the answer. Returns null once the WebView has been replaced or reset.
     */
    private WebResourceResponse interceptRequest(WebViewHost view, String uri) {
        // The loop re-checks after each wake-up, since notifyAll fires for any URL's answer and
        // for resets.
        while (webView == view) {
            // Requests ending in /inject.js get an empty response without asking a client.
            if (uri.endsWith("/inject.js")) {
                return WebResponses.emptyResponse();
            }
            ResourceInfo resourceReady;
            synchronized (responses) {
                resourceReady = responses.get(uri);
            }
            // null means no answer yet, whether the URL was never requested or is still waiting.
            if (resourceReady == null) {
                uiScheduler.post(TaskFactory.withOneArg(newLoadRequestCall,
                        RemoteWebService.this, view));
                synchronized (responses) {
                    // Counting only absent keys keeps concurrent requests for one URL, or a repeat
                    // pass of this loop, from raising pendingCount twice.
                    if (!responses.containsKey(uri)) {
                        pendingCount++;
                    }
                    responses.put(uri, null);
                }

                pendingTracker.addPending(uri);

                // A wake-up for a different URL repeats this branch, which posts and broadcasts
                // the request again.
                broadcastLoadUrl(uri, requestToken);
                synchronized (responses) {
                    try {
                        // Checking webView inside the lock pairs with resetWebView, which nulls
                        // webView before taking the lock to notify, so a reset cannot slip between
                        // this check and wait.
                        if (responses.get(uri) == null && webView == view) {
                            responses.wait();
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
                // Whether woken by an answer or by a reset, onPageIdle is posted; it ignores a
                // view that is no longer current.
                uiScheduler.post(TaskFactory.withOneArg(gotRequestCall,
                        RemoteWebService.this, view));
                continue;
            }

            // An answer whose localPath is web404 becomes a 404 with CORS headers.
            if ("web404".equals(resourceReady.localPath)) {
                HashMap<String, String> headers = new HashMap<>();
                CommonUtils.enableCors(headers);
                return new WebResourceResponse("text/plain", "utf-8", 404, "not-found",
                        headers, new ByteArrayInputStream("[blocked]".getBytes()));
            }

            try {
                // Ordinary answers stream the cached file at localPath with status 200. They use
                // the answer's mime type and encoding, plus headers parsed from payload and CORS
                // headers.
                if (resourceReady.kind != -852365412L) {
                    HashMap<String, String> headers = ResourceInfo.parseHeaders(resourceReady.payload);
                    if (headers == null) {
                        headers = new HashMap<>();
                    }
                    CommonUtils.enableCors(headers);
                    return new WebResourceResponse(resourceReady.mimeType, resourceReady.encoding, 200,
                            "OK", headers, openLocalStream(resourceReady.localPath, uri));
                } else {
                    // Body-only answers from writeToCache go through createMockResponse; an empty
                    // body is served as "[blocked]".
                    if (!TextUtils.isEmpty(resourceReady.payload)) {
                        return DataSourceManager.createMockResponse(resourceReady.payload);
                    }
                    return new WebResourceResponse("text/plain", "utf-8",
                            new ByteArrayInputStream("[blocked]".getBytes()));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return new WebResourceResponse("text/plain", "utf-8",
                        new ByteArrayInputStream("[blocked]".getBytes()));
            }
        }
        return null;
    }

    /**
     * Forwards WebView events to the service methods; shouldInterceptRequest filters requests
     * before they reach interceptRequest.
     */
    private WebViewHost.WebListener webViewListener = new WebViewHost.WebListenerAdapter() {

        @Override
        public void onJsMessage(WebViewHost view, String func, Object... args) {
            onJsCallForService(RemoteWebService.this, view, func, args);
        }

        @Override
        public void onAjaxMessage(WebViewHost view, Object... args) {
            Log.e(TAG, "onJsAjax:" + Arrays.toString(args));
        }

        @Override
        public void onPageFinished(WebViewHost view) {
            onPageLoadedForService(RemoteWebService.this, view);
        }

        @Override
        public void onError(WebViewHost view, int code, WebViewHost.WebEvent webEvent) {
            onReceivedErrorForService(RemoteWebService.this, view, code, webEvent);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebViewHost view, String uri,
                                                          String method, Map headers) {
            if (Logger2.isLoggable("cache", Log.DEBUG)) {
                Logger2.d("cache", "%s~shouldInterceptRequest, method:%s, url:%s",
                        TAG, method, uri);
            }

            // Returning null leaves non-GET requests to the WebView itself.
            if (!"GET".equals(method)) {
                Log.w("cache", "Ignore non-GET[" + method + "] request:" + uri);
                return null;
            }

            // Favicon requests are blocked without asking a client.
            if (uri != null && uri.endsWith("/favicon.ico")) {
                Logger2.w("cache",
                        "%s~shouldInterceptRequest, ignore favicon url:%s", TAG, uri);
                return WebViewHost.RequestBlocker.blockRequest(uri, "favicon");
            }

            if (uri != null) {
                Uri parsed = Uri.parse(uri);
                if (parsed == null) {
                    return WebViewHost.RequestBlocker.blockRequest(uri, "non-url");
                }

                String host = parsed.getHost();
                // allow some xxx.com url
                if (host != null && (host.endsWith("baidu.com") || host.equals("127.0.0.1"))) {
                    Logger2.w("cache",
                            "%s~shouldInterceptRequest, pass baidu statistics when caching, url:%s",
                            TAG, uri);
                    // Requests for the listed hosts are fetched directly. While the fetch runs,
                    // they count as waiting in responses, so no new finish timer is armed.
                    try {
                        synchronized (responses) {
                            if (!responses.containsKey(uri)) {
                                pendingCount++;
                            }
                            responses.put(uri, null);
                        }
                        return fetchWithOkHttp(uri);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // After the fetch returns, the finally block undoes the count and the
                        // placeholder and posts onPageIdle so the finish timer can be re-armed.
                        // The body is streamed to the WebView after this point.
                        synchronized (responses) {
                            if (responses.containsKey(uri)) {
                                pendingCount--;
                                responses.remove(uri);
                            }
                        }
                        uiScheduler.post(TaskFactory.withOneArg(gotRequestCall,
                                RemoteWebService.this, view));
                    }
                    return null;
                }
            }
            // Remaining requests go to interceptRequest and block for a client answer.
            return interceptRequestForService(RemoteWebService.this, view, uri);
        }
    };

    /**
     * Static forwarders called from the dispatch objects and the listener; each one just calls the
     * matching instance method.
     */
    private static void loadUrlForService(RemoteWebService service, String url, int token) {
        service.loadUrl(url, token);
    }

    private static void setResponseForService(RemoteWebService service, int token, ResourceInfo resourceInfo) {
        service.setResponse(token, resourceInfo);
    }

    private static void setResponseWithBodyForService(RemoteWebService service, int token, String url, String html) {
        service.setResponseWithBody(token, url, html);
    }

    static void stopLoadingForService(RemoteWebService service, int token) {
        service.stopLoading(token);
    }

    private static void scheduleWatchdogsForService(RemoteWebService service) {
        service.scheduleWatchdogs();
    }

    private static void runChromiumBugCheck(RemoteWebService service) {
        service.checkMainThreadBlocked();
    }

    private static void notifyLoadFinishForService(RemoteWebService service, int token) {
        service.notifyLoadFinish(token);
    }

    private static void onPageIdleForService(RemoteWebService service, WebViewHost view) {
        service.onPageIdle(view);
    }

    private static void onJsCallForService(RemoteWebService service, WebViewHost view, String func, Object[] args) {
        service.onJsCall(view, func, args);
    }

    private static void onPageLoadedForService(RemoteWebService service, WebViewHost view) {
        service.onPageLoaded(view);
    }

    private static void cancelLoadCheckForService(RemoteWebService service, WebViewHost view) {
        service.cancelLoadCheck(view);
    }

    private static void onReceivedErrorForService(RemoteWebService service, WebViewHost view, int code, WebViewHost.WebEvent webEvent) {
        service.onReceivedError(view, code, webEvent);
    }

    private static WebResourceResponse interceptRequestForService(RemoteWebService service, WebViewHost view, String url) {
        return service.interceptRequest(view, url);
    }

    /**
     * Holds URLs sent out and not yet answered, and arms a 20-second exit timer on the app
     * executor when the set becomes empty. Its methods are synchronized because URLs are added
     * from WebView threads and removed on the ui thread.
     */
    private static class PendingRequestTracker {
        private final TaskExecutor scheduler;
        private Task timeoutTask = null;
        private HashSet<String> pendingUrls = new HashSet<>();
        private static final ActionKey didWaitTimeoutCall = new ActionKey(PendingRequestTracker.class, "didWaitRequestTimeout") {
            @Override
            public Object dispatch(Object sender, EventArgs args) {
                return invoke((PendingRequestTracker) sender, (EmptyEventArgs) args);
            }

            public Void invoke(PendingRequestTracker sender, EmptyEventArgs params) {
                checkPendingRequests(sender);
                return null;
            }
        };

        private static void checkPendingRequests(PendingRequestTracker me) {
            me.exitIfNoPending();
        }


        PendingRequestTracker(){
            this.scheduler = AppContext.getExecutor();
        }

        /**
         * Runs when the timeout fires and kills the process only if the set is still empty.
         */
        private void exitIfNoPending() {
            if (pendingUrls.isEmpty()) {
                Logger2.e("cache", "%s~ didWaitRequestTimeout, exit process!!!", TAG);
                // too long to wait responses
                Process.killProcess(Process.myPid());
            }
        }

        /**
         * A new request cancels an armed exit timer; the next time the set empties, a fresh one is
         * armed.
         */
        public synchronized void addPending(String url) {
            pendingUrls.add(url);
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        }

        /**
         * Example: add A, add B, then answer A leaves {B}. Answering B empties the set and posts
         * the check 20 s later. A new add in that window cancels it.
         */
        public synchronized void removePending(String url) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                // An already armed timer is kept, so the delay counts from the first time the set
                // emptied.
                if (timeoutTask != null) {
                    return;
                }
                timeoutTask = TaskFactory.withNoArgs(didWaitTimeoutCall, this);
                scheduler.postDelayed((DelayedTask) timeoutTask, 20000L);
            }
        }

        /**
         * Used when a new page loads; an armed timer is left running.
         */
        public synchronized void clearPending() {
            pendingUrls.clear();
        }

        /**
         * Used by stopLoading; also cancels the exit timer.
         */
        public synchronized void cancelAndClearPending() {
            pendingUrls.clear();
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        }
    }
}
