package torralix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.calls;
import static support.TestSupport.initApp;
import static support.TestSupport.waitFor;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.dorsazo.client.HistoryStore;

/**
 * The main screen's torralix task: fetched from the backend ("get_mock_screen_task") once the
 * screen is known to be bound and joined, stored as "torralix_tasks", and fetched again when an IM
 * control message says the group's content or play mode changed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class TorralixTaskSourceTest {

    @Test
    public void taskIsFetchedStoredAndRefetchedOnImUpdates() throws Exception {
        Application app = initApp(false);
        TorralixGroupStandIn group = new TorralixGroupStandIn(app, 100);
        TorralixTaskSource source = TorralixTaskSource.getInstance();
        List<TorralixPlayList> changes = new CopyOnWriteArrayList<>();
        source.addListener(changes::add);

        TorralixPlayList task = group.join(app, TorralixGroupStandIn.taskAnswer(77, 5, 100, 200),
                t -> t.groupId == 77 && t.version == 5);
        assertEquals(2, task.clientMode);
        assertArrayEquals(new long[]{100, 200}, task.linkedScreens);
        assertEquals(2, task.screenLayouts.get(1).index);
        assertEquals(9, task.tasks.get(0).taskId);
        assertEquals(100, group.backend.calls().get(0).data().getJSONArray("params").getJSONObject(0).getLong("screen_id"));
        assertTrue(HistoryStore.getDefault().getString("torralix_tasks").contains("\"groupId\":77"));
        int fetches = calls(group.backend, "get_mock_screen_task");
        int told = changes.size();

        // upt_type 1 is the contents' business, not the task's: nothing is fetched.
        group.sendIm("{\"cmd\":\"multi_content_updated\",\"upt_type\":1}");
        TorralixGroupStandIn.idleFor(300);
        assertEquals(fetches, calls(group.backend, "get_mock_screen_task"));

        // The group's content changed: fetched again, and the new task (a new version) is told.
        group.backend.queue("get_mock_screen_task", 200, TorralixGroupStandIn.taskAnswer(77, 6, 100, 200));
        group.sendIm("{\"cmd\":\"multi_content_updated\",\"upt_type\":2}");
        waitFor("second task", () -> changes.size() == told + 1);
        assertEquals(6, changes.get(told).version);
        assertEquals(6, source.getCurrentTask().version);

        // A play mode switch fetches too; the same answer again changes nothing.
        group.backend.queue("get_mock_screen_task", 200, TorralixGroupStandIn.taskAnswer(77, 6, 100, 200));
        group.sendIm("{\"cmd\":\"switch_multi_play_mode\"}");
        waitFor("third fetch", () -> {
            try {
                return calls(group.backend, "get_mock_screen_task") == fetches + 2;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        TorralixGroupStandIn.idleFor(200);
        assertEquals(told + 1, changes.size());
        group.backend.close();
    }
}
