package callservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.data.PlayerScreenInfo;
import app.dorsazo.client.HistoryStore;
import callservice.keys.CallServiceKeys;
import callservice.keys.GlobalConstant;
import calltask.CallTaskService;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.shell.TestShell;
import com.sun.net.httpserver.HttpServer;

import kotlinx.serialization.json.Json;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The call service as the player runs it: the screen's config turns it on, its task polls the call
 * server (a loopback stand-in), the shell command "callservice" shows what it recorded and the
 * check broadcasts are answered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallServiceManagerTest {
    private HttpServer server;
    private final AtomicInteger polls = new AtomicInteger();

    @After
    public void stop() {
        if (CallTaskService.instance != null) {
            CallTaskService.instance.stop();
        }
        ReflectionHelpers.setStaticField(CallServiceManager.class, "instance", null);
        GlobalConstant.isTimerRun = false;
        if (server != null) {
            server.stop(0);
        }
    }

    private String startServer(int code, String reply) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/call", exchange -> {
            polls.incrementAndGet();
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/call";
    }

    private static void screen(String deployInfo) {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, true);
        PlayerScreenInfo info = Json.Default.decodeFromString(PlayerScreenInfo.Companion.getDefaultSerializer(),
                "{\"serverInfo\":{\"id\":7,\"name\":\"counter\"},\"deployInfoList\":[" + deployInfo + "]}");
        ReflectionHelpers.setField(ScreenManager.getInstance(), "screenInfo", info);
        ReflectionHelpers.callInstanceMethod(AppBase.class, ScreenManager.getInstance(), "markInited");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String call(TestShell shell, String line) {
        try {
            return shell.run(line);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theServiceRecordsTheServerReplyForTheShellAndAnswersTheConfigCheck() throws Exception {
        String url = startServer(503, "down");
        screen("{\"name\":\"callservice\",\"enable\":\"true\",\"url\":\"" + url + "\",\"duration\":\"200\"}");
        TestShell shell = TestShell.connect();

        CallServiceManager.getInstance().start();
        waitFor(() -> call(shell, "/callservice check_bodyexception").startsWith("down"));
        assertTrue(call(shell, "/callservice check_bodyexception").startsWith("down"));
        assertTrue(call(shell, "/callservice check_config").contains(url));
        waitFor(() -> polls.get() >= 2);
        assertTrue(polls.get() >= 2);

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(CallServiceKeys.checkConfigFunction));
        waitFor(() -> !replies(app, CallServiceKeys.checkReplyFunction).isEmpty());
        List<Intent> replies = replies(app, CallServiceKeys.checkReplyFunction);
        assertTrue(replies.get(0).getStringExtra("callservicecheck").contains(url));
        assertEquals("check_end", replies(app, "callservice_check_end").get(0).getStringExtra("callservicecheck"));
    }

    @Test
    public void aDisabledConfigStartsNoPolling() throws Exception {
        startServer(200, "{}");
        screen("{\"name\":\"callservice\",\"enable\":\"false\"}");
        CallServiceManager.getInstance().start();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(0, polls.get());
        assertEquals("呼叫功能未开启", HistoryStore.getInstance().get(GlobalConstant.SP_KEY_BODY));
    }

    private static List<Intent> replies(Application app, String action) {
        List<Intent> out = new java.util.ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                out.add(i);
            }
        }
        return out;
    }
}
