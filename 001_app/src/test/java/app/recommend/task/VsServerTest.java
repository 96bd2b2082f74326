package app.recommend.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.helloPeer;
import static support.TestSupport.initApp;
import static support.TestSupport.peerRouter;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.content.Intent;

import app.cache2.CacheManager2;
import app.recommend.RecommendController;
import app.rensavel.ChannelManager;
import app.screen.net.MessageRouter;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.CacheReporter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import torralix.TorralixChannel;
import torralix.TorralixGroupStandIn;
import trigger.TriggerManager;
import wire.Packets;

/**
 * R1, multi-screen: RecommendController on the group's server screen (100) and another screen of
 * the group (200) on the link port. The other screen's events (channel messages 121 to 129) reach
 * the controller's triggers and contexts, and a task action aimed at the other screen is sent to it (122).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class VsServerTest {
    private static final long SCREEN = 100;
    private static final long PEER = 200;
    /** When the camera sees someone, play task 9's ball (theme 1) on screen 200. */
    private static final String TASKS = "{\"status\":\"ok\",\"data\":[{\"last_version\":5,\"single_contents\":[],\"task_list\":["
            + "{\"context\":[{\"play_type\":\"tpl\",\"theme_id\":0,\"cs_value\":0,\"task_id\":9}],"
            + "\"trigger_new\":{\"type\":\"single\",\"name\":\"num\",\"face_num\":\">=1\",\"device_type\":\"camera\"},"
            + "\"action_new\":{\"contents\":[{\"theme_id\":1,\"task_id\":9,\"duration\":10,\"intent\":\"play\","
            + "\"resources\":[{\"resource_id\":3,\"resource_type\":\"tpl\",\"screen_id\":200}]}]}}]}]}";

    @Test
    public void theOtherScreensClickReachesTheTriggersAndAnActionForItIsSentToIt() throws Exception {
        Application app = initApp(false);
        TorralixGroupStandIn group = new TorralixGroupStandIn(app, SCREEN);
        group.join(app, TorralixGroupStandIn.taskAnswer(77, 5, SCREEN, PEER), t -> t.groupId == 77 && t.version == 5);
        ReflectionHelpers.callInstanceMethod(AppBase.class, CacheManager2.getInstance(), "markInited");
        CacheReporter.getInstance().start();
        List<String> triggers = new CopyOnWriteArrayList<>();
        TriggerManager.getInstance().addListener((name, value) -> triggers.add(name + ":" + value));

        // As DorsazoApp starts them: the controller's modules register before the channel starts.
        group.backend.queue(200, TASKS);
        group.backend.queue(200, TASKS);
        TorralixChannel.getInstance();
        RecommendController controller = RecommendController.getInstance();
        controller.start();
        ChannelManager channel = ChannelManager.getInstance();
        channel.start();
        waitFor("controller and server", () -> controller.isInited() && controller.getContentFetcher().getPlayTask() != null
                && controller.getContentFetcher().getPlayTask().version == 5 && channel.isServerMode()
                && channel.getClient(PEER) != null && TorralixGroupStandIn.linkListening(channel));

        // Screen 200 connects, says hello and syncs its time.
        MessageRouter router = peerRouter(1, 2, 3, 4, 5, 121, 122, 123, 124, 125, 126, 127, 128, 129);
        List<Object[]> received = new CopyOnWriteArrayList<>();
        Packets[] wire = new Packets[1];
        wire[0] = helloPeer(router, TorralixGroupStandIn.linkPort(), PEER, received);
        waitFor("sync state", () -> received.stream().anyMatch(m -> (int) m[0] == 2));
        JSONObject syncState = (JSONObject) received.stream().filter(m -> (int) m[0] == 2).findFirst().get()[1];
        wire[0].send(router.encode(3, new JSONObject().put("timeSyncToken", syncState.getInt("timeSyncToken"))
                .put("accuracy", 3)));
        waitFor("peer ready", () -> channel.getClient(PEER).state == 4);

        // A shelf label touched on screen 200 (126) is a click of screen 200 here.
        wire[0].send(router.encode(126, new JSONObject().put("labelValue", "shelf-3").put("screenID", PEER)));
        waitFor("click", () -> triggers.stream().anyMatch(t -> t.startsWith("click:")));
        JSONObject click = new JSONObject(triggers.stream().filter(t -> t.startsWith("click:")).findFirst().get().substring(6));
        assertEquals("shelf-3", click.getString("clickLabel"));
        assertEquals(PEER, click.getLong("screen_id"));

        // The camera here sees someone: the task's action names screen 200, which gets it (122).
        app.sendBroadcast(new Intent("android.intent.action.CAMERASENSOR").putExtra("personstate", true));
        waitFor("action play", () -> received.stream().anyMatch(m -> (int) m[0] == 122));
        JSONObject play = (JSONObject) received.stream().filter(m -> (int) m[0] == 122).findFirst().get()[1];
        assertTrue(play.toString(), play.toString().contains("200"));

        // Screen 200 starts task 31's insert template (124, "31-0"): its context starts here too.
        wire[0].send(router.encode(124, new JSONObject().put("state", "31-0").put("taskId", 31)
                .put("screenId", PEER).put("type", 4)));
        waitFor("peer's context", () -> ContextManager.getInstance().getTaskIds().contains(31L));
        assertTrue(ContextManager.getInstance().getTypeIds().contains(4));
        assertTrue(triggers.toString(), triggers.contains("last_task_state:{\"state\":\"31-0\",\"screen_id\":200}"));

        wire[0].disconnectSelf();
        group.backend.close();
    }
}
