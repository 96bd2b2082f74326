package app.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.fullHdLayout;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;
import static support.TestSupport.playInteractivePage;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dorsazo.net.NetCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.callnumber3.CallNumberController;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.TransitionPlayer;
import dorsazo.defaultplay.QaScheduler;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.BackendStandIn;
import standin.PlayerScreen;
import standin.ServerAppStandIn;

/**
 * C6: the call-number queue of a screen whose shop has the queue service: the register socket
 * hands over the shop's credentials, the login socket's signal fetches the queue report, and its
 * body reaches the callback. The bridge and report service are a stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QueueManagerTest {
    static final String REPORT = "{\"errmsg\":\"OK\",\"res\":\"{\\\"tableList\\\":["
            + "{\\\"qtMin\\\":\\\"1\\\",\\\"qtMax\\\":\\\"2\\\",\\\"qtNumPrefix\\\":\\\"A\\\",\\\"curNumber\\\":\\\"12\\\"},"
            + "{\\\"qtMin\\\":\\\"5\\\",\\\"qtMax\\\":\\\"6\\\",\\\"qtNumPrefix\\\":\\\"B\\\",\\\"curNumber\\\":\\\"3\\\"},"
            + "{\\\"qtMin\\\":\\\"7\\\",\\\"qtMax\\\":\\\"10\\\",\\\"qtNumPrefix\\\":\\\"C\\\",\\\"curNumber\\\":\\\"8\\\"}]}\"}";

    /** The shop's credentials as the bridge sends them: JSON text, quoted, as the "body". */
    static String registerMessage() {
        try {
            String inner = new JSONObject().put("appkey", "key-9").put("appid", "app-9")
                    .put("shop_id", "12").put("cashier_id", "3").toString();
            return new JSONObject().put("body", "\"" + inner + "\"").toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void registerLoginAndReportReachTheCallback() throws Exception {
        Application app = initApp(true);
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        MockWebServer bridge = new MockWebServer();
        bridge.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/queue/showqueuereport")) {
                    seen.add("report:" + request.getBody().readUtf8());
                    return new MockResponse().setBody(REPORT);
                }
                seen.add("socket:" + path);
                boolean register = path.contains("sid=tok-1");
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        webSocket.send(register ? registerMessage() : "queue-changed");
                    }
                });
            }
        });
        bridge.start(InetAddress.getLoopbackAddress(), 0);
        String base = InetAddress.getLoopbackAddress().getHostAddress() + ":" + bridge.getPort();
        app.getSharedPreferences("QiXinTian_CallNum", 0).edit()
                .putString("bridge_url", "ws://" + base)
                .putString("report_url", "http://" + base + "/queue/showqueuereport").commit();

        ServerAppStandIn.modules.put("netcore", new ServerAppStandIn.NetcoreModule(new BackendStandIn().baseUrl()));
        new PlayerScreen(5, null, "{\"data\":[{\"owner_shop\":{\"qxt_config_dict\":"
                + "{\"qxt_token\":\"tok-1\",\"qxt_sn\":\"SN-1\"}}}]}").ready(app);
        NetCore.getInstance();

        List<String> reports = new ArrayList<>();
        QueueManager manager = QueueManager.getInstance();
        manager.setCallback(reports::add);
        manager.init();
        idleUntil(() -> !reports.isEmpty());

        assertEquals(REPORT, reports.get(0));
        assertEquals("socket:/api/register?sid=tok-1&termId=SN-1", seen.get(0));
        assertTrue(seen.toString(), seen.contains("socket:/api/register?sid=12&termId=SN-1"));
        String form = seen.stream().filter(s -> s.startsWith("report:")).findFirst().get();
        assertTrue(form, form.contains("app-9") && form.contains("\"shop_id\":12") && form.contains("\"cashier_id\":3"));
        String ts = form.replaceAll("(?s).*name=\"ts\"\\s*Content-Length: \\d+\\s*(\\d+).*", "$1");
        assertTrue(form, form.contains(DataHelper.sign("app-9", "key-9", "{\"shop_id\":12,\"cashier_id\":3}", Long.parseLong(ts))));
        assertEquals(12, QueuePrefs.getShopId(app, 0));

        JSONObject counts = manager.parseQueueCounts(reports.get(0));
        assertEquals("A12", counts.getString("smallTable"));
        assertEquals("B3", counts.getString("inTable"));
        assertEquals("C8", counts.getString("bigTable"));
        // the sockets stay open on the stand-in: a closed socket is reconnected at once
    }

    @Test
    public void theQueueNumbersReachTheCallNumberSectionWithTheirPrefixes() throws Exception {
        Application app = initApp(true);
        FrameLayout container = fullHdLayout(app);
        ItemPlayer player = new ItemPlayer("normal", container, QaScheduler.getInstance());
        player.setSwitcher(new TransitionPlayer());
        CallNumberController controller = CallNumberController.getInstance();
        controller.setPlayer(player);
        player.start();
        WebView web = playInteractivePage(player, container, "http://shop.test/queue.html");

        // the queue's report as QueueManager hands it to the controller's callback
        ((QueueMessageListener) ReflectionHelpers.getField(controller, "listener")).onMessage(REPORT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.PushData(\"") && js.endsWith("\")"));
        JSONObject pushed = new JSONObject(new JSONArray("[" + js.substring(16, js.length() - 1) + "]").getString(0));
        assertEquals("A12", pushed.getString("smallTable"));
        assertEquals("B3", pushed.getString("inTable"));
        assertEquals("C8", pushed.getString("bigTable"));
    }

    @Test
    public void aTableWithoutItsRangeStillGivesTheCountsReadBeforeIt() {
        assertEquals("{\"smallTable\":\"A12\"}", QueueManager.getInstance().parseQueueCounts(
                "{\"errmsg\":\"OK\",\"res\":\"{\\\"tableList\\\":["
                + "{\\\"qtMin\\\":\\\"1\\\",\\\"qtMax\\\":\\\"2\\\",\\\"qtNumPrefix\\\":\\\"A\\\",\\\"curNumber\\\":\\\"12\\\"},"
                + "{\\\"qtMin\\\":\\\"5\\\",\\\"qtNumPrefix\\\":\\\"B\\\",\\\"curNumber\\\":\\\"3\\\"}]}\"}").toString());
    }

    @Test
    public void reportParsingAndDelimiters() {
        QueueManager manager = QueueManager.getInstance();
        assertEquals("{}", manager.parseQueueCounts("{\"errmsg\":\"ERR\"}").toString());
        assertEquals("{\"bigTable\":0,\"inTable\":0,\"smallTable\":0}",
                manager.parseQueueCounts("{\"errmsg\":\"OK\",\"res\":\"{}\"}").toString());
        assertEquals("{}", manager.parseQueueCounts("not json").toString());
        assertEquals("abc", manager.trimDelimiter("\"\"abc\"", "\""));
        assertEquals("", manager.trimDelimiter("\"", "\""));
    }
}
