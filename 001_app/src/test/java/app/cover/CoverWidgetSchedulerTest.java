package app.cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.initApp;
import static support.TestSupport.startCaches;
import static support.TestSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;

import org.andengine.opengl.view.RenderSurfaceView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.cache2.CacheManager2;
import app.particle.ParticleEmitter;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.ScheduleInfo;
import ipc.aidl.PlayTaskManager;
import torralix.TorralixGroupStandIn;

/**
 * The cover widgets of the screen's play task as the player starts them: the schedule from the
 * backend names a client animation (snow), PlayTaskManager hands its widgets to the cover widget
 * scheduler, and the cover item player shows the snow scene: its picture loaded from the assets
 * and its particles falling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class CoverWidgetSchedulerTest {

    /** The backend's schedule answer: one client-animation cover widget (link_widget names it). */
    static String scheduleAnswer(int version, String linkWidget) throws Exception {
        JSONObject widget = new JSONObject().put("type", 1).put("link_widget", linkWidget).put("wg_cs_id", 30 + version)
                .put("modified_time", 1000 + version);
        JSONObject task = new JSONObject().put("last_version", version).put("schedules", new JSONArray())
                .put("widget_sections", new JSONArray().put(widget));
        return new JSONObject().put("status", "ok").put("data", new JSONArray().put(task)).toString();
    }

    /** A bound screen whose backend answers the schedule with answer, and the caches started. */
    static TorralixGroupStandIn screenWithCaches(Application app, String answer) throws Exception {
        TorralixGroupStandIn screen = new TorralixGroupStandIn(app, 100);
        screen.backend.queue("get_ds_player_schedule", 200, answer);
        screen.screen.ready(app);

        // As DorsazoApp starts them: permissions and the resource caches first.
        startCaches(app);
        waitFor("caches", 10, () -> CacheManager2.getInstance().isInited());
        return screen;
    }

    /** The cover area of the play screen, shown in a window. */
    static FrameLayout coverLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout coverLayout = new FrameLayout(activity);
        activity.setContentView(coverLayout);
        return coverLayout;
    }

    @Test
    public void taskFromBackendShowsItsSnowCover() throws Exception {
        Application app = initApp(false);
        // A bound screen whose schedule (asked of the backend) has one cover widget: snow.
        TorralixGroupStandIn screen = screenWithCaches(app, scheduleAnswer(2, "\u96ea\u82b1"));
        FrameLayout coverLayout = coverLayout();
        PlayTaskManager taskManager = PlayTaskManager.getInstance();
        new ItemPlayer("cover", coverLayout, taskManager.getCoverWidgets()).start();
        taskManager.start();

        waitFor("cover scene", 10, () -> taskManager.getCoverWidgets().getPlayingInfo() != null);
        ScheduleInfo playing = taskManager.getCoverWidgets().getPlayingInfo();
        assertTrue(String.valueOf(playing.item), playing.item instanceof SnowScene);
        AndengineScene scene = (AndengineScene) playing.item;
        assertTrue(scene.getView2() instanceof RenderSurfaceView);
        assertEquals(scene.getView2().getParent(), coverLayout);

        // The scene is built once the surface is there, and its engine steps it.
        waitFor("scene running", 10, () -> scene.engine != null && scene.engine.isRunning());
        assertEquals(1, scene.engine.getVertexManager().getLoaded().size());
        assertEquals(1, scene.engine.getVertexManager().getLoaded().get(0).getBitmaps().size());
        assertEquals(10, scene.engine.getScene().getChildCount());
        ParticleEmitter emitter = (ParticleEmitter) scene.engine.getScene().getChild(0);
        waitFor("particles", 10, () -> (int) ReflectionHelpers.getField(emitter, "count") > 0);
        screen.backend.close();
    }
}
