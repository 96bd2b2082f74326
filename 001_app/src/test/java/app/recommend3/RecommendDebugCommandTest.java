package app.recommend3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.recommend.RecommendControllerTest.startController;
import static support.TestSupport.initApp;
import static support.TestSupport.shell;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BackendStandIn;
import standin.ServerModules;

/**
 * R1: the shell command "recommend" dumps the engine's state: the sensors' records, the hits, the
 * current context and the screen's tasks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecommendDebugCommandTest {
    private final BackendStandIn backend = new BackendStandIn();

    public RecommendDebugCommandTest() throws Exception {
    }

    @After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void theRecommendCommandDumpsTheRecordsContextAndTasks() throws Exception {
        // the shell is in the stand-in before the controller's start binds the server (again)
        ServerModules.Shell shell = shell(initApp(true));
        startController(backend);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.intent.action.CAMERASENSOR").putExtra("personstate", true));
        shadowOf(Looper.getMainLooper()).idle();

        String dump = shell.type("recommend");
        assertTrue(dump, dump.contains("Sensor Camera  person in"));
        assertTrue(dump, dump.contains("当前上下文:flow_Elf/ "));
        assertTrue(dump, dump.contains("推荐任务ID :9"));
        assertTrue(dump, dump.contains("触发外设说明 : num"));
    }
}
