package app.alrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.startScreen;
import static support.TestSupport.waitFor;

import android.app.Application;

import app.recommend.RecommendControllerTest;
import com.dorsazo.shell.CommandRegistry;
import ipc.aidl.PlayTaskManager;
import rensavel.TorralixPlayManager;
import torralix.TorralixChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.BackendStandIn;

/**
 * F12: CheckManager started as DorsazoApp starts it: the shell "checkmenu" has no menu to check
 * before a data source is set; with the menu source set and no web template answered yet, it
 * reports this screen's template as static (code 1001).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckManagerTest {
    private final BackendStandIn backend;

    public CheckManagerTest() throws Exception {
        backend = new BackendStandIn();
    }

    @After
    public void tearDown() {
        backend.close();
        RecommendControllerTest.stopController();
    }

    private static String checkmenu() {
        return CommandRegistry.getInstance().execute("checkmenu", "console-1");
    }

    @Test
    public void checkmenuReportsTheMenuSourceState() throws Exception {
        startScreen(backend, "{\"id\":42,\"uid\":9,\"name\":\"lobby\",\"key\":\"k42\",\"bind\":true}");
        PlayTaskManager.getInstance().start();
        TorralixChannel.getInstance();
        TorralixPlayManager.getInstance().start();
        CheckManager manager = CheckManager.getInstance();
        manager.start();
        waitFor("started", 100, manager::isInited);

        assertEquals("No menu info!", checkmenu().trim());

        manager.setDataSource(new HulalaMenuSource());
        String out = checkmenu();
        assertTrue(out, out.startsWith("Working check menu status info"));
        assertTrue(out, out.contains("\"screenId\":42"));
        assertTrue(out, out.contains("\"ScreenUid\":9"));
        assertTrue(out, out.contains("\"code\":1001"));
    }
}
