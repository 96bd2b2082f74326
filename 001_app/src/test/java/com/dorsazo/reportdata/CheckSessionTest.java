package com.dorsazo.reportdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;

import com.dorsazo.reportdata.data.DebugData;
import com.dorsazo.reportdata.data.NoteData;
import com.dorsazo.reportdata.data.ReportData;
import com.dorsazo.reportdata.util.CacheSPUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import app.screen2.ScreenClient;
import standin.BackendStandIn;
import standin.ServerAppStandIn;
import standin.ServerModules;

/**
 * N10: a self-check session's failed result is reported to the backend after the 5-minute delay,
 * for this screen, and the reported note is kept so that the same result is not sent again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckSessionTest {

    /** A session of one check type, as the menu and camera sessions are built. */
    private static class MenuSession extends CheckSession {
        MenuSession() {
            super("menu", "menu-call", "Menu check");
        }

        @Override public void setup() { }
        @Override protected void start() { }
        @Override protected void stop() { }
        @Override protected String switchDebugToString(int type) { return "type-" + type; }

        @Override
        protected DebugData.DebugInfo fillerDebugInfo(int type, int notifyType, Object obj) {
            return new DebugData.DebugInfo(false, String.valueOf(obj), "check the menu file");
        }

        @Override protected void notifySuccessRst(int type, Object obj) { }
        @Override protected void notifyErrorRst(int type, Object obj) { }
        @Override protected void notifyWarningRst(int type, Object obj) { }

        @Override
        protected NoteData getNoteData(String error, String success) {
            return new NoteData(getName(), getDesc(), error, success, "");
        }

        @Override
        protected ReportData getReportData() {
            return new ReportData(CheckSession.REPORT_EVENT_MENU);
        }
    }

    @Test
    public void failedCheckIsReportedOnceAfterTheDelay() throws Exception {
        Application app = initApp(true);
        try (BackendStandIn backend = new BackendStandIn()) {
            ServerAppStandIn.modules.put("netcore", new ServerAppStandIn.NetcoreModule(backend.baseUrl()));
            ServerModules.Screen screen = new ServerModules.Screen();
            screen.screenInfo = "{\"id\":77,\"name\":\"menu-board\"}";
            ServerAppStandIn.modules.put("screen", screen);
            ServerAppStandIn.connect(app);
            idleUntil(() -> ScreenClient.getInstance().getScreenInfo() != null);

            MenuSession session = new MenuSession();
            session.notifyError(CheckSession.DEBUG_TYPE_CONFIG, "menu.json missing");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(session.getCacheCheckStr(), session.getCacheCheckStr().contains("menu.json missing"));
            assertEquals(0, backend.calls().size());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            idleUntil(() -> CacheSPUtil.getReportNote("menu") != null);

            List<BackendStandIn.Call> calls = backend.calls();
            assertEquals(1, calls.size());
            JSONObject data = calls.get(0).data();
            assertEquals(CheckSession.REPORT_EVENT_MENU, data.getString("method"));
            JSONObject params = data.getJSONArray("params").getJSONObject(0);
            assertEquals(ScreenClient.getInstance().getScreenInfo().id, params.getLong("screen_id"));
            assertEquals("error", params.getString("status"));
            assertTrue(params.getJSONObject("note").getString("info").contains("menu.json missing"));

            // the same failure again: the stored note already says so, nothing more is sent
            session.notifyError(CheckSession.DEBUG_TYPE_CONFIG, "menu.json missing");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, backend.calls().size());
        }
    }
}
