package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.cache2.CacheManager2;
import app.cache2.StorageManager;
import app.cover2.PlayItemCodec;
import app.cover2.PlaySection;
import app.data.PlayerScreenInfo;
import app.dorsazo.client.HistoryStore;
import app.json.JsonConverter;
import app.recommend.RecommendControllerTest;
import app.resource.StorageInfo;
import app.screen.net.MessageRouter;
import app.screen2.ScreenClient;
import ashy.earl.player.ItemPlayer;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.player.base.app.GrantPermissionModule;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;
import com.dorsazo.shell.CommandRegistry;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import dorsazo.defaultplay.QaScheduler;

import ipc.aidl.PlayTaskManager;
import kotlinx.serialization.json.Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.BackendStandIn;
import standin.ServerAppStandIn;
import standin.ServerModules;
import wire.Packets;

/** Helpers the tests share: waiting on the main looper, loopback HTTP, the screen and its stand-ins. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The test's application, with AppContext inited for it (key "test", version 1). */
    public static Application initApp(boolean debug) {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, debug);
        return app;
    }

    /**
     * As DorsazoApp starts them: the storage (a volume with 32 GiB free, also where an earlier test's
     * storage stays), the app's permissions granted, GrantPermissionModule and CacheManager2 started.
     */
    public static void startCaches(Application app) throws Exception {
        ShadowStatFs.registerStats(app.getFilesDir().getCanonicalFile(), 1 << 24, 1 << 23, 1 << 23);
        if (StorageManager.getInstance().isInited()) {
            for (StorageInfo storage : StorageManager.getInstance().getStorageList()) {
                ShadowStatFs.registerStats(storage.storeDir, 1 << 24, 1 << 23, 1 << 23);
            }
        }
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        GrantPermissionModule.getInstance().start();
        CacheManager2.getInstance().start();
    }

    /** Idles the main looper until done holds or 20 s pass, then once more; says whether it held. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        boolean held;
        while (!(held = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return held;
    }

    /** Idles the main looper until done holds; fails when 20 s pass. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        waitFor(what, 0, done);
    }

    /** The same, moving the main looper's clock stepMs a turn. */
    public static void waitFor(String what, long stepMs, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            if (stepMs > 0) ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            else shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A free TCP port. */
    public static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** A started loopback server on a free port, answering path with handler. */
    public static HttpServer serve(String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    /** Answers code with body (none when body is empty). */
    public static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The server app's "shell" module joined as the start joins it: put in the stand-in, the
     * registry started, the player's client bound to the server (again: modules put in later need
     * another connect).
     */
    public static ServerModules.Shell shell(Application app) {
        ServerModules.Shell shell = new ServerModules.Shell();
        ServerAppStandIn.modules.put("shell", shell);
        CommandRegistry.getInstance().start();
        ServerAppStandIn.connect(app);
        return shell;
    }

    /** A 1920x1080 FrameLayout, measured and laid out. */
    public static FrameLayout fullHdLayout(Context context) {
        FrameLayout layout = new FrameLayout(context);
        layout.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1920, 1080);
        return layout;
    }

    /** The first view of type in v's tree (depth first), or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A web view request of the given method for url, with no headers. */
    public static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * QaScheduler's debug page url plays on the started player's container and finishes loading;
     * the section is then marked interactive (interactEvent 2), as a pushed-data template is.
     */
    public static WebView playInteractivePage(ItemPlayer player, FrameLayout container, String url) {
        QaScheduler.getInstance().playUrl(url, 1080, 1920, null, 160, 90, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WebView web = find(container, WebView.class);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ReflectionHelpers.setField(player.getPlayingItem().item.getData(), "interactEvent", 2);
        return web;
    }

    /** ScreenManager holds this screen (PlayerScreenInfo JSON) and is inited. */
    public static void screenInfo(String json) {
        PlayerScreenInfo info = Json.Default.decodeFromString(PlayerScreenInfo.Companion.getDefaultSerializer(), json);
        ReflectionHelpers.setField(ScreenManager.getInstance(), "screenInfo", info);
        ReflectionHelpers.callInstanceMethod(AppBase.class, ScreenManager.getInstance(), "markInited");
    }

    /** The server app installed before the start: netcore over a loopback backend, im, report and this screen module. */
    public static void installServerApp(Application app, ServerModules.Screen screen) throws IOException {
        ServerAppStandIn.modules.put("netcore", new ServerAppStandIn.NetcoreModule(new BackendStandIn().baseUrl()));
        ServerAppStandIn.modules.put("im", new ServerModules.Im());
        ServerAppStandIn.modules.put("report", new ServerModules.Report());
        ServerAppStandIn.modules.put("screen", screen);
        ServerAppStandIn.install(app);
    }

    /** The server app's screen module answers screenInfo; the controller starts and the screen client has it. */
    public static void startScreen(BackendStandIn backend, String screenInfo) throws Exception {
        ServerAppStandIn.modules.put("screen", new ServerModules.Screen(screenInfo));
        RecommendControllerTest.startController(backend);
        waitFor("screen info", 100, () -> ScreenClient.getInstance().getScreenInfo() != null);
    }

    public static JSONObject section(long id, String tpl) throws JSONException {
        return new JSONObject().put("sectionId", id).put("tplName", tpl).put("duration", 10);
    }

    /** task as the player's stored play task; the server's schedule can't be had, so it stays: PlayTaskManager starts with it. */
    public static void storedPlayTask(BackendStandIn backend, JSONObject task) throws Exception {
        HistoryStore store = ScreenSubsystemRegistry.getInstance().getScreenCache(0L);
        store.putString("player_normal_version", "new_4k_resource");
        store.put("player_play_task", PlayItemCodec.emptyTemplate,
                (PlaySection) PlayItemCodec.scheduleListSerializer.fromJson(task), null);
        backend.queue(500, "");
        PlayTaskManager.getInstance().start();
        waitFor("play task", 100, () -> PlayTaskManager.getInstance().getCurrentTask() != null);
    }

    /** A live config answer: started on stream rtsp://127.0.0.1/live, 08:00 to 20:00 from startDay to endDay. */
    public static String liveConfig(String startDay, String endDay) {
        return "{\"status\":\"ok\",\"data\":[{\"status\":\"start\",\"stream_url\":\"rtsp://127.0.0.1/live\","
                + "\"current_sid\":42,\"adm_csid\":77,\"start_date\":\"" + startDay + "\",\"end_date\":\"" + endDay
                + "\",\"start_dttime\":\"08:00\",\"end_dttime\":\"20:00\",\"last_version\":3}]}";
    }

    /** How many calls the backend took whose body holds text. */
    public static int callsWith(BackendStandIn backend, String text) {
        int n = 0;
        for (BackendStandIn.Call call : backend.calls()) {
            if (call.body.contains(text)) n++;
        }
        return n;
    }

    /** How many calls the backend took for the api method. */
    public static int calls(BackendStandIn backend, String method) throws Exception {
        int n = 0;
        for (BackendStandIn.Call call : backend.calls()) {
            if (method.equals(call.data().optString("method"))) n++;
        }
        return n;
    }

    /** Another app's provider that is only queried. */
    public abstract static class QueryProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    public abstract static class PacketsListener implements Packets.Listener {
        @Override public void onConnected(Packets wire) { }
        @Override public void onError(Packets wire, int errorType, String error) { }
        @Override public Object decodePacket(Packets wire, Packets.Packet packet) { return null; }
        @Override public void onReceive(Packets wire, Packets.Packet packet, Object logInfo) { }
    }

    /** Another screen's side of the link: these message types' bodies as plain JSON. */
    public static MessageRouter peerRouter(int... types) {
        MessageRouter router = new MessageRouter("peer");
        JsonConverter<JSONObject> plain = new JsonConverter<JSONObject>() {
            @Override
            public JSONObject toJson(JSONObject o) {
                return o;
            }

            @Override
            public JSONObject fromJson(JSONObject json) {
                return json;
            }
        };
        for (int type : types) router.registerJson(type, plain);
        return router;
    }

    /** Screen screenId joins the link on port: says hello (1), and each message it gets goes to received as {id, msg}. */
    public static Packets helloPeer(MessageRouter router, int port, long screenId, List<Object[]> received) {
        return new Packets("peer", "127.0.0.1", port, new PacketsListener() {
            @Override
            public void onConnected(Packets w) {
                try {
                    w.send(router.encode(1, new JSONObject().put("screenId", screenId).put("timeSyncToken", 0)
                            .put("networkPrefix", 24).put("networkType", "ethernet")));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public Object decodePacket(Packets w, Packets.Packet packet) {
                return router.handle(packet);
            }

            @Override
            public void onReceive(Packets w, Packets.Packet packet, Object msg) {
                if (msg != null) received.add(new Object[]{packet.id, msg});
            }
        }, null);
    }
}
