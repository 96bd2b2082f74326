package ashy.earl.demo.kfclive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.callsWith;
import static support.TestSupport.liveConfig;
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
import org.robolectric.shadows.ShadowLooper;

import standin.BackendStandIn;

/**
 * F7: KFCLiveManager on a "kfc" screen, started as DorsazoApp starts it: it asks the live server
 * for its config (livebroadcast_config_datas) when it starts and again 1 s after an IM
 * "livebroadcast_call"; the config's days and times become its daily task, which an IM
 * "check_time" reports back to the sender.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KFCLiveManagerTest {
    private final BackendStandIn backend = new BackendStandIn();

    public KFCLiveManagerTest() throws Exception {
    }

    @After
    public void tearDown() {
        backend.close();
        RecommendControllerTest.stopController();
    }

    private static String checkTime() throws Exception {
        RecommendControllerTest.im.sent.clear();
        RecommendControllerTest.im.receive("operator-7", "[@ds_control@][[##json##:{\"cmd\":\"check_time\"}]]");
        ShadowLooper.idleMainLooper();
        return String.join("\n", RecommendControllerTest.im.sent);
    }

    @Test
    public void liveCallFetchesTheConfigWhoseWindowCheckTimeReports() throws Exception {
        startScreen(backend, "{\"id\":42,\"name\":\"lobby\",\"key\":\"k42\",\"envToken\":\"kfc-test\",\"bind\":true}");
        PlayTaskManager.getInstance().start();
        waitFor("play task", 100, () -> PlayTaskManager.getInstance().getCurrentTask() != null);

        backend.queue(200, liveConfig("2098-01-01", "2098-12-31"));
        KFCLiveManager.get().start();
        waitFor("first config", 100, () -> {
            try {
                return callsWith(backend, "livebroadcast_config_datas") == 1 && checkTime().contains("2098-1-1 8:0 ~ 2098-12-31 20:0");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(checkTime().startsWith("operator-7:KFC live date:"));

        backend.queue(200, liveConfig("2099-03-01", "2099-03-31"));
        RecommendControllerTest.im.receive("server", "[@ds_control@][[##json##:{\"cmd\":\"livebroadcast_call\"}]]");
        waitFor("second config", 100, () -> {
            try {
                return callsWith(backend, "livebroadcast_config_datas") == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        waitFor("new window", 100, () -> {
            try {
                return checkTime().contains("2099-3-1 8:0 ~ 2099-3-31 20:0");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(2, callsWith(backend, "livebroadcast_config_datas"));
    }
}
