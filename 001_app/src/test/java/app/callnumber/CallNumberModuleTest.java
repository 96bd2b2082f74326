package app.callnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.callnumber2.CallNumberTask;
import app.constant.GlobalConstant;
import app.data.PlayerScreenInfo;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.shell.TestShell;
import com.sun.net.httpserver.HttpServer;

import kotlinx.serialization.json.Json;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import helper.DataHelper;

/**
 * The call-number module as the player runs it: the screen's config turns it on, its task polls the
 * queue server (a loopback stand-in) with the store's signed request, and the shell command
 * "callnum" shows what it recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallNumberModuleTest {
    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int code = 200;
    private volatile String reply = "{\"body\":{\"bigTable\":12,\"inTable\":5,\"smallTable\":3}}";

    @After
    public void stop() {
        if (CallNumberTask.instance != null) {
            CallNumberTask.instance.stop();
        }
        ReflectionHelpers.setStaticField(CallNumberModule.class, "instance", null);
        GlobalConstant.isTimerRun = false;
        if (server != null) {
            server.stop(0);
        }
    }

    private String startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/queue", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                requests.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/queue";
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
    public void theConfiguredModulePollsTheQueueServerAndTheShellShowsTheReply() throws Exception {
        String url = startServer();
        screen("{\"name\":\"callnum\",\"enable\":\"true\",\"requestGap\":\"1\",\"urls\":\"" + url + "\",\"storeId\":\"s1\"}");
        TestShell shell = TestShell.connect();

        CallNumberModule.getInstance().start();
        waitFor(() -> call(shell, "/callnum check_body").contains("bigTable\":12"));

        JSONObject request = new JSONObject(requests.get(0));
        assertEquals("s1", request.getString("store_id"));
        assertEquals(DataHelper.sign(java.util.Collections.singletonMap("store_id", "s1")), request.getString("sign"));
        assertTrue(call(shell, "/callnum check_body").contains("bigTable\":12"));
        assertTrue(call(shell, "/callnum check_config").contains("storeId=s1"));
        assertTrue(GlobalConstant.isTimerRun);
    }

    @Test
    public void aReplyThatIsNotOkIsKeptAsTheBodyException() throws Exception {
        String url = startServer();
        code = 500;
        reply = "busy";
        screen("{\"name\":\"callnum\",\"enable\":\"true\",\"requestGap\":\"1\",\"urls\":\"" + url + "\",\"storeId\":\"s1\"}");
        TestShell shell = TestShell.connect();
        CallNumberModule.getInstance().start();
        waitFor(() -> call(shell, "/callnum check_bodyexception").startsWith("busy"));
        assertTrue(call(shell, "/callnum check_bodyexception").startsWith("busy"));
    }

    @Test
    public void aDisabledConfigStartsNoPolling() throws Exception {
        startServer();
        screen("{\"name\":\"callnum\",\"enable\":\"false\"}");
        TestShell shell = TestShell.connect();
        CallNumberModule.getInstance().start();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertTrue(requests.isEmpty());
        assertFalse(GlobalConstant.isTimerRun);
        assertTrue(call(shell, "/callnum").contains("callnum <check_body"));
    }
}
