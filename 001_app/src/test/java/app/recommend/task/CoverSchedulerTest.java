package app.recommend.task;

import static app.recommend.RecommendControllerTest.startController;
import static app.recommend.RecommendControllerTest.stopController;
import static app.recommend.task.TemplateSchedulerTest.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.find;
import static support.TestSupport.idleUntil;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.cache2.CacheManager2Test;
import app.recommend.RecommendController;
import app.resource.CacheInfo;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player.TransitionPlayer;
import standin.BackendStandIn;
import trigger.TriggerManager;

/**
 * R1: a trigger picks an interactive task whose content is an alpha video (theme 2), and the
 * controller's CoverScheduler, on PlayActivity's interactive player, plays the cached video for
 * the task's duration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoverSchedulerTest {
    private final BackendStandIn backend = new BackendStandIn();

    public CoverSchedulerTest() throws Exception {
    }

    @After
    public void tearDown() {
        backend.close();
        stopController();
    }

    /** The video view of the item being prepared (made once its cached file is found). */
    private static TextureView video(ItemPlayer player) {
        ScheduleInfo preparing = player.getPreparingItem();
        return preparing == null || preparing.item.getView2() == null ? null : find(preparing.item.getView2(), TextureView.class);
    }

    @Test
    public void aPersonBeforeTheCameraPlaysTheTasksCachedAlphaVideo() throws Exception {
        CacheManager2Test.startCache();
        String clip = CacheManager2Test.url("/alpha/8.mp4");
        List<String> states = new ArrayList<>();
        TriggerManager.getInstance().addListener((name, value) -> {
            if ("last_task_state".equals(name)) states.add(String.valueOf(value));
        });
        // Task 9: when the camera sees someone, play alpha video 8 for 10 s.
        String answer = "{\"status\":\"ok\",\"data\":[{\"last_version\":5,\"single_contents\":[{\"type\":\"alpha_video\","
                + "\"section_id\":8,\"etag\":\"v8\",\"duration\":10,\"cs_id\":8,\"cs_url\":\"" + clip + "\"}],\"task_list\":["
                + "{\"context\":[{\"play_type\":\"tpl\",\"theme_id\":0,\"cs_value\":0,\"task_id\":9}],"
                + "\"trigger_new\":{\"type\":\"single\",\"name\":\"num\",\"face_num\":\">=1\",\"device_type\":\"camera\"},"
                + "\"action_new\":{\"contents\":[{\"theme_id\":2,\"task_id\":9,\"duration\":10,\"intent\":\"play\","
                + "\"resources\":[{\"resource_id\":8,\"resource_type\":\"alpha_video\"}]}]}}]}]}";
        RecommendController controller = startController(backend, answer);
        // The video is downloaded into the interactive cache.
        CacheManager cache = CacheManager2.getInstance().getOwnerCache("recommend_interaction");
        CacheInfo[] got = new CacheInfo[1];
        idleUntil(() -> {
            if (got[0] == null) cache.loadCache("alpha_video_8", "v8", (old, info) -> got[0] = info);
            return got[0] != null;
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(got[0].findResource(clip).path),
                new ShadowMediaPlayer.MediaInfo(10000, 0));

        // The interactive player, as PlayActivity builds it with the controller's cover scheduler.
        FrameLayout container = layout();
        CoverScheduler scheduler = controller.getCoverPlayer();
        ItemPlayer player = new ItemPlayer("interactive", container, scheduler);
        player.setSwitcher(new TransitionPlayer());
        player.start();

        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.intent.action.CAMERASENSOR").putExtra("personstate", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The cached video is opened once its view has a surface.
        idleUntil(() -> video(player) != null);
        TextureView video = video(player);
        SurfaceTexture texture = new SurfaceTexture(0);
        video.setSurfaceTexture(texture);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1920, 1080);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(player.getPlayingItem().item instanceof AlphaVideoItem);
        assertEquals(scheduler, player.getPlayingItem().schedule);
        assertEquals(9, scheduler.getTaskId());
        assertEquals(List.of(2), ContextManager.getInstance().getTypeIds());
        assertEquals(List.of("{\"state\":\"9-0\",\"screen_id\":42}"), states);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(scheduler.getPlayingCover());
        assertNull(player.getPlayingItem());
        assertEquals("{\"state\":\"9-1\",\"screen_id\":42}", states.get(states.size() - 1));
    }
}
