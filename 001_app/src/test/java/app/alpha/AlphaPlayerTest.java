package app.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.player.base.app.GrantPermissionModule;
import com.dorsazo.shell.CommandRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.cache2.CacheManager2;
import app.recommend.RecommendControllerTest;
import standin.BackendStandIn;
import standin.ServerAppStandIn;
import standin.ServerModules;

/**
 * The extra-alpha overlay as DorsazoApp starts it (AlphaPlayer.getInstance().start(), after the
 * caches and the recommend controller its page player waits for): a screen config with
 * "ptapp_defdatas" videos turns it on, it caches the videos and fetches the alpha list over
 * JSON-RPC (its url a setting pointed at a stand-in); a waiting alpha goes to the page player,
 * the IM control message pt_showdatas_forcaram fetches again, and the shell's "extra-alpha add"
 * queues one more.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlphaPlayerTest {
    private static final String WAITING = "{\"status\":\"ok\",\"data\":[{\"imgs_list\":[{\"sid\":\"7\","
            + "\"imgsurl\":[\"http://cdn.test/a.png\"],\"status\":\"waiting\"}]}]}";
    private final BackendStandIn backend;
    private final BackendStandIn rpc;

    public AlphaPlayerTest() throws Exception {
        backend = new BackendStandIn();
        rpc = new BackendStandIn();
    }

    @After
    public void tearDown() {
        backend.close();
        rpc.close();
    }

    /** How many JSON-RPC calls of this method the stand-in got. */
    private int calls(String method) {
        int n = 0;
        for (BackendStandIn.Call call : rpc.calls()) {
            if (call.body.contains("\"method\":\"" + method + "\"")) n++;
        }
        return n;
    }

    /** Lets the clock run, half a second at a time, until done. */
    private static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
    }

    @Test
    public void theScreenConfigTurnsItOnAndTheImControlMessageFetchesTheAlphasAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerModules.Screen screen = new ServerModules.Screen("{\"id\":42,\"name\":\"lobby\",\"key\":\"k\",\"bind\":true}");
        // the alpha video is served by the stand-in
        screen.configInfo = "{\"configs\":{\"ptapp_defdatas\":\"{\\\"video\\\":[\\\"" + rpc.baseUrl()
                + "/alpha.mp4\\\"]}\"}}";
        ServerAppStandIn.modules.put("screen", screen);
        ShadowSystemProperties.override("persist.sys.alpha_rpc_url", rpc.baseUrl() + "/openapi/json");
        // as DorsazoApp: permissions and the resource caches, then the managers
        AppContext.init(app, app.getPackageName(), "test", 1, true);
        ShadowStatFs.registerStats(app.getFilesDir().getCanonicalFile(), 1 << 24, 1 << 23, 1 << 23);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        GrantPermissionModule.getInstance().start();
        CacheManager2.getInstance().start();
        runUntil("caches", () -> CacheManager2.getInstance().isInited());
        RecommendControllerTest.startController(backend);

        rpc.queue(200, WAITING);
        AlphaPlayer.getInstance().start();
        runUntil("alpha list", () -> calls("get_showdatas_list") == 1);

        // the video is cached and the waiting alpha is asked of the page player (152); no page
        // acks it within 2 s, so it is finished as failed: kept in the history and reported
        runUntil("report", () -> calls("rpt_showdata_status") == 1);
        JSONObject report = null;
        for (BackendStandIn.Call call : rpc.calls()) {
            if (call.body.contains("rpt_showdata_status")) report = new JSONObject(call.body);
        }
        assertEquals("error", report.getJSONArray("params").getJSONObject(0).getJSONArray("rpt_data")
                .getJSONObject(0).getString("status"));

        rpc.queue(200, WAITING);
        RecommendControllerTest.im.receive("server", "[@ds_control@][[##json##:{\"cmd\":\"pt_showdatas_forcaram\"}]]");
        runUntil("second alpha list", () -> calls("get_showdatas_list") == 2);

        String shown = CommandRegistry.getInstance().execute("extra-alpha", "c1");
        assertTrue(shown, shown.contains("enable: true"));
        assertTrue(shown, shown.contains("alpha.mp4"));
        assertTrue(shown, shown.contains("| 7, http://cdn.test/a.png, Wait page play ack timeout"));

        // with none playing, an alpha added at the shell is queued and asked of the page player
        runUntil("second report", () -> calls("rpt_showdata_status") == 2);
        assertEquals("", CommandRegistry.getInstance().execute("extra-alpha add -url http://cdn.test/b.png -video v.mp4", "c1"));
        runUntil("added alpha played", () -> CommandRegistry.getInstance().execute("extra-alpha", "c1")
                .contains("| 0, http://cdn.test/b.png, Wait page play ack timeout"));
    }
}
