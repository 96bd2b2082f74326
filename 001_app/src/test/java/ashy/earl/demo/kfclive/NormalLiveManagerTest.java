package ashy.earl.demo.kfclive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.recommend.RecommendControllerTest;
import app.screen2.ScreenClient;
import com.dorsazo.shell.CommandRegistry;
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
 * F7: NormalLiveManager on a "public" screen, started as DorsazoApp starts it: an IM
 * "livebroadcast_call" asks the live server for the config 1 s later; the shell "live config"
 * shows the config and the daily window it became.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NormalLiveManagerTest {
    private final BackendStandIn backend = new BackendStandIn();

    public NormalLiveManagerTest() throws Exception {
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

    @Test
    public void liveCallFetchesTheConfigTheShellShows() throws Exception {
        ServerModules.Screen screen = new ServerModules.Screen();
        screen.screenInfo = "{\"id\":42,\"name\":\"lobby\",\"key\":\"k42\",\"envToken\":\"public-test\",\"bind\":true}";
        screen.screenString = "{\"data\":[{}]}";
        screen.fetchState = "{\"status\":\"ok\"}";
        screen.configInfo = "{\"configs\":{}}";
        screen.onOffs = "[]";
        ServerAppStandIn.modules.put("screen", screen);
        RecommendControllerTest.startController(backend);
        waitFor("screen info", () -> ScreenClient.getInstance().getScreenInfo() != null);
        PlayTaskManager.getInstance().start();
        waitFor("play task", () -> PlayTaskManager.getInstance().getCurrentTask() != null);
        NormalLiveManager.get().start();
        waitFor("live command", () -> !live().startsWith("Unknown command"));
        assertTrue(live(), live().contains("current api data is null"));

        int before = asked();
        backend.queue(200, config("2099-03-01", "2099-03-31"));
        RecommendControllerTest.im.receive("server", "[@ds_control@][[##json##:{\"cmd\":\"livebroadcast_call\"}]]");
        waitFor("config", () -> live().contains("2099-3-1 8:0 ~ 2099-3-31 20:0"));
        String shown = live();
        assertTrue(shown, shown.contains("rtspUrl='rtsp://127.0.0.1/live'"));
        assertEquals(before + 1, asked());
    }

    private static String live() {
        return CommandRegistry.getInstance().execute("live config", "console-1");
    }
}
