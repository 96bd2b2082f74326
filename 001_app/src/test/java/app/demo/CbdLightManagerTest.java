package app.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.section;
import static support.TestSupport.storedPlayTask;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.os.SystemClock;
import android.view.KeyEvent;

import app.cover2.Section;
import app.recommend.RecommendControllerTest;
import com.dorsazo.player.base.app.InputEventDispatcher;
import ashy.earl.player.PlayList;
import ipc.aidl.PlayTaskManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;

/**
 * F19: CbdLightManager started as DorsazoApp starts it: the INSERT key plays, on its own scheduler,
 * the light template-A section of the play task and one of its template-B sections.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CbdLightManagerTest {
    private final BackendStandIn backend;

    public CbdLightManagerTest() throws Exception {
        backend = new BackendStandIn();
    }

    @After
    public void tearDown() {
        backend.close();
        RecommendControllerTest.stopController();
    }

    @Test
    public void insertKeyPlaysTheLightTemplates() throws Exception {
        RecommendControllerTest.startController(backend);
        // the play task the player stored: a zone with the two light templates and another section
        JSONObject task = new JSONObject().put("version", 1700000000L).put("precacheSections", new JSONArray())
                .put("schedules", new JSONArray().put(new JSONObject().put("sections", new JSONArray()
                        .put(section(60, "HD_other")).put(section(61, "HD_video_tplH_0006621"))
                        .put(section(62, "HD_video_tplH_0006622")))));
        storedPlayTask(backend, task);
        CbdLightManager manager = CbdLightManager.getInstance();
        manager.start();
        PlayList player = (PlayList) manager.getPlayer();
        long now = SystemClock.uptimeMillis();
        waitFor("key taken", 100, () -> {
            InputEventDispatcher.getInstance().dispatchKey(
                    new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INSERT, 0));
            return !player.getData().isEmpty();
        });
        List<Long> ids = new ArrayList<>();
        for (Object s : player.getData()) ids.add(((Section) s).sectionId);
        assertEquals(2, ids.size());
        assertEquals(61L, (long) ids.get(0));
        assertEquals(62L, (long) ids.get(1));
        assertTrue(PlayTaskManager.getInstance().getCurrentTask().version == 1700000000L);
    }
}
