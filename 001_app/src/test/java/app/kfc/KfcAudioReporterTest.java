package app.kfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.data.PlayerScreenInfo;
import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.shell.CommandRegistry;
import com.sun.net.httpserver.HttpServer;

import kotlinx.serialization.json.Json;

import org.junit.After;
import org.junit.Before;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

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
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, true);
        speaker = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        speaker.createContext("/getInfo", exchange -> {
            infoCalls.incrementAndGet();
            byte[] body = "{\"model\":\"box-7\",\"volume\":35,\"appVersionName\":\"2.1\",\"streaming\":true}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        speaker.start();
    }

    @After
    public void tearDown() {
        speaker.stop(0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void shellNeedCheckQueriesTheSpeakerAndShowsItsInfo() throws Exception {
        PlayerScreenInfo info = Json.Default.decodeFromString(PlayerScreenInfo.Companion.getDefaultSerializer(),
                "{\"serverInfo\":{\"id\":5151,\"name\":\"counter\"}}");
        ReflectionHelpers.setField(ScreenManager.getInstance(), "screenInfo", info);
        ReflectionHelpers.callInstanceMethod(com.dorsazo.player.base.app.AppBase.class, ScreenManager.getInstance(), "markInited");

        KfcAudioReporter.getInstance().start();
        waitFor(() -> CommandRegistry.getInstance().execute("speaker", "console-1").contains("[main]"));
        String before = CommandRegistry.getInstance().execute("speaker", "console-1");
        assertTrue(before, before.contains("needCheck: false"));

        String speakerIp = InetAddress.getLoopbackAddress().getHostAddress() + ":" + speaker.getAddress().getPort();
        String out = CommandRegistry.getInstance().execute("speaker needCheck " + speakerIp, "console-1");
        assertTrue(out, out.contains("need check change: true"));

        waitFor(() -> CommandRegistry.getInstance().execute("speaker", "console-1").contains("model: box-7"));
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
    }
}
