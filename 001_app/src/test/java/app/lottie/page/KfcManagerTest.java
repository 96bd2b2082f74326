package app.lottie.page;

import static org.junit.Assert.assertTrue;
import static support.TestSupport.startScreen;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.content.Intent;

import app.recommend.RecommendControllerTest;
import ipc.aidl.PlayTaskManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import standin.BackendStandIn;

/**
 * F15: KfcManager (the lottie theme pages) started as DorsazoApp starts it, on screen 42: an IM
 * "ralsavel_msg_push" asks the backend for the screen's theme list; a "ralsavel_msg_push"
 * broadcast queues its theme, and a theme that no interactive task plays is reported back as
 * "error" (upt_json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KfcManagerTest {
    private final BackendStandIn backend;

    public KfcManagerTest() throws Exception {
        backend = new BackendStandIn();
    }

    @After
    public void tearDown() {
        backend.close();
        RecommendControllerTest.stopController();
    }

    private JSONObject call(String method) throws Exception {
        for (BackendStandIn.Call call : backend.calls()) {
            if (method.equals(call.data().optString("method"))) return call.data();
        }
        return null;
    }

    private BooleanSupplier called(String method) {
        return () -> {
            try {
                return call(method) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    @Test
    public void themePushAsksForThemesAndReportsAnUnplayableTheme() throws Exception {
        startScreen(backend, "{\"id\":42,\"name\":\"lobby\",\"key\":\"k42\",\"bind\":true}");
        PlayTaskManager.getInstance().start();
        KfcManager manager = KfcManager.obtain();
        manager.start();
        waitFor("started", 100, manager::isInited);

        RecommendControllerTest.im.receive("server", "[@ds_control@][[##json##:{\"cmd\":\"ralsavel_msg_push\"}]]");
        waitFor("theme list asked", 100, called("get_scene_theme_datas_for_pushscreen"));
        String asked = call("get_scene_theme_datas_for_pushscreen").toString();
        assertTrue(asked, asked.contains("42"));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ralsavel_msg_push")
                .putExtra("theme_target_type", "birthday").putExtra("ralsavel", "birthday_theme")
                .putExtra("activityid", "A1").putExtra("wishid", "w1"));
        waitFor("status report", 100, called("upt_json"));
        String report = call("upt_json").toString();
        assertTrue(report, report.contains("error"));
        assertTrue(report, report.contains("10000000000"));
    }
}
