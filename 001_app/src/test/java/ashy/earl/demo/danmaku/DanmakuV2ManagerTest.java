package ashy.earl.demo.danmaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static support.TestSupport.waitFor;

import android.app.Application;

import app.data.PlayerScreenInfo;
import app.recommend.RecommendControllerTest;
import ashy.earl.player_normal.data.LottieTask;
import ashy.earl.torralix_page.core.PagePlaylist;
import com.dorsazo.player.base.app.ScreenManager;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import kotlinx.serialization.json.Json;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import standin.BackendStandIn;

import support.TestSupport;

/**
 * F17: DanmakuV2Manager started as DorsazoApp starts it, on screen 42 of the "public" env: its data
 * helper GETs the lottie config (persist.sys.danmaku_lottie_url) and the entries listing this
 * screen become the contents of its lottie page scheduler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DanmakuV2ManagerTest {
    private final BackendStandIn backend = new BackendStandIn();
    private final MockWebServer config = new MockWebServer();

    public DanmakuV2ManagerTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        backend.close();
        config.shutdown();
        RecommendControllerTest.stopController();
    }

    public static LottieTask.LottieContent content(PagePlaylist scheduler, String type) {
        return ReflectionHelpers.callInstanceMethod(PagePlaylist.class, scheduler, "getContent",
                ClassParameter.from(String.class, type));
    }

    /** The server's address by IP (the app's resolver knows no "localhost"). */
    public static String url(MockWebServer server, String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + path;
    }

    /** Starts the backend on screen 42 ("public" env) and the config server answering body ($ = its base url). */
    public static void startScreen(BackendStandIn backend, MockWebServer config, String property, String body)
            throws Exception {
        config.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return "/screenv2.json".equals(request.getPath())
                        ? new MockResponse().setHeader("ETag", "c1").setBody(body.replace("$", url(config, "/")))
                        : new MockResponse().setResponseCode(404);
            }
        });
        config.start(InetAddress.getLoopbackAddress(), 0);
        ShadowSystemProperties.override(property, url(config, "/screenv2.json"));
        TestSupport.startScreen(backend, "{\"id\":42,\"name\":\"lobby\",\"key\":\"k42\",\"envToken\":\"public\",\"bind\":true}");
        ReflectionHelpers.setField(ScreenManager.getInstance(), "screenInfo", Json.Default.decodeFromString(
                PlayerScreenInfo.Companion.getDefaultSerializer(),
                "{\"serverInfo\":{\"id\":42,\"name\":\"lobby\",\"envToken\":\"public\",\"bind\":true}}"));
    }

    @Test
    public void configOfThisScreenFillsTheLottieScheduler() throws Exception {
        startScreen(backend, config, "persist.sys.danmaku_lottie_url", "["
                + "{\"type\":\"lottie\",\"res\":{\"type\":\"heart\",\"id\":7,\"version\":\"v1\",\"url\":\"$heart.json\"},\"screens\":[41,42]},"
                + "{\"type\":\"lottie\",\"res\":{\"type\":\"star\",\"id\":8,\"version\":\"v1\",\"url\":\"$star.json\"},\"screens\":[99]}]");
        DanmakuV2Manager manager = DanmakuV2Manager.get();
        manager.start();
        PagePlaylist lottie = manager.danmakuLottiePageScheduler();
        waitFor("lottie contents", 100, () -> content(lottie, "heart") != null);

        assertEquals("/screenv2.json", config.takeRequest(1, TimeUnit.SECONDS).getPath());
        assertEquals(url(config, "/heart.json"), content(lottie, "heart").url);
        assertNull(content(lottie, "star"));
    }
}
