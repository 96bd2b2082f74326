package ashy.earl.cache.core.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.resource.ResourceInfo;
import app.webview.WebViewHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import remotefetch.FetchListener;
import remotefetch.RemoteWebFetcher;

/**
 * C4: a page fetched in RemoteWebService (its own process in the app) for the main process's
 * RemoteWebFetcher: each request of the page is asked of the main process over the binder and
 * answered with the cached file, and the end of the page is reported back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteWebServiceTest {
    private Application app;
    private RemoteWebService service;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private RemoteWebFetcher fetcher;

    @Before
    public void setUp() {
        app = initApp(true);
        service = Robolectric.buildService(RemoteWebService.class).create().get();
        // the service as the system binds it for the fetcher
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, RemoteWebService.class), new ComponentName(app, RemoteWebService.class),
                service.onBind(new Intent(app, RemoteWebService.class)));
        fetcher = new RemoteWebFetcher(app);
        fetcher.setFetchListener(new FetchListener() {
            @Override
            public void onResourceMissing(String url) {
                events.add("missing:" + url);
            }

            @Override
            public void onRequestDone(String url) {
                events.add("done:" + url);
            }

            @Override
            public void onRequestStarted(String url) {
                events.add("started:" + url);
            }

            @Override
            public void onRequestCancelled(String url) {
                events.add("cancelled:" + url);
            }
        });
    }

    /** The page's web view the service made for the current fetch. */
    private WebView pageView() throws Exception {
        Field field = RemoteWebService.class.getDeclaredField("webView");
        field.setAccessible(true);
        WebViewHost host = (WebViewHost) field.get(service);
        return host == null ? null : (WebView) host.getWebView();
    }

    /** The page asks for a url on a request thread, as the web view does. */
    private AtomicReference<Object> request(WebView view, String url) {
        AtomicReference<Object> answer = new AtomicReference<>();
        WebViewClient client = shadowOf(view).getWebViewClient();
        new Thread(() -> {
            WebResourceResponse response = client.shouldInterceptRequest(view, url);
            answer.set(response == null ? "none" : response);
        }).start();
        return answer;
    }

    private static String body(Object response) throws Exception {
        try (InputStream in = ((WebResourceResponse) response).getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void pageRequestsAreAnsweredFromTheCacheAndTheEndIsReported() throws Exception {
        String page = "http://pages.test/index.html";
        fetcher.startFetch(page);
        idleUntil(() -> {
            try {
                return pageView() != null;
            } catch (Exception e) {
                return false;
            }
        });
        WebView view = pageView();
        assertEquals(page, shadowOf(view).getLastLoadedUrl());

        String image = "http://pages.test/a.png";
        AtomicReference<Object> answer = request(view, image);
        idleUntil(() -> events.contains("missing:" + image));
        assertTrue(events.toString(), events.contains("missing:" + image));
        File file = File.createTempFile("cached", ".png");
        Files.write(file.toPath(), "png bytes".getBytes(StandardCharsets.UTF_8));
        fetcher.setResource(image, new ResourceInfo(3, image, "etag-1", file.getPath(), 0, file.length(), 0,
                null, "image/png", null, 0, true, 0, null, null));
        idleUntil(() -> answer.get() != null);
        assertEquals("image/png", ((WebResourceResponse) answer.get()).getMimeType());
        assertEquals("png bytes", body(answer.get()));

        // the page has loaded and nothing more is asked for a second: the fetch is done
        shadowOf(view).getWebViewClient().onPageFinished(view, page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        idleUntil(() -> events.contains("done:" + page));
        assertTrue(events.toString(), events.contains("done:" + page));
    }

    @Test
    public void blockedMissingAndStoppedRequests() throws Exception {
        String page = "http://pages.test/other.html";
        fetcher.startFetch(page);
        idleUntil(() -> {
            try {
                return pageView() != null;
            } catch (Exception e) {
                return false;
            }
        });
        WebView view = pageView();
        assertEquals("[blocked]", body(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "http://pages.test/favicon.ico")));
        // the page's injected script is left to the web view itself
        assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "http://pages.test/inject.js"));

        // a url the main process marks as missing gets a 404
        String missing = "http://pages.test/gone.png";
        AtomicReference<Object> gone = request(view, missing);
        idleUntil(() -> events.contains("missing:" + missing));
        fetcher.setResource(missing, new ResourceInfo(4, missing, null, "web404", 0, 0, 0, null, null, null,
                0, true, 0, null, null));
        idleUntil(() -> gone.get() != null);
        assertEquals(404, ((WebResourceResponse) gone.get()).getStatusCode());

        // a stopped fetch ends the page: a request still waiting gets nothing
        String late = "http://pages.test/late.png";
        AtomicReference<Object> waiting = request(view, late);
        idleUntil(() -> events.contains("missing:" + late));
        fetcher.stopFetch();
        idleUntil(() -> waiting.get() != null);
        assertEquals("none", waiting.get());
        idleUntil(() -> {
            try {
                return pageView() == null;
            } catch (Exception e) {
                return false;
            }
        });
        assertNull(pageView());
    }
}
