package app.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.section;
import static support.TestSupport.storedPlayTask;
import static support.TestSupport.waitFor;

import android.app.Application;

import app.cover2.Section;
import app.recommend.RecommendControllerTest;
import ashy.earl.player.PlayList;
import com.dorsazo.player.base.app.ScreenManager;
import ipc.aidl.PlayTaskManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import standin.BackendStandIn;

/**
 * BaNuTriggerManager started as DorsazoApp starts it: the IM "banu_trigger_player_control"
 * {sectionId, status "start"} plays that section of the play task on its scheduler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaNuTriggerManagerTest {
    private final BackendStandIn backend;

    public BaNuTriggerManagerTest() throws Exception {
        backend = new BackendStandIn();
    }

    @After
    public void tearDown() {
        backend.close();
        RecommendControllerTest.stopController();
    }

    private static void control(String json) throws Exception {
        RecommendControllerTest.im.receive("server", "[@ds_control@][[##json##:" + json + "]]");
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void imControlPlaysTheNamedSection() throws Exception {
        RecommendControllerTest.startController(backend);
        // the play task the player stored: a zone of three sections
        JSONObject task = new JSONObject().put("version", 1700000000L).put("precacheSections", new JSONArray())
                .put("schedules", new JSONArray().put(new JSONObject().put("sections", new JSONArray()
                        .put(section(60, "HD_other")).put(section(61, "HD_video_tplH_0006621"))
                        .put(section(62, "HD_video_tplH_0006622")))));
        storedPlayTask(backend, task);
        BaNuTriggerManager manager = BaNuTriggerManager.getInstance();
        manager.start();
        PlayList player = (PlayList) manager.getPlayer();
        waitFor("section played", 100, () -> {
            try {
                control("{\"cmd\":\"banu_trigger_player_control\",\"sectionId\":62,\"status\":\"start\"}");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !player.getData().isEmpty();
        });
        assertEquals(1, player.getData().size());
        assertEquals(62L, ((Section) player.getData().get(0)).sectionId);
        assertTrue(PlayTaskManager.getInstance().getCurrentTask().version == 1700000000L);
    }

    @Test
    public void aBusEventAfterAnNfcEventIsPlayed() throws Exception {
        RecommendControllerTest.startController(backend);
        JSONObject task = new JSONObject().put("version", 1700000000L).put("schedules", new JSONArray())
                .put("precacheSections", new JSONArray().put(section(70, "HD_nfc_0")).put(section(71, "HD_nfc_1")));
        storedPlayTask(backend, task);
        BaNuTriggerManager manager = BaNuTriggerManager.getInstance();
        manager.start();
        PlayList player = (PlayList) manager.getPlayer();
        long now = System.currentTimeMillis();
        // an NFC event as the IM hands it on, timed by the real clock
        waitFor("nfc event played", 100, () -> {
            BaNuTriggerManager.sendStarbucksPlay(manager, "3156541603", now);
            return !player.getData().isEmpty() && ((Section) player.getData().get(0)).sectionId == 70L;
        });

        // the bus event's sequence is small, its timestamp later than the NFC event's
        PlaylistBus.getInstance().post("single", "3274985211", 10, 2, now + 1000,
                Collections.singletonList(ScreenManager.getInstance().getScreenId()));
        ShadowLooper.idleMainLooper();
        assertEquals(71L, ((Section) player.getData().get(0)).sectionId);
    }
}
