package app.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.player.base.app.AppContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import standin.BackendStandIn;

/**
 * The extra-alpha JSON-RPC calls as AlphaPlayer makes them (JsonRpcRequest.makeRequestDefaults on
 * the main loop), posted to the JSON-RPC url that AlphaPlayer.init sets, here a loopback stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonRpcRequestTest {
    private BackendStandIn rpc;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, false);
        NetCore.getInstance();
        rpc = new BackendStandIn();
        JsonRpcRequest.Companion.setBaseUrl(rpc.baseUrl() + "/openapi/json");
    }

    @After
    public void tearDown() {
        rpc.close();
    }

    /** Runs the request as AlphaPlayer does and lets the clock run until the answer arrives. */
    private static <T> Object[] run(JsonRpcRequest<T> request) throws InterruptedException {
        Object[] answer = new Object[3];
        JsonRpcRequest.makeRequestDefaults(request, (result, error) -> {
            answer[0] = result;
            answer[1] = error;
            answer[2] = Boolean.TRUE;
            return kotlin.Unit.INSTANCE;
        });
        long end = System.currentTimeMillis() + 20000;
        while (answer[2] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(5);
        }
        return answer;
    }

    @Test
    public void getAlphasPostsTheRpcCallAndKeepsTheWaitingImages() throws Exception {
        rpc.queue(200, "{\"status\":\"ok\",\"data\":[{\"imgs_list\":["
                + "{\"sid\":\"7\",\"imgsurl\":[\"http://cdn.test/a.png\",\"http://cdn.test/b.png\"],\"status\":\"waiting\"},"
                + "{\"sid\":\"8\",\"imgsurl\":[\"http://cdn.test/c.png\"],\"status\":\"done\"}]}]}");
        Object[] answer = run(new GetAlphasRequest());

        assertNull(answer[1]);
        List<?> alphas = (List<?>) answer[0];
        assertEquals(1, alphas.size());
        assertEquals(new GetAlphasRequest.ExtraAlpha("7", "http://cdn.test/a.png", ""), alphas.get(0));
        BackendStandIn.Call call = rpc.calls().get(0);
        assertEquals("/openapi/json", call.path);
        JSONObject body = new JSONObject(call.body);
        assertEquals("get_showdatas_list", body.getString("method"));
        assertEquals("scenicSpots", body.getJSONArray("params").getJSONObject(0).getString("datafrom"));
    }

    @Test
    public void aBadGatewayIsTriedAgainButAnRpcErrorComesBackAtOnce() throws Exception {
        rpc.queue(502, "busy");
        rpc.queue(200, "{\"status\":\"ok\",\"data\":[{}]}");
        GetAlphasRequest.ExtraAlpha shown = new GetAlphasRequest.ExtraAlpha("7", "http://cdn.test/a.png", "");
        Object[] answer = run(new ShowStatusReport(shown, false));
        assertNull(answer[1]);
        assertEquals("", answer[0]);
        assertEquals(2, rpc.calls().size());
        JSONObject report = new JSONObject(rpc.calls().get(1).body);
        assertEquals("rpt_showdata_status", report.getString("method"));
        assertEquals("done", report.getJSONArray("params").getJSONObject(0)
                .getJSONArray("rpt_data").getJSONObject(0).getString("status"));

        rpc.queue(200, "{\"status\":\"error\",\"code\":401,\"message\":\"denied\"}");
        answer = run(new ShowStatusReport(shown, true));
        NetCoreException error = (NetCoreException) answer[1];
        assertEquals(NetCoreException.TYPE_API, error.type);
        assertEquals(401, error.code);
        assertEquals(3, rpc.calls().size());
        assertTrue(rpc.calls().get(2).body.contains("\"status\":\"error\""));
    }
}
