package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.ServerAppStandIn;
import standin.ServerModules;

/**
 * N2: IM messages between the player and the server app's "im" module (ImClient2 under ImClient),
 * with the listeners, the interceptors and the control messages the other parts' commands use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImClientTest {
    private static ServerModules.Im im;
    private final List<String> got = new ArrayList<>();
    private final MessageListener listener = new MessageListener() {
        @Override
        public void onNewMsg(String from, String msg) {
            got.add(from + ":" + msg);
        }

        @Override
        public void onStateChanged(int state) {
            got.add("state:" + ImClient.Companion.stateName(state));
        }
    };

    @Before
    public void setUp() {
        Application app = initApp(true);
        if (im == null) {
            im = new ServerModules.Im();
        }
        ServerAppStandIn.modules.put("im", im);
        ServerAppStandIn.connect(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagesFlowBothWays() throws Exception {
        ImClient client = ImClient.get();
        client.addListener(listener);
        idle();
        assertEquals(5, client.getState());

        im.receive("server-1", "hello");
        idle();
        assertTrue(got.contains("server-1:hello"));

        assertTrue(client.sendMsg("peer-2", "hi"));
        assertTrue(im.sent.contains("peer-2:hi"));
        client.removeListener(listener);
    }

    @Test
    public void interceptorConsumesMessageBeforeListeners() throws Exception {
        ImClient client = ImClient.get();
        client.addListener(listener);
        MsgInterceptor interceptor = (from, msg) -> msg.startsWith("[@ds_control@]");
        client.addInterceptor(interceptor);
        idle();
        got.clear();

        im.receive("server-1", "[@ds_control@][[##json##:{\"cmd\":\"reboot\"}]]");
        im.receive("server-1", "plain");
        idle();
        assertEquals(1, got.size());
        assertEquals("server-1:plain", got.get(0));

        client.removeInterceptor(interceptor);
        client.removeListener(listener);
    }

    @Test
    public void controlMessageParsing() throws Exception {
        JSONObject json = ImClient.parseControlMsg("[@ds_control@][[##json##:{\"cmd\":\"reboot\",\"delay\":3}]]");
        assertEquals("reboot", json.getString("cmd"));
        assertEquals(3, json.getInt("delay"));
        assertNull(ImClient.parseControlMsg("[@ds_control@][[##json##:not json]]"));
        assertNull(ImClient.parseControlMsg("{\"cmd\":\"reboot\"}"));
    }
}
