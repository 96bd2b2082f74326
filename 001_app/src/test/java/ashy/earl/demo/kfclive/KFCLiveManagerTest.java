package ashy.earl.demo.kfclive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.recommend.RecommendControllerTest;
import app.screen2.ScreenClient;
import ipc.aidl.PlayTaskManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.BackendStandIn;
import standin.ServerAppStandIn;
import standin.ServerModules;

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

    private static String config(String startDay, String endDay) {
        return "{\"status\":\"ok\",\"data\":[{\"status\":\"start\",\"stream_url\":\"rtsp://127.0.0.1/live\","
                + "\"current_sid\":42,\"adm_csid\":77,\"start_date\":\"" + startDay + "\",\"end_date\":\"" + endDay
                + "\",\"start_dttime\":\"08:00\",\"end_dttime\":\"20:00\",\"last_version\":3}]}";
    }

    private int asked() throws Exception {
        int n = 0;
        for (BackendStandIn.Call call : backend.calls()) {
            if (call.body.contains("livebroadcast_config_datas")) n++;
        }
        return n;
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private static String checkTime() throws Exception {
        RecommendControllerTest.im.sent.clear();
        RecommendControllerTest.im.receive("operator-7", "[@ds_control@][[##json##:{\"cmd\":\"check_time\"}]]");
        ShadowLooper.idleMainLooper();
        return String.join("\n", RecommendControllerTest.im.sent);
    }

    @Test
    public void liveCallFetchesTheConfigWhoseWindowCheckTimeReports() throws Exception {
        ServerModules.Screen screen = new ServerModules.Screen();
        screen.screenInfo = "{\"id\":42,\"name\":\"lobby\",\"key\":\"k42\",\"envToken\":\"kfc-test\",\"bind\":true}";
        screen.screenString = "{\"data\":[{}]}";
        screen.fetchState = "{\"status\":\"ok\"}";
        screen.configInfo = "{\"configs\":{}}";
        screen.onOffs = "[]";
        ServerAppStandIn.modules.put("screen", screen);
        RecommendControllerTest.startController(backend);
        waitFor("screen info", () -> ScreenClient.getInstance().getScreenInfo() != null);
        PlayTaskManager.getInstance().start();
        waitFor("play task", () -> PlayTaskManager.getInstance().getCurrentTask() != null);

        backend.queue(200, config("2098-01-01", "2098-12-31"));
        KFCLiveManager.get().start();
        waitFor("first config", () -> {
            try {
                return asked() == 1 && checkTime().contains("2098-1-1 8:0 ~ 2098-12-31 20:0");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(checkTime().startsWith("operator-7:KFC live date:"));

        backend.queue(200, config("2099-03-01", "2099-03-31"));
        RecommendControllerTest.im.receive("server", "[@ds_control@][[##json##:{\"cmd\":\"livebroadcast_call\"}]]");
        waitFor("second config", () -> {
            try {
                return asked() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        waitFor("new window", () -> {
            try {
                return checkTime().contains("2099-3-1 8:0 ~ 2099-3-31 20:0");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(2, asked());
    }
}
