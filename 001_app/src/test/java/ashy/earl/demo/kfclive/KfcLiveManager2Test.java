package ashy.earl.demo.kfclive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.startScreen;
import static support.TestSupport.waitFor;

import android.app.Application;

import app.recommend.RecommendControllerTest;
import ipc.aidl.PlayTaskManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.BackendStandIn;

/**
 * KfcLiveManager2 (nothing in the tree creates it) on the main screen of a "yum" env: it asks the
 * live server for screen 42's config when it starts and again on an IM "livebroadcast_call".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KfcLiveManager2Test {
    private final BackendStandIn backend = new BackendStandIn();

    public KfcLiveManager2Test() throws Exception {
    }

    @After
    public void tearDown() {
        backend.close();
        RecommendControllerTest.stopController();
    }

    private int asked() {
        int n = 0;
        for (BackendStandIn.Call call : backend.calls()) {
            if (call.body.contains("livebroadcast_config_datas") && call.body.contains("42")) n++;
        }
        return n;
    }

    @Test
    public void liveCallAsksForTheScreensConfigAgain() throws Exception {
        startScreen(backend, "{\"id\":42,\"name\":\"lobby\",\"key\":\"k42\",\"envToken\":\"yum-test\",\"bind\":true}");
        PlayTaskManager.getInstance().start();

        String config = "{\"status\":\"ok\",\"data\":[{\"status\":\"stop\",\"stream_url\":\"rtsp://127.0.0.1/live\","
                + "\"current_sid\":42,\"adm_csid\":77,\"last_version\":3}]}";
        backend.queue(200, config);
        KfcLiveManager2 manager = new KfcLiveManager2(0L);
        manager.start();
        waitFor("first config", 100, () -> manager.isInited() && asked() == 1);

        backend.queue(200, config);
        RecommendControllerTest.im.receive("server", "[@ds_control@][[##json##:{\"cmd\":\"livebroadcast_call\"}]]");
        waitFor("second config", 100, () -> asked() == 2);
        assertEquals(2, asked());
        assertTrue(manager.isInited());
    }
}
