package app.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.callsWith;
import static support.TestSupport.initApp;
import static support.TestSupport.startCaches;
import static support.TestSupport.waitFor;

import android.app.Application;

import com.dorsazo.shell.CommandRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import app.cache2.CacheManager2;
import app.recommend.RecommendControllerTest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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
        initApp(true);
        startCaches(app);
        waitFor("caches", 500, () -> CacheManager2.getInstance().isInited());
        RecommendControllerTest.startController(backend);

        rpc.queue(200, WAITING);
        AlphaPlayer.getInstance().start();
        waitFor("alpha list", 500, () -> callsWith(rpc, "\"method\":\"get_showdatas_list\"") == 1);

        // the video is cached and the waiting alpha is asked of the page player (152); no page
        // acks it within 2 s, so it is finished as failed: kept in the history and reported
        waitFor("report", 500, () -> callsWith(rpc, "\"method\":\"rpt_showdata_status\"") == 1);
        JSONObject report = null;
        for (BackendStandIn.Call call : rpc.calls()) {
            if (call.body.contains("rpt_showdata_status")) report = new JSONObject(call.body);
        }
        assertEquals("error", report.getJSONArray("params").getJSONObject(0).getJSONArray("rpt_data")
                .getJSONObject(0).getString("status"));

        rpc.queue(200, WAITING);
        RecommendControllerTest.im.receive("server", "[@ds_control@][[##json##:{\"cmd\":\"pt_showdatas_forcaram\"}]]");
        waitFor("second alpha list", 500, () -> callsWith(rpc, "\"method\":\"get_showdatas_list\"") == 2);

        String shown = CommandRegistry.getInstance().execute("extra-alpha", "c1");
        assertTrue(shown, shown.contains("enable: true"));
        assertTrue(shown, shown.contains("alpha.mp4"));
        assertTrue(shown, shown.contains("| 7, http://cdn.test/a.png, Wait page play ack timeout"));
        // the history's time is today's wall-clock time
        String today = new SimpleDateFormat("yyyy-MM-dd ", Locale.US).format(new Date());
        String entry = shown.substring(shown.lastIndexOf('\n', shown.indexOf("| 7, http")) + 1);
        assertTrue(entry, entry.startsWith(today));

        // with none playing, an alpha added at the shell is queued and asked of the page player
        waitFor("second report", 500, () -> callsWith(rpc, "\"method\":\"rpt_showdata_status\"") == 2);
        assertEquals("", CommandRegistry.getInstance().execute("extra-alpha add -url http://cdn.test/b.png -video v.mp4", "c1"));
        waitFor("added alpha played", 500, () -> CommandRegistry.getInstance().execute("extra-alpha", "c1")
                .contains("| 0, http://cdn.test/b.png, Wait page play ack timeout"));
    }
}
