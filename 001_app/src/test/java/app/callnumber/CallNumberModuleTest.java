package app.callnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;
import static support.TestSupport.screenInfo;
import static support.TestSupport.serve;
import static support.TestSupport.shell;
import static support.TestSupport.url;

import android.app.Application;
import android.os.Looper;

import app.callnumber2.CallNumberTask;
import app.constant.GlobalConstant;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import helper.DataHelper;
import standin.ServerModules;
import support.TestSupport;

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
        server = serve("/queue", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                requests.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            TestSupport.reply(exchange, code, reply);
        });
        return url(server, "/queue");
    }

    private static void screen(String deployInfo) {
        Application app = initApp(true);
        screenInfo("{\"serverInfo\":{\"id\":7,\"name\":\"counter\"},\"deployInfoList\":[" + deployInfo + "]}");
    }

    @Test
    public void theConfiguredModulePollsTheQueueServerAndTheShellShowsTheReply() throws Exception {
        String url = startServer();
        screen("{\"name\":\"callnum\",\"enable\":\"true\",\"requestGap\":\"1\",\"urls\":\"" + url + "\",\"storeId\":\"s1\"}");
        ServerModules.Shell shell = shell(RuntimeEnvironment.getApplication());

        CallNumberModule.getInstance().start();
        idleUntil(() -> shell.type("callnum check_body").contains("bigTable\":12"));

        JSONObject request = new JSONObject(requests.get(0));
        assertEquals("s1", request.getString("store_id"));
        assertEquals(DataHelper.sign(java.util.Collections.singletonMap("store_id", "s1")), request.getString("sign"));
        assertTrue(shell.type("callnum check_body").contains("bigTable\":12"));
        assertTrue(shell.type("callnum check_config").contains("storeId=s1"));
        assertTrue(GlobalConstant.isTimerRun);
    }

    @Test
    public void aReplyThatIsNotOkIsKeptAsTheBodyException() throws Exception {
        String url = startServer();
        code = 500;
        reply = "busy";
        screen("{\"name\":\"callnum\",\"enable\":\"true\",\"requestGap\":\"1\",\"urls\":\"" + url + "\",\"storeId\":\"s1\"}");
        ServerModules.Shell shell = shell(RuntimeEnvironment.getApplication());
        CallNumberModule.getInstance().start();
        idleUntil(() -> shell.type("callnum check_bodyexception").startsWith("busy"));
        assertTrue(shell.type("callnum check_bodyexception").startsWith("busy"));
    }

    @Test
    public void aDisabledConfigStartsNoPolling() throws Exception {
        startServer();
        screen("{\"name\":\"callnum\",\"enable\":\"false\"}");
        ServerModules.Shell shell = shell(RuntimeEnvironment.getApplication());
        CallNumberModule.getInstance().start();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertTrue(requests.isEmpty());
        assertFalse(GlobalConstant.isTimerRun);
        assertTrue(shell.type("callnum").contains("callnum <check_body"));
    }
}
