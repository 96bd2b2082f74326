package com.dorsazo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.reportdata.ReportEventApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.BackendStandIn;
import standin.ServerAppStandIn;

/**
 * N1: api calls through NetCore with the server app's "netcore" module (RemoteNetCore) giving the
 * client's identity, token and lookup, and the backend stand-in on loopback answering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetCoreTest {
    private static BackendStandIn backend;
    private static ServerAppStandIn.NetcoreModule netcore;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, true);
        if (backend == null) {
            backend = new BackendStandIn();
            netcore = new ServerAppStandIn.NetcoreModule(backend.baseUrl());
            ServerAppStandIn.modules.put("netcore", netcore);
        }
        ServerAppStandIn.install(app);
        NetCore.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the request as its callers do and waits for the answer on the main thread. */
    static Object[] run(ApiRequest<?> request) throws InterruptedException {
        Object[] answer = new Object[3];
        request.makeRequest((result, error) -> {
            answer[0] = result;
            answer[1] = error;
            answer[2] = Boolean.TRUE;
        });
        long end = System.currentTimeMillis() + 20000;
        while (answer[2] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return answer;
    }

    @Test
    public void apiCallCarriesClientInfoAndAuth() throws Exception {
        int before = backend.calls().size();
        Object[] answer = run(new ReportEventApi(42L, "{\"event\":\"report_data_status_menu\",\"status\":\"ok\"}"));

        assertNull(answer[1]);
        assertEquals(Boolean.TRUE, answer[0]);
        List<BackendStandIn.Call> calls = backend.calls();
        assertEquals(before + 1, calls.size());
        BackendStandIn.Call call = calls.get(before);
        assertEquals("/geo/api_digital_signage/json", call.path);
        assertTrue(call.body.startsWith("data="));
        JSONObject data = call.data();
        assertEquals("report_data_status_menu", data.getString("method"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                data.getJSONObject("client_info").getString("bundle_id"));
        JSONObject auth = data.getJSONObject("auth");
        assertEquals("did-1", auth.getString("auth_id"));
        assertEquals("auth-1", auth.getString("auth_token"));
        assertEquals(42L, data.getJSONArray("params").getJSONObject(0).getLong("screen_id"));
    }
}
