package app.recommend.task;

import static app.recommend.RecommendControllerTest.stopController;
import static app.recommend.task.TemplateSchedulerTest.layout;
import static app.recommend.task.TemplateSchedulerTest.personComes;
import static app.recommend.task.TemplateSchedulerTest.startWithCachedTemplate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.recommend.RecommendController;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.TransitionPlayer;
import standin.BackendStandIn;

/**
 * R1: a trigger picks an interactive task whose content is an alpha template (theme 5), and the
 * controller's AlphaTemplateScheduler, on PlayActivity's cover player, shows the cached template
 * section over the content for the task's duration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlphaTemplateSchedulerTest {
    private final BackendStandIn backend = new BackendStandIn();

    public AlphaTemplateSchedulerTest() throws Exception {
    }

    @After
    public void tearDown() {
        backend.close();
        stopController();
    }

    @Test
    public void aPersonBeforeTheCameraShowsTheTasksAlphaTemplateOnTheCoverPlayer() throws Exception {
        List<String> states = new ArrayList<>();
        RecommendController controller = startWithCachedTemplate(backend, 5, states);
        FrameLayout container = layout();
        AlphaTemplateScheduler scheduler = controller.getInteractionPlayerB();
        ItemPlayer cover = new ItemPlayer("cover", container, scheduler);
        cover.setSwitcher(new TransitionPlayer());
        cover.start();

        personComes(container);
        assertTrue(cover.getPlayingItem().item instanceof AlphaTemplatePlayItem);
        assertEquals(scheduler, cover.getPlayingItem().schedule);
        // hidden while it was prepared, shown once it started
        assertEquals(1f, cover.getPlayingItem().item.getView2().getAlpha(), 0f);
        assertEquals(9, scheduler.getTaskId());
        assertEquals(List.of(5), ContextManager.getInstance().getTypeIds());
        assertEquals(List.of("{\"state\":\"9-0\",\"screen_id\":42}"), states);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(scheduler.getCurrentInfo());
        assertNull(cover.getPlayingItem());
        assertEquals("{\"state\":\"9-1\",\"screen_id\":42}", states.get(states.size() - 1));
    }
}
