package app.demo;

import static org.junit.Assert.assertEquals;
import static support.TestSupport.storedPlayTask;
import static support.TestSupport.waitFor;

import android.app.Application;

import app.cache2.CacheManager2Test;
import app.cover2.Section;
import app.recommend.RecommendControllerTest;
import app.screen2.ScreenClient;
import ashy.earl.player.PlayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.InetAddress;

import standin.BackendStandIn;
import standin.ServerAppStandIn;
import standin.ServerModules;

/**
 * F11: PosMenuManager started as DorsazoApp starts it: of the play task's precached web templates,
 * the one whose infor.txt (fetched through the cache from persist.sys.templates_url) names the
 * "AlrilixPosMenu" window type is played on its scheduler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PosMenuManagerTest {
    private final BackendStandIn backend;
    private final MockWebServer templates = new MockWebServer();

    public PosMenuManagerTest() throws Exception {
        backend = new BackendStandIn();
    }

    @After
    public void tearDown() throws Exception {
        backend.close();
        templates.shutdown();
        RecommendControllerTest.stopController();
    }

    private String url(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + templates.getPort() + path;
    }

    private JSONObject section(long id, String tpl) throws Exception {
        return new JSONObject().put("sectionId", id).put("tplName", tpl).put("duration", 10).put("playType", "web")
                .put("cachePolicy", 11).put("etag", "e" + id).put("costdownUrl", url("/pages/" + tpl + ".zip"))
                .put("playAttrs", new JSONObject().put("playUrl", url("/pages/" + tpl + ".html")));
    }

    @Test
    public void theTemplateNamedPosMenuByItsInfoIsPlayed() throws Exception {
        ShadowSystemProperties.override("ro.st.costdown", "true");
        templates.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.endsWith("/infor.txt")) {
                    String type = path.contains("HD_pos_menu") ? "AlrilixPosMenu" : "Banner";
                    return new MockResponse().setBody("{\"PosMenuFloatWindowType\":\"" + type + "\"}");
                }
                return new MockResponse().setBody("page " + path);
            }
        });
        templates.start(InetAddress.getLoopbackAddress(), 0);
        ShadowSystemProperties.override("persist.sys.templates_url", url("/tpl/"));
        ServerAppStandIn.modules.put("screen", new ServerModules.Screen(
                "{\"id\":42,\"name\":\"lobby\",\"key\":\"k42\",\"envToken\":\"public\",\"bind\":true}"));
        CacheManager2Test.startCache();
        RecommendControllerTest.startController(backend);
        waitFor("screen info", 100, () -> ScreenClient.getInstance().getScreenInfo() != null);
        // the play task the player stored: two precached web templates, the second the POS menu
        JSONObject task = new JSONObject().put("version", 1700000000L).put("schedules", new JSONArray())
                .put("precacheSections", new JSONArray().put(section(70, "HD_banner")).put(section(71, "HD_pos_menu")));
        storedPlayTask(backend, task);
        PosMenuManager manager = PosMenuManager.getSharedInstance();
        manager.start();
        PlayList player = manager.getScheduler();
        waitFor("pos menu played", 100, () -> !player.getData().isEmpty());

        assertEquals(1, player.getData().size());
        assertEquals(71L, ((Section) player.getData().get(0)).sectionId);
    }
}
