package torralix;

import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.calls;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.TrafficStats;
import android.os.Looper;

import com.dorsazo.data.DispatchVersion;
import com.dorsazo.data.EnvInfo;
import com.dorsazo.net.NetCore;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.function.Predicate;

import app.data.DataSourceManager;
import app.rensavel.ChannelManager;
import app.rensavel.ChannelServer;
import app.data.ScreenDataSource;
import standin.BackendStandIn;
import standin.PlayerScreen;
import standin.ServerAppStandIn;
import standin.ServerModules.Dispatch;

/**
 * Test helper: a screen joined to a torralix group, whose task comes from the backend stand-in
 * ("get_mock_screen_task") when TorralixTaskSource asks for it. Singletons outlive a test class,
 * so a task source that already has its task is asked again over IM.
 */
public class TorralixGroupStandIn {
    /**
     * Robolectric's libcore has no datagram socket descriptors to tag (the group server's
     * broadcast and time sockets): tagging is a no-op under the tests that use this shadow.
     */
    @Implements(value = TrafficStats.class, isInAndroidSdk = false)
    public static class DatagramTagging {
        @Implementation
        protected static void tagDatagramSocket(DatagramSocket socket) {
        }

        @Implementation
        protected static void untagDatagramSocket(DatagramSocket socket) {
        }
    }

    public final BackendStandIn backend;
    public final PlayerScreen screen;

    /**
     * The group's ports, free ones unless the test set them already: the link (torralix.link.port),
     * the time sync (torralix.time_sync.port) and the server discovery (torralix.discovery.port).
     * Read once by the group classes, so set before the channel starts.
     */
    public static void freeGroupPorts() throws Exception {
        try (ServerSocket link = new ServerSocket(0); DatagramSocket time = new DatagramSocket(0);
             DatagramSocket discovery = new DatagramSocket(0)) {
            if (System.getProperty("torralix.link.port") == null) {
                System.setProperty("torralix.link.port", String.valueOf(link.getLocalPort()));
            }
            if (System.getProperty("torralix.time_sync.port") == null) {
                System.setProperty("torralix.time_sync.port", String.valueOf(time.getLocalPort()));
            }
            if (System.getProperty("torralix.discovery.port") == null) {
                System.setProperty("torralix.discovery.port", String.valueOf(discovery.getLocalPort()));
            }
        }
    }

    public static int linkPort() {
        return Integer.getInteger("torralix.link.port", 2334);
    }

    /** Whether the group server of this screen listens on the link port (connect only then). */
    public static boolean linkListening(ChannelManager channel) {
        ChannelServer server = ReflectionHelpers.getField(channel, "serverSession");
        return server != null && server.isStarted();
    }

    public TorralixGroupStandIn(Application app, long screenId) throws Exception {
        freeGroupPorts();
        // The device's link, which the group channel reads: 127.0.0.1/8 on the active network.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties link = ReflectionHelpers.callConstructor(LinkProperties.class);
        ReflectionHelpers.callInstanceMethod(link, "addLinkAddress", ReflectionHelpers.ClassParameter.from(
                LinkAddress.class, ReflectionHelpers.callConstructor(LinkAddress.class,
                        ReflectionHelpers.ClassParameter.from(InetAddress.class, InetAddress.getByName("127.0.0.1")),
                        ReflectionHelpers.ClassParameter.from(int.class, 8))));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        // The screen data source the group channel updates with the layouts, as DorsazoApp registers it.
        if (DataSourceManager.getInstance().getSource("screen") == null) {
            DataSourceManager.getInstance().register(new ScreenDataSource());
        }
        backend = new BackendStandIn();
        ServerAppStandIn.NetcoreModule netcore = new ServerAppStandIn.NetcoreModule(backend.baseUrl());
        netcore.envInfo = new EnvInfo(Collections.singletonList(new EnvInfo.Env("public", "public",
                Collections.emptyList(), Collections.emptyList())), Collections.emptyList());
        ServerAppStandIn.modules.put("netcore", netcore);
        // the server's dispatch module: version 0 for the task, so every trigger fetches
        Dispatch dispatch = new Dispatch(0);
        dispatch.versions.put("get_mock_screen_task", new DispatchVersion.Version(0));
        ServerAppStandIn.modules.put("dispatch", dispatch);
        NetCore.getInstance();
        screen = new PlayerScreen(screenId, null, "{\"data\":[{\"sg_status\":\"joined\"}]}");
    }

    /** A server-mode (is_mock 1) task of the group with its screens' layout, in index order. */
    public static String taskAnswer(long group, int lastVersion, long... screens) throws Exception {
        JSONArray ids = new JSONArray();
        JSONArray layout = new JSONArray();
        for (int i = 0; i < screens.length; i++) {
            ids.put(screens[i]);
            layout.put(new JSONObject().put("screen_id", screens[i]).put("x", i).put("y", 0).put("screen_index", i + 1));
        }
        JSONObject task = new JSONObject()
                .put("is_mock", 1)
                .put("vs_group_id", group)
                .put("vs_screens_cnt", screens.length)
                .put("link_screens", ids)
                .put("link_screens_info", layout)
                .put("last_version", lastVersion)
                .put("task_list", new JSONArray().put(new JSONObject().put("task_id", 9).put("duration", 10)
                        .put("link_screens", ids)));
        return new JSONObject().put("status", "ok").put("data", new JSONArray().put(task)).toString();
    }

    public static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public void sendIm(String json) throws Exception {
        screen.im.receive("server", "[@ds_control@][[##json##:" + json + "]]");
    }

    /** Whether the task source has a fetch under way (private state, read on the main thread). */
    private static boolean fetching(TorralixTaskSource source) {
        return ReflectionHelpers.getField(source, "pendingRequest") != null;
    }

    /**
     * Connects the screen and has the task source hold the answer's task: the first fetch after
     * the screen is known, or, when the source had already fetched, one asked over IM. Every
     * fetch gets the answer; returns once no fetch is under way.
     */
    public TorralixPlayList join(Application app, String answer, Predicate<TorralixPlayList> isIt) throws Exception {
        backend.answer("get_mock_screen_task", 200, answer);
        screen.ready(app);
        TorralixTaskSource source = TorralixTaskSource.getInstance();
        long end = System.currentTimeMillis() + 15000;
        while (!source.isInited() && System.currentTimeMillis() < end) {
            idleFor(20);
        }
        idleFor(100);
        boolean asked = false;
        long askBy = System.currentTimeMillis() + 3000;
        while (source.getCurrentTask() == null || !isIt.test(source.getCurrentTask())
                || fetching(source)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no task: " + source.getCurrentTask());
            // A source that fetched before (an earlier test in this JVM) fetches again when told so.
            // (A fetch still due waits for the screen to be known; after 3 s the IM asks too.)
            if (!asked && calls(backend, "get_mock_screen_task") == 0 && !fetching(source)
                    && (!(boolean) ReflectionHelpers.getField(source, "pendingRefresh") || System.currentTimeMillis() > askBy)) {
                sendIm("{\"cmd\":\"multi_content_updated\",\"upt_type\":2}");
                asked = true;
            }
            idleFor(20);
        }
        return source.getCurrentTask();
    }
}
