package app.recommend3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.recommend.RecommendControllerTest.im;
import static app.recommend.RecommendControllerTest.startController;
import static app.recommend.RecommendControllerTest.stopController;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;

/**
 * R3: the recommend engine's self-check, asked for by the broadcast "recommend.engine.check.action":
 * its 1/0 flags go over IM to "cloudapi-engine" and its text in the broadcast
 * "recommend.engine.check.reply.action".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecommendCheckManagerTest {
    private final BackendStandIn backend = new BackendStandIn();
    private final List<String> replies = new ArrayList<>();

    public RecommendCheckManagerTest() throws Exception {
    }

    @After
    public void tearDown() {
        backend.close();
        stopController();
    }

    /** Asks for the check as the debug tool does and returns the report sent over IM. */
    private JSONObject check() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getStringExtra("recommend_check_result"));
            }
        }, new IntentFilter("recommend.engine.check.reply.action"));
        im.sent.clear();
        app.sendBroadcast(new Intent("recommend.engine.check.action"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, im.sent.size());
        String sent = im.sent.get(0);
        String prefix = "cloudapi-engine:[#ds_player#][[##json##:";
        assertTrue(sent, sent.startsWith(prefix) && sent.endsWith("]]"));
        return new JSONObject(sent.substring(prefix.length(), sent.length() - 2));
    }

    @Test
    public void theCheckReportsTheTasksOverImAndAnswersTheBroadcast() throws Exception {
        startController(backend);
        JSONObject report = check();
        assertEquals("recommend_check_report", report.getString("cmd"));
        assertEquals(42, report.getLong("screen_id"));
        assertEquals(1, report.getInt("recommend_task"));
        // Face push is not bought (no launcher config), and nothing was triggered or played yet.
        assertEquals(0, report.getInt("recommend_buy"));
        assertEquals(0, report.getInt("recommend_device"));
        assertEquals(0, report.getInt("recommend_trigger"));
        assertEquals(1, replies.size());
        assertTrue(replies.get(0), replies.get(0).contains("没有购买"));
    }

    @Test
    public void withoutTasksTheCheckSaysSoAndSeesTheSensorsRecords() throws Exception {
        startController(backend, "{\"status\":\"ok\",\"data\":[{\"last_version\":5,\"task_list\":[],\"single_contents\":[]}]}");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.intent.action.CAMERASENSOR").putExtra("personstate", true));
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject report = check();
        assertEquals(0, report.getInt("recommend_task"));
        assertFalse(report.has("recommend_cache"));
        assertEquals(1, report.getInt("recommend_device"));
        assertTrue(report.getString("recommend_device_record").contains("person in"));
        assertTrue(replies.get(0), replies.get(0).contains("任务数据为空"));
    }
}
