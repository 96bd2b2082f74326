package ashy.earl.player_normal.block;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.find;
import static support.TestSupport.initApp;
import static support.TestSupport.request;

import android.app.Application;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorsazo.net.NetCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import app.callback.BlockCallback;
import app.resource.ResourceInfo;
import ashy.earl.player_normal.util.RotationLayout;

/**
 * The web block as MediaItem shows a page: its cached resources given, online requests allowed and
 * (persist.sys.dorsazo_web_get) fetched here; the page's requests come through the web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportWebViewTest {

    /** The block attached with this cache; its web view. */
    private static WebView attach(HashMap<String, ResourceInfo> cache) {
        Application app = initApp(false);
        ShadowSystemProperties.override("persist.sys.dorsazo_web_get", "true");
        RotationLayout layout = new RotationLayout(app);
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("url", "http://shop/index.html");
        attrs.put("web-cache", cache);
        attrs.put("allow-online-request", true);
        new ReportWebView().attach(layout, new BlockCallback() {
            @Override public void onPrepare(DisplayBlock block) { }
            @Override public void onEvent(DisplayBlock block, String type, Object data) { }
            @Override public void onError(DisplayBlock block, String message, Object data) { }
        }, attrs);
        return find(layout, WebView.class);
    }

    @Test
    public void aPostOfACachedUrlIsLeftToTheWebView() {
        HashMap<String, ResourceInfo> cache = new HashMap<>();
        cache.put("http://shop/api/order", new ResourceInfo(1, "http://shop/api/order", "", "/data/cache/1", 0, 2, 0, "",
                "application/json", "utf-8", 0, true, 0, "", ""));
        WebView webView = attach(cache);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals(null, client.shouldInterceptRequest(webView, request("POST", "http://shop/api/order")));
    }

    @Test
    public void anOnlineFetchThatFailsIsLeftToTheWebView() throws Exception {
        WebView webView = attach(new HashMap<>());
        NetCore.getInstance();
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // the web view asks on a thread of its own
        Object[] answer = {"none"};
        Thread page = new Thread(() -> {
            try {
                answer[0] = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView,
                        request("GET", "http://127.0.0.1:" + closed + "/app.js"));
            } catch (Throwable t) {
                answer[0] = t;
            }
        });
        page.start();
        page.join(20000);
        assertEquals(null, answer[0]);
    }
}
