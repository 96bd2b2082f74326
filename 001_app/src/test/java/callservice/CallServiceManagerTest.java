package callservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;
import static support.TestSupport.reply;
import static support.TestSupport.screenInfo;
import static support.TestSupport.serve;
import static support.TestSupport.shell;
import static support.TestSupport.url;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.dorsazo.client.HistoryStore;
import callservice.keys.CallServiceKeys;
import callservice.keys.GlobalConstant;
import calltask.CallTaskService;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.ServerModules;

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
        server = serve("/call", exchange -> {
            polls.incrementAndGet();
            reply(exchange, code, reply);
        });
        return url(server, "/call");
    }

    private static void screen(String deployInfo) {
        Application app = initApp(true);
        screenInfo("{\"serverInfo\":{\"id\":7,\"name\":\"counter\"},\"deployInfoList\":[" + deployInfo + "]}");
    }

    @Test
    public void theServiceRecordsTheServerReplyForTheShellAndAnswersTheConfigCheck() throws Exception {
        String url = startServer(503, "down");
        screen("{\"name\":\"callservice\",\"enable\":\"true\",\"url\":\"" + url + "\",\"duration\":\"1\"}");
        ServerModules.Shell shell = shell(RuntimeEnvironment.getApplication());

        CallServiceManager.getInstance().start();
        idleUntil(() -> shell.type("callservice check_bodyexception").startsWith("down"));
        assertTrue(shell.type("callservice check_bodyexception").startsWith("down"));
        assertTrue(shell.type("callservice check_config").contains(url));
        idleUntil(() -> polls.get() >= 2);
        assertTrue(polls.get() >= 2);

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(CallServiceKeys.checkConfigFunction));
        idleUntil(() -> !replies(app, CallServiceKeys.checkReplyFunction).isEmpty());
        List<Intent> replies = replies(app, CallServiceKeys.checkReplyFunction);
        assertTrue(replies.get(0).getStringExtra("callservicecheck").contains(url));
        assertEquals("check_end", replies(app, "callservice_check_end").get(0).getStringExtra("callservicecheck"));
    }

    @Test
    public void theConfiguredDurationIsThePollingPeriodInSeconds() throws Exception {
        String url = startServer(200, "{}");
        screen("{\"name\":\"callservice\",\"enable\":\"true\",\"url\":\"" + url + "\",\"duration\":\"2\"}");
        CallServiceManager.getInstance().start();
        idleUntil(() -> polls.get() >= 1);
        Thread.sleep(300);
        assertEquals(1, polls.get());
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
