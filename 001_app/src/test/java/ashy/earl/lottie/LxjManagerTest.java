package ashy.earl.lottie;

import static ashy.earl.demo.danmaku.DanmakuV2ManagerTest.content;
import static ashy.earl.demo.danmaku.DanmakuV2ManagerTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static support.TestSupport.waitFor;

import android.app.Application;

import app.recommend.RecommendControllerTest;
import ashy.earl.demo.danmaku.DanmakuV2ManagerTest;
import ashy.earl.torralix_page.core.PagePlaylist;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import standin.BackendStandIn;

/**
 * F15: LxjManager started as DorsazoApp starts it, on screen 42 of the "public" env: its data
 * helper GETs the lottie config (persist.sys.lxj_lottie_url); of the entries listing this screen,
 * "discount" ones fill the discount page scheduler and the rest the free one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LxjManagerTest {
    private final BackendStandIn backend = new BackendStandIn();
    private final MockWebServer config = new MockWebServer();

    public LxjManagerTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        backend.close();
        config.shutdown();
        RecommendControllerTest.stopController();
    }

    @Test
    public void configOfThisScreenFillsTheFreeAndDiscountPages() throws Exception {
        DanmakuV2ManagerTest.startScreen(backend, config, "persist.sys.lxj_lottie_url", "["
                + "{\"res\":{\"type\":\"free_a\",\"id\":1,\"version\":\"v1\",\"url\":\"$free.json\"},\"screens\":[42]},"
                + "{\"res\":{\"type\":\"discount\",\"id\":2,\"version\":\"v3\",\"url\":\"$discount.json\"},\"screens\":[42]},"
                + "{\"res\":{\"type\":\"free_b\",\"id\":3,\"version\":\"v1\",\"url\":\"$other.json\"},\"screens\":[7]}]");
        LxjManager manager = LxjManager.getInstance();
        manager.start();
        PagePlaylist free = (PagePlaylist) manager.getPageItem();
        PagePlaylist discount = (PagePlaylist) manager.getDiscountPageItem();
        waitFor("lottie contents", 100, () -> content(free, "free_a") != null);

        assertEquals("/screenv2.json", config.takeRequest(1, TimeUnit.SECONDS).getPath());
        assertEquals(url(config, "/discount.json"), content(discount, "discount").url);
        assertNull(content(free, "discount"));
        assertNull(content(free, "free_b"));
    }
}
