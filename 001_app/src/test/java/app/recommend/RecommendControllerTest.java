package app.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;
import static support.TestSupport.screenInfo;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.cache2.CacheManager2;
import app.core.ObserverList;
import app.dispatch.DispatchService;
import app.dorsazo.client.HistoryStore;
import app.im.ImClient;
import app.recommend.task.ContextManager;
import app.rensavel.ChannelManager;

import com.dorsazo.data.DispatchVersion;
import com.dorsazo.net.NetCore;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.CacheReporter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;
import standin.ServerAppStandIn;
import standin.ServerModules;
import standin.ServerModules.Dispatch;
import trigger.TriggerManager;

/**
 * R1: RecommendController started as DorsazoApp starts it, on screen 42, with the screen's
 * interactive tasks from the backend (a loopback stand-in): its devices raise triggers that pick
 * and play the tasks' contents, and it reports "no_trigger" every 5 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecommendControllerTest {
    /** One task: when the camera sees someone, play the "flow_Elf" ball (theme 1) of task 9. */
    public static final String TASKS = "{\"status\":\"ok\",\"data\":[{\"last_version\":5,\"single_contents\":[],\"task_list\":["
            + "{\"context\":[{\"play_type\":\"tpl\",\"theme_id\":0,\"cs_value\":0,\"task_id\":9}],"
            + "\"trigger_new\":{\"type\":\"single\",\"name\":\"num\",\"face_num\":\">=1\",\"device_type\":\"camera\"},"
            + "\"action_new\":{\"contents\":[{\"theme_id\":1,\"task_id\":9,\"duration\":10,\"intent\":\"play\"}]}}]}]}";
    /** The server app's "im" module, through which the IM messages come and go. */
    public static final ServerModules.Im im = new ServerModules.Im();
    private BackendStandIn backend;
    final List<String> triggers = new ArrayList<>();

    /** Starts the controller on bound screen 42, with the backend answering both caches with TASKS. */
    public static RecommendController startController(BackendStandIn backend) throws Exception {
        return startController(backend, TASKS);
    }

    /** The same, with the backend answering the two caches with answer. */
    public static RecommendController startController(BackendStandIn backend, String answer) throws Exception {
        Application app = initApp(true);
        Dispatch dispatch = new Dispatch(42);
        dispatch.versions.put("get_interactive_scene_by_assist", new DispatchVersion.Version(5));
        dispatch.versions.put("get_interactive_content_by_assist", new DispatchVersion.Version(5));
        ServerAppStandIn.modules.put("netcore", new ServerAppStandIn.NetcoreModule(backend.baseUrl()));
        ServerAppStandIn.modules.put("dispatch", dispatch);
        ServerAppStandIn.modules.put("im", im);
        DispatchService.getInstance();
        ServerAppStandIn.connect(app);
        NetCore.getInstance();
        screenInfo("{\"serverInfo\":{\"id\":42,\"name\":\"lobby\",\"bind\":true}}");
        ReflectionHelpers.callInstanceMethod(AppBase.class, CacheManager2.getInstance(), "markInited");
        CacheReporter.getInstance().start();
        // The task cache and the content cache each ask once; one answer serves both parsers.
        backend.queue(200, answer);
        backend.queue(200, answer);
        RecommendController controller = RecommendController.getInstance();
        controller.start();
        idleUntil(() -> controller.isInited() && controller.getContentFetcher().getPlayTask() != null
                && controller.getContentFetcher().getPlayTask().version == 5);
        return controller;
    }

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn();
        TriggerManager.getInstance().addListener((name, value) -> triggers.add(name + ":" + value));
    }

    @After
    public void tearDown() {
        backend.close();
        stopController();
    }

    /** A new process each time: the controller and the channel it registered on start anew. */
    public static void stopController() {
        ReflectionHelpers.setStaticField(RecommendController.class, "instance", null);
        ReflectionHelpers.setStaticField(ChannelManager.class, "instance", null);
        ContextManager.getInstance().clear();
        HistoryStore.getDefault().remove("recommend_tasks", "recommend_contents");
        ObserverList<?> imListeners = ReflectionHelpers.getField(ImClient.getInstance(), "listeners");
        List<Object> old = new ArrayList<>();
        imListeners.forEach(old::add);
        old.forEach(imListeners::remove);
    }

    @Test
    public void aPersonBeforeTheCameraFiresTheTaskAndItsBallPlays() throws Exception {
        startController(backend);
        assertTrue(ContextManager.getInstance().getTypeIds().isEmpty());

        Intent intent = new Intent("android.intent.action.CAMERASENSOR").putExtra("personstate", true);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        String num = triggers.stream().filter(t -> t.startsWith("num:")).findFirst().get();
        JSONObject event = new JSONObject(num.substring(4));
        assertEquals(42, event.getLong("screen_id"));
        assertEquals(">=1", event.getString("face_num"));
        assertEquals("camera", event.getString("device_type"));
        // The task's action ran: the ball's context (type 1) of task 9 is current.
        assertEquals(List.of(1), ContextManager.getInstance().getTypeIds());
        assertEquals(List.of(9L), ContextManager.getInstance().getTaskIds());
        assertEquals(1, RecommendController.getInstance().getEventLog().size());
    }

    @Test
    public void everyFiveSecondsNoTriggerIsReportedForThisScreen() throws Exception {
        startController(backend);
        triggers.clear();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(triggers.toString(), triggers.contains("no_trigger:{\"screen_id\":42}"));
    }
}
