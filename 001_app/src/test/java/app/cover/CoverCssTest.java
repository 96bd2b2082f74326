package app.cover;

import static app.cover.CoverWidgetSchedulerTest.coverLayout;
import static app.cover.CoverWidgetSchedulerTest.screenWithCaches;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.initApp;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;

import ashy.earl.player.ItemPlayer;
import ipc.aidl.PlayTaskManager;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import torralix.TorralixGroupStandIn;

/**
 * A CSS-animation cover widget: its CSS and picture are downloaded into the player's cache, the
 * cover widget scheduler plays it once cached, and the cover item lays out the CSS's picture
 * element (size and place from the CSS) over the cover area.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class CoverCssTest {
    private static final String CSS = "#pic {\n"
            + "    width: 100px;\n"
            + "    height: 80px;\n"
            + "    top: 10px;\n"
            + "    left: 20px;\n"
            + "    background-image: url('assets/pic.png');\n"
            + "    -webkit-transform: translate3d(0px, 0px, 0px);\n"
            + "}\n"
            + "@-webkit-keyframes fade {\n"
            + "    0% {\n"
            + "        opacity: 0;\n"
            + "    }\n"
            + "    100% {\n"
            + "        opacity: 1;\n"
            + "    }\n"
            + "}\n"
            + "#pic {\n"
            + "    -webkit-animation-name: fade;\n"
            + "    -webkit-animation-duration: 2s;\n"
            + "}\n";
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    @Test
    public void cachedCssCoverShowsItsPicture() throws Exception {
        Application app = initApp(false);
        MockWebServer files = new MockWebServer();
        files.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/cover.css")) {
                    return new MockResponse().setHeader("Content-Type", "text/css").setBody(CSS);
                }
                return new MockResponse().setHeader("Content-Type", "image/png")
                        .setBody(new Buffer().write(Base64.decode(PNG, Base64.DEFAULT)));
            }
        });
        files.start(InetAddress.getLoopbackAddress(), 0);
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + files.getPort();
        JSONObject widget = new JSONObject().put("type", 2).put("wg_cs_id", 41).put("modified_time", 5)
                .put("css_url", base + "/cover.css").put("pic_list", new JSONArray().put(base + "/pic.png"));
        JSONObject task = new JSONObject().put("last_version", 2).put("schedules", new JSONArray())
                .put("widget_sections", new JSONArray().put(widget));
        TorralixGroupStandIn screen = screenWithCaches(app,
                new JSONObject().put("status", "ok").put("data", new JSONArray().put(task)).toString());

        FrameLayout coverLayout = coverLayout();
        PlayTaskManager taskManager = PlayTaskManager.getInstance();
        new ItemPlayer("cover", coverLayout, taskManager.getCoverWidgets()).start();
        taskManager.start();

        waitFor("css cover", 10, () -> taskManager.getCoverWidgets().getPlayingInfo() != null);
        CoverItem cover = (CoverItem) taskManager.getCoverWidgets().getPlayingInfo().item;
        View root = cover.getView2();
        assertEquals(coverLayout, root.getParent());
        View pic = ((ViewGroup) root).getChildAt(0);
        assertTrue(pic instanceof ImageView);
        // The CSS's 100 x 80 px (for a 1920 px wide screen) scaled to this screen.
        float density = Math.max(app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels) / 1920f;
        assertEquals((int) (100 * density), pic.getLayoutParams().width);
        assertEquals((int) (80 * density), pic.getLayoutParams().height);
        waitFor("picture shown", 10, () -> ((ImageView) pic).getDrawable() != null);
        screen.backend.close();
        files.shutdown();
    }
}
