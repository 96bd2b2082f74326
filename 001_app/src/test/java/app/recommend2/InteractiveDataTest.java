package app.recommend2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;
import static support.TestSupport.screenInfo;

import android.app.Application;
import android.os.Looper;

import app.cache2.CacheManager2;
import app.dispatch.DispatchService;
import app.interactive.InteractiveContents;
import app.interactive.InteractiveTask;
import app.interactive2.FaceCameraPushInfoRequest;

import com.dorsazo.data.DispatchVersion;
import com.dorsazo.net.NetCore;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.CacheReporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;
import standin.ServerAppStandIn;
import standin.ServerModules.Dispatch;

/**
 * The interactive data of a screen fetched from the backend (a loopback stand-in) when the server
 * app's dispatch versions say so: the task cache (get_interactive_scene_by_assist), the content
 * cache (get_interactive_content_by_assist) and the face push request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InteractiveDataTest {
    private static BackendStandIn backend;
    private static final String SCENE = "{\"play_level\":1,\"context\":[{\"play_type\":\"normal\",\"theme_id\":7,\"cs_value\":0,\"task_id\":9}],"
            + "\"trigger_new\":{\"type\":\"single\",\"name\":\"num\",\"face_num\":\">=1\"},"
            + "\"action_new\":{\"contents\":[{\"theme_id\":7,\"task_id\":9,\"duration\":10,\"intent\":\"play\","
            + "\"resources\":[{\"resource_id\":3,\"resource_type\":\"tpl\"}]}]}}";

    @Before
    public void setUp() throws Exception {
        Application app = initApp(true);
        backend = new BackendStandIn();
        Dispatch dispatch = new Dispatch(42);
        dispatch.versions.put("get_interactive_scene_by_assist", new DispatchVersion.Version(5));
        dispatch.versions.put("get_interactive_content_by_assist", new DispatchVersion.Version(3));
        ServerAppStandIn.modules.put("netcore", new ServerAppStandIn.NetcoreModule(backend.baseUrl()));
        ServerAppStandIn.modules.put("dispatch", dispatch);
        DispatchService.getInstance();
        ServerAppStandIn.connect(app);
        NetCore.getInstance();
        screenInfo("{\"serverInfo\":{\"id\":42,\"name\":\"lobby\",\"bind\":true}}");
        CacheReporter.getInstance().start();
        ReflectionHelpers.callInstanceMethod(AppBase.class, CacheManager2.getInstance(), "markInited");
        idleUntil(() -> CacheReporter.getInstance().isInited());
    }

    @After
    public void tearDown() {
        backend.close();
    }

    private static BackendStandIn.Call lastCall(String method) throws Exception {
        BackendStandIn.Call found = null;
        for (BackendStandIn.Call c : backend.calls()) {
            if (c.body.contains(method)) {
                found = c;
            }
        }
        return found;
    }

    static class Tasks extends TaskDataHelper {
        final List<RecommendTasks> changes = new ArrayList<>();

        @Override
        protected void onTaskChanged(RecommendTasks tasks) {
            changes.add(tasks);
        }
    }

    @Test
    public void theTaskCacheFetchesTheScreensScenesAndKeepsThemForTheNextStart() throws Exception {
        backend.queue(200, "{\"status\":\"ok\",\"data\":[{\"last_version\":5,\"task_list\":[" + SCENE + "]}]}");
        Tasks helper = new Tasks();
        helper.start();
        idleUntil(() -> helper.getPlayTask() != null && helper.getPlayTask().version == 5);

        RecommendTasks tasks = helper.getPlayTask();
        assertEquals(5, tasks.version);
        InteractiveTask task = tasks.tasks.get(0);
        assertEquals(7, task.newAction.contents.get(0).themeId);
        assertEquals(3, task.newAction.contents.get(0).resources.get(0).resourceId);
        assertTrue(lastCall("get_interactive_scene_by_assist").data().toString().contains("42"));

        // Started again (a new process), the stored tasks come back and version 5 needs no fetch.
        int calls = backend.calls().size();
        Tasks again = new Tasks();
        again.start();
        idleUntil(() -> !again.changes.isEmpty());
        assertEquals(tasks, again.changes.get(0));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(calls, backend.calls().size());
    }

    @Test
    public void theContentCacheFetchesTheContentsOfTheTasks() throws Exception {
        backend.queue(200, "{\"status\":\"ok\",\"data\":[{\"last_version\":3,\"single_contents\":["
                + "{\"type\":\"product\",\"product_id\":77,\"product_name\":\"Tea\",\"etag\":\"e1\"},"
                + "{\"type\":\"alpha_video\",\"cs_id\":5,\"cs_url\":\"http://v/a.mp4\",\"etag\":\"e2\",\"duration\":8},"
                // A tpl item without player_style: its section can't be read, the item still counts.
                + "{\"type\":\"tpl\",\"cs_id\":4,\"etag\":\"e0\"}]}]}");
        final List<InteractiveContents> applied = new ArrayList<>();
        ContentDataHelper helper = new ContentDataHelper() {
            @Override
            protected void refreshCacheViews() {
            }

            @Override
            protected void applyContent(InteractiveContents content) {
                applied.add(content);
            }
        };
        helper.start();
        idleUntil(() -> helper.getCurrentContent() != null);

        InteractiveContents contents = helper.getCurrentContent();
        assertEquals(3, contents.singleContents.size());
        assertEquals(120, contents.singleContents.get(0).type);
        assertEquals(121, contents.singleContents.get(1).type);
        assertEquals(8f, contents.singleContents.get(1).duration, 0f);
        assertEquals(119, contents.singleContents.get(2).type);
        assertTrue(applied.contains(contents));
        assertNotNull(lastCall("get_interactive_content_by_assist"));
    }

    @Test
    public void theFacePushRequestAsksForTheVisitorAndNamesAnAnonymousOne() throws Exception {
        backend.queue(200, "{\"status\":\"ok\",\"data\":[{\"stay_user_info\":{\"sex\":2,\"icon_url\":\"http://i/u.png\"},"
                + "\"product_list\":[{\"product_id\":1,\"product_name\":\"Cake\"}]}]}");
        final Object[] answer = new Object[2];
        new FaceCameraPushInfoRequest(42, "token-1", 1, "force").makeRequest((info, e) -> {
            answer[0] = info;
            answer[1] = Boolean.TRUE;
        });
        idleUntil(() -> answer[1] != null);

        RecommendInfo info = (RecommendInfo) answer[0];
        assertEquals("亲爱的会员", info.user.userName);
        assertEquals("女士", info.user.sex);
        assertEquals("token-1", info.user.userToken);
        assertEquals(1, info.resources.size());
        String sent = lastCall("get_face_camera_push_info").data().toString();
        assertTrue(sent, sent.contains("token-1") && sent.contains("\\\"limit\\\":4") || sent.contains("\"limit\":4"));
    }
}
