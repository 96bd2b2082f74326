package ashy.earl.demo.kfclive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import standin.BackendStandIn;
import standin.ServerAppStandIn;
import standin.ServerModules;

/**
 * KFCLiveManager's rule: on a screen whose env token is none of the KFC ones (yum, k8s, kfc,
 * ssdlookgray) it stays idle: no live config is asked for and "check_time" gets no answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KFCLiveManagerOtherScreenTest {
    private final BackendStandIn backend;

    public KFCLiveManagerOtherScreenTest() throws Exception {
        backend = new BackendStandIn();
    }

    @After
    public void tearDown() {
        backend.close();
        RecommendControllerTest.stopController();
    }

    @Test
    public void otherEnvironmentsStayIdle() throws Exception {
        ServerAppStandIn.modules.put("screen", new ServerModules.Screen(
                "{\"id\":42,\"name\":\"lobby\",\"key\":\"k42\",\"envToken\":\"star-test\",\"bind\":true}"));
        RecommendControllerTest.startController(backend);
        long end = System.currentTimeMillis() + 10000;
        while (ScreenClient.getInstance().getScreenInfo() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(ScreenClient.getInstance().getScreenInfo() != null);
        PlayTaskManager.getInstance().start();
        KFCLiveManager.get().start();
        // well past the 1 s after which a KFC screen asks for its config
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        RecommendControllerTest.im.sent.clear();
        RecommendControllerTest.im.receive("operator-7", "[@ds_control@][[##json##:{\"cmd\":\"check_time\"}]]");
        ShadowLooper.idleMainLooper();
        assertTrue(RecommendControllerTest.im.sent.toString(), RecommendControllerTest.im.sent.isEmpty());
        for (BackendStandIn.Call call : backend.calls()) {
            assertFalse(call.body, call.body.contains("livebroadcast_config_datas"));
        }
    }
}
