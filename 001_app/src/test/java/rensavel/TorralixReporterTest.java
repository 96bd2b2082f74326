package rensavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static support.TestSupport.initApp;
import static support.TestSupport.shell;

import android.app.Application;

import com.dorsazo.player.base.app.AppContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.rensavel.ChannelManager;
import app.report.ReportManager;
import ashy.earl.common.task.Task;
import ashy.earl.torralix_normal.data.ErrorStorage;
import standin.ServerAppStandIn;
import standin.ServerModules;
import torralix.TorralixChannel;
import torralix.TorralixGroupStandIn;
import torralix.content.TorralixError;

/**
 * Errors of a torralix task: reported to the server's report module with the group, the task and
 * the play times, stored in the error database, and the group channel shown by the "channel"
 * shell command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class TorralixReporterTest {

    private static List<Object> storedErrors() throws Exception {
        List<Object> out = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        AppContext.dbThread().post(new Task() {
            @Override
            public void run() {
                out.addAll(ErrorStorage.getInstance().loadWithSerializer("torralix_error", 10,
                        TorralixError.Companion.serializer()));
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return out;
    }

    private static String lastRecord(ServerModules.Report report, String key) {
        String found = null;
        for (String r : new ArrayList<>(report.records)) {
            if (r.startsWith(key + "|")) found = r;
        }
        return found;
    }

    @Test
    public void taskErrorsAreReportedOnceAndStoredAndTheChannelIsShown() throws Exception {
        Application app = initApp(false);
        ServerModules.Shell shell = shell(app);
        ServerModules.Report report = new ServerModules.Report();
        ServerAppStandIn.modules.put("report", report);
        TorralixGroupStandIn group = new TorralixGroupStandIn(app, 100);
        group.join(app, TorralixGroupStandIn.taskAnswer(77, 5, 100, 200), t -> t.groupId == 77 && t.version == 5);
        ReportManager.getInstance();
        TorralixGroupStandIn.idleFor(200);
        // As the app starts them: the channel's modules register before the channel starts.
        TorralixChannel torralixChannel = TorralixChannel.getInstance();
        ChannelManager.getInstance().start();
        torralixChannel.start();
        long end = System.currentTimeMillis() + 10000;
        while (ChannelManager.getInstance().getGroupInfo() == null || ChannelManager.getInstance().getGroupInfo().groupId != 77) {
            if (System.currentTimeMillis() > end) fail("no group");
            TorralixGroupStandIn.idleFor(20);
        }

        TorralixReporter reporter = TorralixReporter.getSharedInstance();
        reporter.markTorralixStart(5, 30000);
        List<TorralixError.ErrorInfo> errors = Collections.singletonList(
                new TorralixError.ErrorInfo(200, "device-offline", "peer lost"));
        reporter.reportTorralixErrors(5, errors);
        TorralixGroupStandIn.idleFor(100);

        String record = lastRecord(report, "torralix_play_error");
        assertTrue(String.valueOf(report.records), record != null && record.endsWith("|2"));
        JSONObject body = new JSONObject(record.substring(record.indexOf('|') + 1, record.lastIndexOf('|')));
        assertEquals(77, body.getLong("groupId"));
        assertEquals(5, body.getLong("taskId"));
        assertEquals(30.0, body.getDouble("contentDuration"), 0.001);
        assertEquals("device-offline", body.getJSONArray("error").getJSONObject(0).getString("type"));

        // The same errors again, or errors of a task not being played, are not reported.
        int records = report.records.size();
        reporter.reportTorralixErrors(5, errors);
        reporter.reportTorralixErrors(6, Collections.singletonList(new TorralixError.ErrorInfo(200, "not-ok-to-play", "")));
        TorralixGroupStandIn.idleFor(100);
        assertEquals(records, report.records.size());

        List<Object> stored = storedErrors();
        assertEquals(1, stored.size());
        TorralixError error = (TorralixError) stored.get(0);
        assertEquals(77, error.getGroupId());
        assertEquals(5, error.getTaskId());
        assertEquals(errors, error.getErrors());

        String channel = shell.type("channel");
        assertTrue(channel, channel.contains("----layouts----") && channel.contains("----Send msgs----"));

        // An error text with quotes, a backslash and a line break reaches the report as that text.
        String detail = "page \"a\\b\" failed\nat load";
        reporter.reportPageErrors(-1, Collections.singletonList(new TorralixError.ErrorInfo(200, "load-failed", detail)));
        TorralixGroupStandIn.idleFor(100);
        record = lastRecord(report, "page_play_error");
        body = new JSONObject(record.substring(record.indexOf('|') + 1, record.lastIndexOf('|')));
        assertEquals(detail, body.getJSONArray("error").getJSONObject(0).getString("desc"));
        group.backend.close();
    }
}
