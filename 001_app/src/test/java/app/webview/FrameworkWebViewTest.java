package app.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;
import static support.TestSupport.request;

import android.app.Application;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import device.DeviceCheck;

/**
 * The web view wrapper as the players create it (DeviceCheck.createWebViewHost): the page's JS
 * bridge, the request blocker and the SSL error setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameworkWebViewTest {

    /** Records what the wrapper reports; answers GETs of "/cached" with a body of its own. */
    private static class Recorder implements WebViewHost.WebListener {
        final List<Object[]> jsMessages = new ArrayList<>();
        final List<Object> ajax = new ArrayList<>();
        final List<Object[]> errors = new ArrayList<>();
        final List<Thread> jsThreads = new ArrayList<>();

        @Override
        public void onJsMessage(WebViewHost host, String name, Object... args) {
            jsMessages.add(new Object[]{host, name, args});
            jsThreads.add(Thread.currentThread());
        }

        @Override
        public void onAjaxMessage(WebViewHost host, Object... args) {
            ajax.add(args[0]);
        }

        @Override
        public void onLayoutDone(WebViewHost host) {
        }

        @Override
        public void onPageFinished(WebViewHost host) {
        }

        @Override
        public void onError(WebViewHost host, int errorType, WebViewHost.WebEvent error) {
            errors.add(new Object[]{errorType, error});
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebViewHost host, String url, String method, Map headerMap) {
            if (!url.endsWith("/cached")) return null;
            return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("<p>cached</p>".getBytes()));
        }
    }

    private WebViewHost host;
    private WebView webView;
    private Recorder recorder;

    @Before
    public void setUp() {
        Application app = initApp(false);
        host = DeviceCheck.createWebViewHost(app);
        recorder = new Recorder();
        host.setListener(recorder);
        webView = (WebView) host.getWebView();
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes());
    }

    @Test
    public void pageLoadsAndItsJsCallsReachTheListenerOnTheMainThread() throws Exception {
        host.loadUrl("file:///sdcard/page/index.html");
        assertEquals("file:///sdcard/page/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        WebViewHost.JsBridge bridge = (WebViewHost.JsBridge) shadowOf(webView).getJavascriptInterface("Android");
        bridge.onDispatch("order", "{\"id\":7}");
        assertTrue(recorder.jsMessages.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.jsMessages.size());
        Object[] message = recorder.jsMessages.get(0);
        assertSame(host, message[0]);
        assertEquals("onDispatch", message[1]);
        assertArrayEquals(new Object[]{"order", "{\"id\":7}"}, (Object[]) message[2]);
        assertSame(Looper.getMainLooper().getThread(), recorder.jsThreads.get(0));

        // Ajax and submit go straight to the listener.
        bridge.onAjax("{\"a\":1}");
        bridge.onSubmit("{\"b\":2}");
        assertEquals(List.of("{\"a\":1}", "{\"b\":2}"), recorder.ajax);

        // Destroyed: the bridge no longer reaches the listener.
        host.destroy();
        bridge.onAjax("{\"c\":3}");
        assertEquals(2, recorder.ajax.size());
    }

    @Test
    public void nonGetRequestsAreBlockedAndListenerAnswersGetCorsHeaders() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();

        WebResourceResponse blocked = client.shouldInterceptRequest(webView, request("POST", "http://shop/api"));
        assertEquals("text/plain", blocked.getMimeType());
        assertEquals("[blocked]", body(blocked));

        WebResourceResponse cached = client.shouldInterceptRequest(webView, request("GET", "http://shop/cached"));
        assertEquals("<p>cached</p>", body(cached));
        assertEquals("*", cached.getResponseHeaders().get("Access-Control-Allow-Origin"));

        // Requests the listener doesn't answer load normally.
        assertEquals(null, client.shouldInterceptRequest(webView, request("GET", "http://shop/other")));

        // With DOM storage off in the page settings, other methods pass to the listener too.
        host.applySettings(new WebViewHost.PageSettings(true, false, false));
        assertEquals(null, client.shouldInterceptRequest(webView, request("POST", "http://shop/api")));
    }

    @Test
    public void httpErrorBeforeAnyPageSettingsGoesToTheListener() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedHttpError(webView, request("GET", "http://shop/page"),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", new HashMap<>(), null));
        assertEquals(1, recorder.errors.size());
        assertEquals(3, recorder.errors.get(0)[0]);
    }

    @Test
    public void sslErrorsGoToTheListenerUnlessTheDeviceAllowsThem() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        final boolean[] proceeded = new boolean[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("shop", "ca", "20200101", "20300101"), "https://shop/");

        client.onReceivedSslError(webView, handler, error);
        assertFalse(proceeded[0]);
        assertEquals(1, recorder.errors.size());
        assertEquals(4, recorder.errors.get(0)[0]);

        ShadowSystemProperties.override("persist.sys.allow_ssl_error", "true");
        client.onReceivedSslError(webView, handler, error);
        assertTrue(proceeded[0]);
        assertEquals(1, recorder.errors.size());
    }
}
