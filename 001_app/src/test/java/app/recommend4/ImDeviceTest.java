package app.recommend4;

import static org.junit.Assert.assertEquals;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;
import trigger.TriggerManager;

/**
 * R3: the IM control messages ImDevice (started by RecommendController) acts on: "pay_notify",
 * "remote_broadcast", "recommend_task_check" and the other commands, which become "im_cmd".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImDeviceTest {
    private final BackendStandIn backend = new BackendStandIn();
    private final List<JSONObject> imCmds = new ArrayList<>();

    public ImDeviceTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        startController(backend);
        TriggerManager.getInstance().addListener((name, value) -> {
            if ("im_cmd".equals(name)) imCmds.add((JSONObject) value);
        });
    }

    @After
    public void tearDown() {
        backend.close();
        stopController();
    }

    private static void control(String json) throws Exception {
        im.receive("server", "[@ds_control@][[##json##:" + json + "]]");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPaymentNoticeBecomesAnImCommandWithItsState() throws Exception {
        control("{\"cmd\":\"pay_notify\",\"pay_state\":\"paid\"}");
        assertEquals(1, imCmds.size());
        assertEquals("pay_notify", imCmds.get(0).getString("cmd"));
        assertEquals("paid", imCmds.get(0).getString("params"));
        assertEquals(42, imCmds.get(0).getLong("screen_id"));
    }

    @Test
    public void aRemoteBroadcastIsSentOnThisDevice() throws Exception {
        List<String> got = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getStringExtra("level"));
            }
        }, new IntentFilter("com.example.LIGHT"));
        control("{\"cmd\":\"remote_broadcast\",\"info\":{\"action_name\":\"com.example.LIGHT\","
                + "\"params_key\":\"level\",\"params_value\":\"3\"}}");
        assertEquals(List.of("3"), got);
        assertTrue(imCmds.isEmpty());
    }

    @Test
    public void theServerCanAskForTheSelfCheck() throws Exception {
        im.sent.clear();
        control("{\"cmd\":\"recommend_task_check\"}");
        assertEquals(1, im.sent.size());
        assertTrue(im.sent.get(0), im.sent.get(0).contains("\"recommend_task\":1"));
    }

    @Test
    public void anyOtherCommandIsAnImCommandWithoutParams() throws Exception {
        control("{\"cmd\":\"change_interactive_task\"}");
        assertEquals(1, imCmds.size());
        assertEquals("change_interactive_task", imCmds.get(0).getString("cmd"));
        assertTrue(imCmds.get(0).isNull("params"));
    }
}
