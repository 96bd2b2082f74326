package com.dorsazo.player.showpad;

import static org.junit.Assert.assertEquals;
import static support.TestSupport.calls;
import static support.TestSupport.initApp;
import static support.TestSupport.startCaches;
import static support.TestSupport.waitFor;

import android.app.Application;

import app.cache2.CacheManager2;
import com.dorsazo.net.NetCore;
import com.dorsazo.player.base.app.CacheReporter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.BackendStandIn;
import standin.PlayerScreen;
import standin.ServerAppStandIn;
import standin.ServerModules.Dispatch;

/** The showpad tasks ("get_ds_interactive_tasks_dianbo"): asked at start, and again on an IM content update. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShowpadManagerTest {

    private static int asked(BackendStandIn backend) {
        try {
            return calls(backend, "get_ds_interactive_tasks_dianbo");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void contentUpdateMessageAsksForTheTasksAgain() throws Exception {
        Application app = initApp(false);
        BackendStandIn backend = new BackendStandIn();
        ServerAppStandIn.modules.put("netcore", new ServerAppStandIn.NetcoreModule(backend.baseUrl()));
        ServerAppStandIn.modules.put("dispatch", new Dispatch(0));
        NetCore.getInstance();
        PlayerScreen screen = new PlayerScreen(6070, null, null).ready(app);
        startCaches(app);
        CacheReporter.getInstance().start();
        waitFor("caches", () -> CacheManager2.getInstance().isInited());
        backend.answer("get_ds_interactive_tasks_dianbo", 200, new JSONObject().put("status", "ok")
                .put("data", new JSONArray().put(new JSONObject().put("shop_nickname", "shop").put("last_version", 1))).toString());

        ShowpadManager manager = ShowpadManager.getInstance();
        manager.start();
        waitFor("tasks", () -> manager.getCurrentTask() != null);
        assertEquals(1, asked(backend));

        screen.im.receive("server", "[@ds_control@][[##json##:{\"cmd\":\"content_updated\",\"sche_type\":\"dm_cf\"}]]");
        waitFor("tasks asked again", () -> asked(backend) == 2);
        backend.close();
    }
}
