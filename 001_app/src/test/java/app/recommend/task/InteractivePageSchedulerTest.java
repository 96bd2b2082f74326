package app.recommend.task;

import static ashy.earl.torralix_page.core.PageLeaderStandIn.PEER;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.SCREEN;
import static ashy.earl.torralix_page.core.PageLeaderStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.CacheReporter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.cache2.CacheManager2;
import app.recommend.RecommendController;
import ashy.earl.torralix_page.core.PageItem;
import ashy.earl.torralix_page.core.PageLeaderStandIn;
import torralix.TorralixGroupStandIn;
import trigger.TriggerManager;

/**
 * R1: this screen leads a torralix group with another screen; a trigger picks an interactive task
 * whose content is an interactive page (theme 6), and the controller's InteractivePageScheduler,
 * one of the "normal" page player's schedulers as DorsazoApp builds it, plays the task's page
 * (picture 5 on the other screen) for the task's time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class InteractivePageSchedulerTest {
    /** Task 9: when the camera sees someone, play page 1 (picture 5 on screen 200, 3 s) for 2 s. */
    private static final String TASKS = "{\"status\":\"ok\",\"data\":[{\"last_version\":5,\"single_contents\":[],\"task_list\":["
            + "{\"context\":[{\"play_type\":\"tpl\",\"theme_id\":0,\"cs_value\":0,\"task_id\":9}],"
            + "\"trigger_new\":{\"type\":\"single\",\"name\":\"num\",\"face_num\":\">=1\",\"device_type\":\"camera\"},"
            + "\"action_new\":{\"contents\":[{\"theme_id\":6,\"task_id\":9,\"duration\":2,\"intent\":\"play\","
            + "\"resources_new\":[{\"pages\":[{\"page_id\":1,\"duration\":3,\"tiles\":[{\"screen_id\":" + PEER + ","
            + "\"list\":[{\"section_id\":5,\"section_type\":\"image\",\"duration\":3}]}]}]}]}]}}]}]}";

    @BeforeClass
    public static void linkPort() throws Exception {
        PageLeaderStandIn.pickLinkPort();
    }

    /**
     * The group's leader as DorsazoApp starts it: its "normal" page player holds the controller's
     * page scheduler, and the controller starts (task 9 from the group's backend) before the
     * group's channel is up. The task states told ("last_task_state") go to states.
     */
    private static PageLeaderStandIn startLeader(List<String> states) throws Exception {
        PageLeaderStandIn leader = new PageLeaderStandIn();
        TriggerManager.getInstance().addListener((name, value) -> {
            if ("last_task_state".equals(name)) states.add(String.valueOf(value));
        });
        leader.start(TorralixGroupStandIn.taskAnswer(77, 5, SCREEN, PEER), t -> t.groupId == 77 && t.version == 5, () -> {
            leader.group.backend.answer("get_interactive_scene_by_assist", 200, TASKS);
            leader.group.backend.answer("get_interactive_content_by_assist", 200, TASKS);
            ReflectionHelpers.callInstanceMethod(AppBase.class, CacheManager2.getInstance(), "markInited");
            CacheReporter.getInstance().start();
            RecommendController.getInstance().start();
            return new PageItem[]{RecommendController.getInstance().getTorraLixPlayer()};
        });
        RecommendController controller = RecommendController.getInstance();
        waitFor("tasks", () -> controller.isInited() && controller.getContentFetcher().getPlayTask() != null
                && controller.getContentFetcher().getPlayTask().version == 5);
        leader.peer.send(52, new JSONObject().put("playerName", "normal").put("okPlay", true));
        return leader;
    }

    /** The other screen's cache state of picture 5 for the page scheduler. */
    private static void pictureState(PageLeaderStandIn.Peer peer, int state) throws Exception {
        peer.send(51, new JSONObject().put("playerName", "normal").put("scheduler", "InteractivePageScheduler")
                .put("cache", new JSONArray().put(new JSONObject().put("uri", "image_5").put("state", state))));
    }

    @Test
    public void aPersonBeforeTheCameraPlaysTheTasksPageOnceCachedForTheTasksTime() throws Exception {
        List<String> states = new ArrayList<>();
        PageLeaderStandIn leader = startLeader(states);
        PageLeaderStandIn.Peer peer = leader.peer;
        // The other screen is still caching picture 5: the page waits, nothing is asked or told.
        pictureState(peer, 2);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.intent.action.CAMERASENSOR").putExtra("personstate", true));
        // The task's action runs (its page goes to the scheduler).
        waitFor("task action", () -> !RecommendController.getInstance().getEventLog().isEmpty());
        TorralixGroupStandIn.idleFor(500);
        assertEquals(peer.pageMessages(), 0, peer.count(53));
        assertTrue(ContextManager.getInstance().getTypeIds().isEmpty());

        // Cached: 53 asks the other screen for its part of the page, picture 5.
        pictureState(peer, 1);
        waitFor("prepare", () -> peer.last(53) != null);
        assertEquals("InteractivePageScheduler", peer.last(53).getString("scheduler"));
        assertEquals(5, peer.last(53).getLong("id"));
        assertEquals("image", peer.last(53).getString("type"));
        int session = peer.last(53).getInt("session");
        peer.state(session, "preparing");
        peer.state(session, "prepared");
        // Prepared: the page's context (type 6) of task 9 is current.
        waitFor("switch", () -> peer.has(55, session));
        assertEquals(List.of(6), ContextManager.getInstance().getTypeIds());
        assertEquals(List.of(9L), ContextManager.getInstance().getTaskIds());
        peer.state(session, "switched");
        waitFor("start", () -> peer.has(56, session));
        // Started: its start is told.
        waitFor("start told", () -> !states.isEmpty());
        assertEquals(List.of("{\"state\":\"9-0\",\"screen_id\":" + SCREEN + "}"), states);

        // The task's 2 s from the start are up (before the page's own 3 s): the page stops there
        // and the end is told.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor("stop", () -> peer.has(58, session));
        waitFor("end told", () -> states.size() == 2);
        assertEquals("{\"state\":\"9-1\",\"screen_id\":" + SCREEN + "}", states.get(1));
        leader.stop();
    }
}
