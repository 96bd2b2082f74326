package app.recommend.task;

import static app.recommend.RecommendControllerTest.startController;
import static app.recommend.RecommendControllerTest.stopController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.find;
import static support.TestSupport.fullHdLayout;
import static support.TestSupport.idleUntil;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.cache2.CacheManager2;
import app.cache2.CacheManager2Test;
import app.cover2.Section;
import app.monitor.LoaderListenerAdapter;
import app.recommend.RecommendController;
import app.webview.WebViewHost;
import ashy.earl.cache.core.web.RemoteWebService;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.TransitionPlayer;
import ashy.earl.player_normal.items.SectionItem;
import standin.BackendStandIn;
import trigger.TriggerManager;

/**
 * R1: a trigger picks an interactive task whose content is a template (theme 4), and the
 * controller's TemplateScheduler, one of PlayActivity's main-player schedulers, plays the cached
 * template section for the task's duration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TemplateSchedulerTest {
    private final BackendStandIn backend = new BackendStandIn();

    public TemplateSchedulerTest() throws Exception {
    }

    @After
    public void tearDown() {
        backend.close();
        stopController();
    }

    private static WebView fetchView(RemoteWebService service) {
        WebViewHost host = ReflectionHelpers.getField(service, "webView");
        return host == null ? null : (WebView) host.getWebView();
    }

    /** Task 9's answer: when the camera sees someone, play template section 7 (cached ahead) for 10 s as theme themeId. */
    static String answer(int themeId, String page) {
        return "{\"status\":\"ok\",\"data\":[{\"last_version\":5,\"single_contents\":[{\"type\":\"tpl\","
                + "\"player_style\":\"animation_by_js\",\"cs_type\":\"web\",\"cs_id\":7,\"etag\":\"e7\",\"duration\":10,"
                + "\"cache_policy\":11,\"n_tpl_size\":\"1920x1080\",\"dynamic_url\":\"" + page + "\"}],\"task_list\":["
                + "{\"context\":[{\"play_type\":\"tpl\",\"theme_id\":0,\"cs_value\":0,\"task_id\":9}],"
                + "\"trigger_new\":{\"type\":\"single\",\"name\":\"num\",\"face_num\":\">=1\",\"device_type\":\"camera\"},"
                + "\"action_new\":{\"contents\":[{\"theme_id\":" + themeId + ",\"task_id\":9,\"duration\":10,\"intent\":\"play\","
                + "\"resources\":[{\"resource_id\":7,\"resource_type\":\"web\"}]}]}}]}]}";
    }

    /**
     * Starts the cache and the controller with task 9 (theme themeId); the template page is
     * fetched into the cache. The task states told ("last_task_state") go to states.
     */
    static RecommendController startWithCachedTemplate(BackendStandIn backend, int themeId, List<String> states) throws Exception {
        CacheManager2Test.startCache();
        // The page-fetch service of the app's web process, as the system binds it for the cache.
        Application app = RuntimeEnvironment.getApplication();
        RemoteWebService fetcher = Robolectric.buildService(RemoteWebService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RemoteWebService.class),
                new ComponentName(app, RemoteWebService.class), fetcher.onBind(new Intent(app, RemoteWebService.class)));
        String page = CacheManager2Test.url("/tpl/7.html");
        List<String> cached = new ArrayList<>();
        CacheManager2.getInstance().getOwnerCache("recommend_interaction").addListener(new LoaderListenerAdapter() {
            @Override
            public void onLoadSucceed(CacheManager2.ResourceSetLoad load) {
                cached.add(load.request.uniqueUri);
            }
        });
        TriggerManager.getInstance().addListener((name, value) -> {
            if ("last_task_state".equals(name)) states.add(String.valueOf(value));
        });
        RecommendController controller = startController(backend, answer(themeId, page));
        // The cache fetches the template page in the service's web view; the page loads.
        idleUntil(() -> fetchView(fetcher) != null);
        WebView fetching = fetchView(fetcher);
        assertEquals(page, shadowOf(fetching).getLastLoadedUrl());
        shadowOf(fetching).getWebViewClient().onPageFinished(fetching, page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        idleUntil(() -> !cached.isEmpty());
        assertEquals(1, cached.size());
        return controller;
    }

    /** A 1920x1080 layout for a player. */
    static FrameLayout layout() {
        FrameLayout container = fullHdLayout(RuntimeEnvironment.getApplication());
        return container;
    }

    /** Someone comes before the camera; the template page shows up in container and loads. */
    static WebView personComes(FrameLayout container) throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.intent.action.CAMERASENSOR").putExtra("personstate", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The cached page is looked up on the io thread.
        idleUntil(() -> find(container, WebView.class) != null && shadowOf(find(container, WebView.class)).getLastLoadedUrl() != null);
        WebView web = find(container, WebView.class);
        assertNotNull(web);
        assertEquals(CacheManager2Test.url("/tpl/7.html"), shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return web;
    }

    @Test
    public void aPersonBeforeTheCameraPlaysTheTasksCachedTemplate() throws Exception {
        List<String> states = new ArrayList<>();
        RecommendController controller = startWithCachedTemplate(backend, 4, states);
        // The main player, as PlayActivity builds it with the controller's template scheduler.
        FrameLayout container = layout();
        TemplateScheduler scheduler = controller.getInteractionPlayerA();
        ItemPlayer player = new ItemPlayer("normal", container, scheduler);
        player.setSwitcher(new TransitionPlayer());
        player.start();

        personComes(container);
        assertTrue(player.getPlayingItem().item instanceof SectionItem);
        assertEquals(scheduler, player.getPlayingItem().schedule);
        assertEquals(7, ((Section) player.getPlayingItem().item.getData()).sectionId);
        assertEquals(9, scheduler.getTaskId());
        // The template's context (type 4) of task 9 is current and its start is told.
        assertEquals(List.of(4), ContextManager.getInstance().getTypeIds());
        assertEquals(List.of(9L), ContextManager.getInstance().getTaskIds());
        assertEquals(List.of("{\"state\":\"9-0\",\"screen_id\":42}"), states);

        // After the task's 10 s the template ends: nothing plays and the end is told.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(scheduler.getCurrentPlayInfo());
        assertNull(player.getPlayingItem());
        assertEquals("{\"state\":\"9-1\",\"screen_id\":42}", states.get(states.size() - 1));
    }
}
