package app.cover2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static support.TestSupport.calls;
import static support.TestSupport.initApp;
import static support.TestSupport.startCaches;
import static support.TestSupport.waitFor;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.cache2.CacheManager2;
import app.schedule.ScheduleMode;
import standin.BackendStandIn;
import torralix.TorralixGroupStandIn;

/**
 * The normal play task of the main screen: asked of the backend ("get_ds_player_schedule", with
 * the cover widgets and multi ranges) once the screen is bound, parsed into zones, cover widgets
 * and sections, handed to the player, and asked again when an IM message says widgets or contents
 * changed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class NormalPlayDataHelperTest {

    private static String scheduleAnswer(int version) throws Exception {
        JSONObject zone = new JSONObject()
                .put("play_mode", "time_range")
                .put("new_time_range", new JSONArray().put("08:00-12:00"))
                .put("sche_id", 5)
                .put("keep_timeline", 1)
                .put("sections", new JSONArray());
        JSONObject widget = new JSONObject().put("type", 1).put("link_widget", "雪花").put("wg_cs_id", 12)
                .put("modified_time", 1000);
        JSONObject task = new JSONObject()
                .put("last_version", version)
                .put("schedules", new JSONArray().put(zone))
                .put("widget_sections", new JSONArray().put(widget))
                .put("scene_play_config", "scene-" + version);
        return new JSONObject().put("status", "ok").put("data", new JSONArray().put(task)).toString();
    }

    @Test
    public void playTaskIsFetchedParsedAndRefetchedOnImUpdates() throws Exception {
        Application app = initApp(false);
        TorralixGroupStandIn group = new TorralixGroupStandIn(app, 100);
        group.join(app, TorralixGroupStandIn.taskAnswer(77, 5, 100, 200), t -> t.groupId == 77 && t.version == 5);
        BackendStandIn backend = group.backend;
        backend.queue(200, scheduleAnswer(3));

        List<PlaySection> tasks = new CopyOnWriteArrayList<>();
        NormalPlayDataHelper helper = new NormalPlayDataHelper() {
            @Override
            protected void onPlayTaskChanged(PlaySection section) {
                if (section != null) tasks.add(section);
            }
        };
        // As DorsazoApp starts them: permissions and the resource caches, then the player's data.
        startCaches(app);
        waitFor("caches", () -> CacheManager2.getInstance().isInited());
        helper.start();
        waitFor("play task", () -> !tasks.isEmpty() && tasks.get(tasks.size() - 1).version == 3);

        JSONObject params = null;
        for (BackendStandIn.Call call : backend.calls()) {
            if (call.data().optString("method").equals("get_ds_player_schedule")) {
                params = call.data().getJSONArray("params").getJSONObject(0);
            }
        }
        assertEquals(100, params.getLong("screen_id"));
        assertEquals("did-1", params.getString("device_did"));
        assertEquals(1, params.getInt("cover_widget"));
        assertEquals(1, params.getInt("multi_range"));

        PlaySection task = helper.getPlayTask();
        assertEquals(1, task.zones.size());
        Zone zone = task.zones.get(0);
        assertEquals(ScheduleMode.TIME_RANGE, zone.mode);
        assertEquals(5, zone.serial);
        assertTrue(zone.exclusive);
        assertEquals(1, zone.timeRanges.size());
        assertEquals(1, task.widgets.size());
        assertEquals(12, task.widgets.get(0).widgetId);
        assertEquals(4, ((CoverWidget.ClientAnimationInfo) task.widgets.get(0).contentInfo).clientAnimationType);
        assertEquals("scene-3", task.scenePlayConfig);

        // Contents of another schedule type are not this player's: nothing is asked.
        int asked = calls(backend, "get_ds_player_schedule");
        group.sendIm("{\"cmd\":\"content_updated\",\"sche_type\":\"ad\"}");
        TorralixGroupStandIn.idleFor(300);
        assertEquals(asked, calls(backend, "get_ds_player_schedule"));

        // Widgets changed: asked again, and the new task reaches the player.
        backend.queue(200, scheduleAnswer(4));
        group.sendIm("{\"cmd\":\"widget_updated\"}");
        waitFor("new play task", () -> tasks.get(tasks.size() - 1).version == 4);
        assertEquals(asked + 1, calls(backend, "get_ds_player_schedule"));
        backend.close();
    }
}
