package app.report;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ServerAppStandIn;
import standin.ServerModules;

/**
 * N3: reports and dispatches with a policy go to the server app's "report" module (IpcReportImpl
 * under ReportManager), once the module is connected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportManagerTest {

    @Test
    public void reportAndDispatchReachTheServer() {
        Application app = initApp(true);
        ServerModules.Report report = new ServerModules.Report();
        ServerAppStandIn.modules.put("report", report);
        ServerAppStandIn.connect(app);

        ReportManager manager = ReportManager.getInstance();
        shadowOf(Looper.getMainLooper()).idle();

        manager.report("play_log", "{\"id\":1}");
        manager.dispatch("realtime", "{\"id\":2}", 1);

        assertTrue(report.records.toString(), report.records.contains("play_log|{\"id\":1}|3"));
        assertTrue(report.records.toString(), report.records.contains("realtime|{\"id\":2}|1"));
    }

    @Test
    public void serversBefore263TakeNoPolicy() {
        Application app = initApp(true);
        ServerModules.Report report = new ServerModules.Report();
        ServerAppStandIn.modules.put("report", report);
        int version = ServerAppStandIn.version;
        ServerAppStandIn.version = 20006200;
        try {
            ServerAppStandIn.connect(app);
            ReportManager manager = ReportManager.getInstance();
            shadowOf(Looper.getMainLooper()).idle();

            manager.dispatch("realtime", "{\"id\":3}", 1);
            assertTrue(report.records.toString(), report.records.contains("realtime|{\"id\":3}|-1"));
        } finally {
            ServerAppStandIn.version = version;
        }
    }
}
