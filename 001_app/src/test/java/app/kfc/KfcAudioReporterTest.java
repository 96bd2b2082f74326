package app.kfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.freePort;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;
import static support.TestSupport.reply;
import static support.TestSupport.screenInfo;
import static support.TestSupport.serve;
import static support.TestSupport.waitFor;

import android.app.Application;

import com.dorsazo.shell.CommandRegistry;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * F16: the shell "speaker" command of the main screen's KfcAudioReporter, started as the program
 * starts it, against a speaker stand-in (its HTTP getInfo) on the loopback interface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KfcAudioReporterTest {
    private HttpServer speaker;
    private final AtomicInteger infoCalls = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        Application app = initApp(true);
        speaker = serve("/getInfo", exchange -> {
            infoCalls.incrementAndGet();
            reply(exchange, 200, "{\"model\":\"box-7\",\"volume\":35,\"appVersionName\":\"2.1\",\"streaming\":true}");
        });
    }

    @After
    public void tearDown() {
        speaker.stop(0);
    }

    @Test
    public void shellNeedCheckQueriesTheSpeakerAndShowsItsInfo() throws Exception {
        screenInfo("{\"serverInfo\":{\"id\":5151,\"name\":\"counter\"}}");

        KfcAudioReporter.getInstance().start();
        idleUntil(() -> CommandRegistry.getInstance().execute("speaker", "console-1").contains("[main]"));
        String before = CommandRegistry.getInstance().execute("speaker", "console-1");
        assertTrue(before, before.contains("needCheck: false"));

        String speakerIp = InetAddress.getLoopbackAddress().getHostAddress() + ":" + speaker.getAddress().getPort();
        String out = CommandRegistry.getInstance().execute("speaker needCheck " + speakerIp, "console-1");
        assertTrue(out, out.contains("need check change: true"));

        idleUntil(() -> CommandRegistry.getInstance().execute("speaker", "console-1").contains("model: box-7"));
        String status = CommandRegistry.getInstance().execute("speaker", "console-1");
        assertTrue(status, status.contains("status: true"));
        assertTrue(status, status.contains("errorInfo: ok/ok"));
        assertTrue(status, status.contains("ip: " + speakerIp));
        assertTrue(status, status.contains("needCheck: true"));
        assertTrue(status, status.contains("volume: 35"));
        assertTrue(status, status.contains("streaming: true"));
        assertEquals(1, infoCalls.get());

        // stopCheck turns checking off; a second stopCheck changes nothing
        out = CommandRegistry.getInstance().execute("speaker stopCheck", "console-1");
        assertTrue(out, out.contains("need check change: false"));
        status = CommandRegistry.getInstance().execute("speaker", "console-1");
        assertTrue(status, status.contains("needCheck: false"));
        // an unknown sub-command prints nothing and changes nothing
        assertEquals("", CommandRegistry.getInstance().execute("speaker bogus", "console-1").trim());

        // a speaker that does not answer: the failed check is shown and the shell goes on
        String silent = InetAddress.getLoopbackAddress().getHostAddress() + ":" + freePort();
        CommandRegistry.getInstance().execute("speaker needCheck " + silent, "console-1");
        waitFor("the failed check", () -> CommandRegistry.getInstance().execute("speaker", "console-1").contains("connect-error/"));
        assertTrue(CommandRegistry.getInstance().execute("speaker", "console-1").contains("status: false"));
    }
}
