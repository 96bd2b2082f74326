package app.recommend.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.recommend.RecommendControllerTest.startController;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.launch.LaunchClient;
import app.recommend.RecommendController;
import app.recommend.RecommendControllerTest;

import com.dorsazo.launch.server.LaunchService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;
import standin.OtherApps;
import trigger.TriggerManager;

/**
 * R1, AppScheduler: a task whose content is an app (theme 8) opens that app over the player, counts
 * the time away as the task's play, and reports its end when the app has been left idle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppSchedulerTest {
    private static final String MENU = "com.example.menu";
    private final BackendStandIn backend = new BackendStandIn();

    public AppSchedulerTest() throws Exception {
    }

    @After
    public void tearDown() {
        backend.close();
        LaunchService.reset();
    }

    @Test
    public void aPersonOpensTheMenuAppAndItsPlayIsReportedUntilItTimesOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OtherApps.install(app, OtherApps.LAUNCHER, 20006400, OtherApps.LAUNCH_SERVICE, LaunchService.class);
        OtherApps.installPackage(app, MENU, 1);
        String tasks = RecommendControllerTest.TASKS.replace("{\"theme_id\":1,\"task_id\":9,\"duration\":10,\"intent\":\"play\"}",
                "{\"theme_id\":8,\"task_id\":9,\"duration\":30,\"intent\":\"play\",\"resources\":[{\"resource_id\":3,"
                        + "\"resource_type\":\"app\",\"app\":{\"package_name\":\"" + MENU + "\",\"component_name\":\"" + MENU + ".Main\","
                        + "\"params\":[{\"params_key\":\"table\",\"params_value\":\"7\"}]}}]}");
        RecommendController controller = startController(backend, tasks);
        LaunchClient.getInstance().init(app);
        List<String> states = new ArrayList<>();
        TriggerManager.getInstance().addListener((name, value) -> {
            if ("last_task_state".equals(name)) states.add(value.toString());
        });
        // The player is on screen.
        ActivityController<Activity> player = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        app.sendBroadcast(new Intent("android.intent.action.CAMERASENSOR").putExtra("personstate", true));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MENU + ".Main", opened.getComponent().getClassName());
        assertEquals("7", opened.getStringExtra("table"));
        assertTrue(LaunchService.params.get(0)[2].toString().contains("\"ignore_package\":\"" + MENU + "\""));

        // The menu app covers the player: the app context of task 9 starts.
        player.pause().stop();
        assertEquals(List.of(8), ContextManager.getInstance().getTypeIds());
        assertTrue(states.toString(), states.get(0).contains("\"state\":\"9-0\""));

        // Nobody touches it for the task's 30 s: the play ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(states.toString(), states.get(1).contains("\"state\":\"9-1\""));
        assertTrue(controller.getBroadcastLog().toString(), controller.getBroadcastLog().toString().contains("该应用已关闭"));
    }
}
