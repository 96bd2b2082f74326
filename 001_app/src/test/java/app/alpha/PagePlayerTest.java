package app.alpha;

import static ashy.earl.torralix_page.core.PageLeaderStandIn.PEER;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.SCREEN;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.waitFor;
import static support.TestSupport.callsWith;
import static support.TestSupport.initApp;
import static support.TestSupport.startCaches;
import static org.junit.Assert.assertEquals;

import android.app.Application;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import app.cache2.CacheManager2;
import app.recommend.RecommendController;
import app.recommend.RecommendControllerTest;
import ashy.earl.torralix_page.core.PageItem;
import ashy.earl.torralix_page.core.PageLeaderStandIn;
import standin.BackendStandIn;
import torralix.TorralixGroupStandIn;

/**
 * The page player's success path, on the channel of the torralix group this screen leads: a
 * waiting alpha asks for the recommend page with the "scenicSpots" section (152), the page player
 * plays it and acknowledges (154), the page plays to its end on the other screen and the result
 * (153, no error) finishes the alpha as done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class PagePlayerTest {
    private static final String WAITING = "{\"status\":\"ok\",\"data\":[{\"imgs_list\":[{\"sid\":\"7\","
            + "\"imgsurl\":[\"http://cdn.test/a.png\"],\"status\":\"waiting\"}]}]}";

    @BeforeClass
    public static void linkPort() throws Exception {
        PageLeaderStandIn.pickLinkPort();
    }

    /** The interactive task whose content holds a page with a "scenicSpots" section on the other screen. */
    private static String recommendTasks() throws Exception {
        JSONObject page = new JSONObject().put("page_id", 1).put("duration", 3).put("tiles", new JSONArray().put(
                new JSONObject().put("screen_id", PEER).put("list", new JSONArray().put(
                        new JSONObject().put("section_id", 5).put("section_type", "scenicSpots").put("duration", 3)))));
        JSONObject task = new JSONObject()
                .put("context", new JSONArray().put(new JSONObject().put("play_type", "tpl").put("task_id", 9)))
                .put("trigger_new", new JSONObject().put("type", "single").put("name", "num")
                        .put("face_num", ">=1").put("device_type", "camera"))
                .put("action_new", new JSONObject().put("contents", new JSONArray().put(new JSONObject()
                        .put("theme_id", 1).put("task_id", 9).put("duration", 10).put("intent", "play")
                        .put("resources_new", new JSONArray().put(new JSONObject().put("pages", new JSONArray().put(page)))))));
        return new JSONObject().put("status", "ok").put("data", new JSONArray().put(new JSONObject()
                .put("last_version", 5).put("single_contents", new JSONArray()).put("task_list", new JSONArray().put(task))))
                .toString();
    }

    @Test
    public void acknowledgedPlayRequestEndsWithTheResultDone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStandIn backend = new BackendStandIn();
        BackendStandIn rpc = new BackendStandIn();
        ShadowSystemProperties.override("persist.sys.alpha_rpc_url", rpc.baseUrl() + "/openapi/json");

        // As DorsazoApp starts them: permissions and the resource caches, the recommend controller
        // and the page player (their channel messages registered before the channel starts).
        initApp(true);
        startCaches(app);
        waitFor("caches", () -> CacheManager2.getInstance().isInited());
        RecommendControllerTest.startController(backend, recommendTasks());
        PageItem adapter = PagePlayer.getInstance().getAdapter();

        // This screen leads the group; the page player's adapter is in its "normal" page player.
        PageLeaderStandIn leader = new PageLeaderStandIn();
        leader.start(TorralixGroupStandIn.taskAnswer(77, 6, SCREEN, PEER), t -> t.groupId == 77 && t.version == 6,
                () -> new PageItem[]{adapter});
        PageLeaderStandIn.Peer peer = leader.peer;
        // The other screen can play, its "scenicSpots" section (as the page player patched it) ready.
        peer.send(52, new JSONObject().put("playerName", "normal").put("okPlay", true));
        peer.send(51, new JSONObject().put("playerName", "normal").put("scheduler", "ExtraAlpha").put("cache",
                new JSONArray().put(new JSONObject().put("uri", "scenicSpots_2333").put("state", 1))));
        // This screen (joined now) asks for its tasks anew from the group's backend; the server
        // changes the interactive task over IM.
        leader.group.backend.answer("get_interactive_scene_by_assist", 200, recommendTasks());
        leader.group.backend.answer("get_interactive_content_by_assist", 200, recommendTasks());
        leader.group.sendIm("{\"cmd\":\"change_interactive_task\"}");
        waitFor("task", () -> RecommendController.getInstance().getContentFetcher().getPlayTask().version == 5);

        rpc.queue(200, WAITING);
        AlphaPlayer.getInstance().start();
        leader.group.screen.screen.configInfo = "{\"configs\":{\"ptapp_defdatas\":\"{\\\"video\\\":[\\\"" + rpc.baseUrl()
                + "/alpha.mp4\\\"]}\"}}";
        leader.group.screen.screen.callback.onConfigChanged(leader.group.screen.screen.configInfo);
        waitFor("alpha list", () -> callsWith(rpc, "\"method\":\"get_showdatas_list\"") == 1);

        // The waiting alpha asks for the page (152), the page player plays it and acknowledges
        // (154, no timeout); the page is prepared, switched to and started on the other screen.
        waitFor("prepare", () -> peer.last(53) != null);
        int session = peer.last(53).getInt("session");
        peer.state(session, "preparing");
        peer.state(session, "prepared");
        waitFor("switch", () -> peer.has(55, session));
        peer.state(session, "switched");
        waitFor("start", () -> peer.has(56, session));

        // At the page's end the result (153, no error) finishes the alpha: reported done.
        waitFor("report", () -> callsWith(rpc, "\"method\":\"rpt_showdata_status\"") == 1);
        JSONObject report = null;
        for (BackendStandIn.Call call : rpc.calls()) {
            if (call.body.contains("rpt_showdata_status")) report = new JSONObject(call.body);
        }
        assertEquals("done", report.getJSONArray("params").getJSONObject(0).getJSONArray("rpt_data")
                .getJSONObject(0).getString("status"));
        leader.stop();
        backend.close();
        rpc.close();
    }
}
