package app.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.idleUntil;

import android.os.Looper;

import app.recommend.RecommendControllerTest;
import ipc.aidl.PlayTaskManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.BackendStandIn;

/**
 * F1: DemoManager started as DorsazoApp starts it (after RecommendController and PlayTaskManager):
 * the IM "alpha_page_play" is answered to its sender: "Need pageId" without a page id, "Can't find
 * page:<id>" for a page that no interactive task holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DemoManagerTest {
    private final BackendStandIn backend;

    public DemoManagerTest() throws Exception {
        backend = new BackendStandIn();
    }

    @After
    public void tearDown() {
        backend.close();
    }

    private static void im(String json) throws Exception {
        RecommendControllerTest.im.receive("operator-7", "[@ds_control@][[##json##:" + json + "]]");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alphaPagePlayIsAnsweredToItsSender() throws Exception {
        RecommendControllerTest.startController(backend);
        PlayTaskManager.getInstance().start();
        DemoManager manager = DemoManager.getInstance();
        manager.start();
        idleUntil(manager::isInited);
        assertTrue("started", manager.isInited());

        im("{\"cmd\":\"alpha_page_play\"}");
        im("{\"cmd\":\"alpha_page_play\",\"page_id\":5,\"playCount\":2}");
        String sent = String.join("\n", RecommendControllerTest.im.sent);
        assertTrue(sent, sent.contains("operator-7:Need pageId"));
        assertTrue(sent, sent.contains("operator-7:Can't find page:5"));
        RecommendControllerTest.stopController();
    }
}
