package app.interrupt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.calls;
import static support.TestSupport.initApp;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.os.Looper;

import app.cover2.Section;
import ashy.earl.player.PlayList;
import com.dorsazo.net.NetCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.BackendStandIn;
import standin.PlayerScreen;
import standin.ServerAppStandIn;

/**
 * F2: IM "insert_high_level" {ins_sid, expire_tm} asks the backend for the interrupt task
 * (get_highlevel_commercials) and plays its sections on the interrupt scheduler with the alert
 * sound; an expired message asks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterruptManagerTest {
    private BackendStandIn backend;

    @After
    public void tearDown() {
        if (backend != null) backend.close();
    }

    private static String control(String json) {
        return "[@ds_control@][[##json##:" + json + "]]";
    }

    @Test
    public void insertHighLevelPlaysTheReturnedSectionsWithTheAlert() throws Exception {
        Application app = initApp(true);
        backend = new BackendStandIn();
        ServerAppStandIn.modules.put("netcore", new ServerAppStandIn.NetcoreModule(backend.baseUrl()));
        NetCore.getInstance();
        PlayerScreen screen = new PlayerScreen(4242, null, null).ready(app);
        AtomicInteger alerts = new AtomicInteger();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alerts.incrementAndGet());

        InterruptManager manager = InterruptManager.getInstance();
        manager.start();
        shadowOf(Looper.getMainLooper()).idle();

        // an expired insert is dropped before any request
        long past = System.currentTimeMillis() / 1000 - 10;
        screen.im.receive("server", control("{\"cmd\":\"insert_high_level\",\"ins_sid\":8,\"expire_tm\":" + past + "}"));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertEquals(0, calls(backend, "get_highlevel_commercials"));

        JSONObject section = new JSONObject()
                .put("player_style", "animation_by_js")
                .put("sche_id", 31).put("cs_id", 55).put("cs_type", "normal").put("etag", "e1")
                .put("duration", 15).put("cache_policy", 1).put("tpl_name", "HD_notice")
                .put("dynamic_url", "http://cdn.test/notice/index.html");
        backend.queue(200, new JSONObject().put("status", "ok")
                .put("data", new JSONArray().put(new JSONObject().put("sections", new JSONArray().put(section)))).toString());
        long future = System.currentTimeMillis() / 1000 + 600;
        screen.im.receive("server", control("{\"cmd\":\"insert_high_level\",\"ins_sid\":9,\"expire_tm\":" + future + "}"));

        PlayList scheduler = (PlayList) manager.getInterruptScheduler();
        waitFor("interrupt sections", () -> !scheduler.getData().isEmpty());
        assertEquals(1, calls(backend, "get_highlevel_commercials"));
        JSONObject params = null;
        for (BackendStandIn.Call call : backend.calls()) {
            if ("get_highlevel_commercials".equals(call.data().optString("method"))) {
                params = call.data().getJSONArray("params").getJSONObject(0);
            }
        }
        assertEquals(9, params.getLong("ins_sid"));
        assertEquals(4242, params.getLong("screen_id"));
        List<?> items = scheduler.getData();
        assertEquals(1, items.size());
        Section played = (Section) items.get(0);
        assertEquals(55, played.sectionId);
        assertEquals("HD_notice", played.tplName);
        assertTrue("alert sound", alerts.get() >= 1);
    }
}
