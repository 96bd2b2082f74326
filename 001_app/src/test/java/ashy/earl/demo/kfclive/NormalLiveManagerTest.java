package ashy.earl.demo.kfclive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.callsWith;
import static support.TestSupport.liveConfig;
import static support.TestSupport.startScreen;
import static support.TestSupport.waitFor;

import android.app.Application;

import app.recommend.RecommendControllerTest;
import com.dorsazo.shell.CommandRegistry;
import ipc.aidl.PlayTaskManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.BackendStandIn;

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

    @Test
    public void liveCallFetchesTheConfigTheShellShows() throws Exception {
        startScreen(backend, "{\"id\":42,\"name\":\"lobby\",\"key\":\"k42\",\"envToken\":\"public-test\",\"bind\":true}");
        PlayTaskManager.getInstance().start();
        waitFor("play task", 100, () -> PlayTaskManager.getInstance().getCurrentTask() != null);
        NormalLiveManager.get().start();
        waitFor("live command", 100, () -> !live().startsWith("Unknown command"));
        assertTrue(live(), live().contains("current api data is null"));

        int before = callsWith(backend, "livebroadcast_config_datas");
        backend.queue(200, liveConfig("2099-03-01", "2099-03-31"));
        RecommendControllerTest.im.receive("server", "[@ds_control@][[##json##:{\"cmd\":\"livebroadcast_call\"}]]");
        waitFor("config", 100, () -> live().contains("2099-3-1 8:0 ~ 2099-3-31 20:0"));
        String shown = live();
        assertTrue(shown, shown.contains("rtspUrl='rtsp://127.0.0.1/live'"));
        assertEquals(before + 1, callsWith(backend, "livebroadcast_config_datas"));
    }

    private static String live() {
        return CommandRegistry.getInstance().execute("live config", "console-1");
    }
}
