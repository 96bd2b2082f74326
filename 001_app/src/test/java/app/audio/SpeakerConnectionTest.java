package app.audio;

import static org.junit.Assert.assertEquals;
import static support.TestSupport.idleUntil;
import static support.TestSupport.reply;
import static support.TestSupport.serve;

import android.app.Application;

import com.dorsazo.player.base.app.AppContext;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * SpeakerConnection against a speaker stand-in served on the loopback interface: the speaker's
 * HTTP api (getInfo, switchChannel) answers as a speaker does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeakerConnectionTest {
    private HttpServer speaker;
    private String channelIp = "";
    private int channelPort;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "key", 1, true);
        speaker = serve("/getInfo", exchange -> {
            calls.add("getInfo");
            String body = String.format("{\"model\":\"box-1\",\"channelIp\":\"%s\",\"channelPort\":%d,\"streaming\":true}",
                    channelIp, channelPort);
            reply(exchange, 200, body);
        });
        speaker.createContext("/switchChannel", exchange -> {
            try {
                JSONObject req = new JSONObject(read(exchange.getRequestBody()));
                calls.add("switchChannel " + req.getString("ip") + ":" + req.getInt("port"));
                channelIp = req.getString("ip");
                channelPort = req.getInt("port");
            } catch (org.json.JSONException e) {
                throw new java.io.IOException(e);
            }
            reply(exchange, 200, String.format("{\"channelIp\":\"%s\",\"channelPort\":%d}", channelIp, channelPort));
        });
    }

    @After
    public void tearDown() {
        speaker.stop(0);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private String speakerAddress() {
        return InetAddress.getLoopbackAddress().getHostAddress() + ":" + speaker.getAddress().getPort();
    }

    @Test
    public void speakerIsSwitchedToThePlayersChannelThenReady() throws Exception {
        List<String> events = new ArrayList<>();
        SpeakerConnection connection = new SpeakerConnection(speakerAddress());
        connection.start("localhost", 9000, (who, event) -> events.add(event));

        idleUntil(() -> events.contains("ready"));

        assertEquals(calls.toString(), Arrays.asList("get-info", "change-channel", "get-info", "ready"), events);
        assertEquals(Arrays.asList("getInfo", "switchChannel localhost:9000", "getInfo"), calls);
        connection.stop();
    }

    @Test
    public void aMulticastChannelIsSentOn() throws Exception {
        List<String> events = new ArrayList<>();
        SpeakerConnection connection = new SpeakerConnection(speakerAddress());
        connection.start("239.1.2.3", 9000, (who, event) -> events.add(event));

        idleUntil(() -> events.contains("ready"));

        assertEquals(Arrays.asList("getInfo", "switchChannel 239.1.2.3:9000", "getInfo"), calls);
        connection.stop();
    }

    @Test
    public void aSpeakerAlreadyOnTheChannelGoesStraightToReady() throws Exception {
        channelIp = "localhost";
        channelPort = 9000;
        List<String> events = new ArrayList<>();
        SpeakerConnection connection = new SpeakerConnection(speakerAddress());
        connection.start("localhost", 9000, (who, event) -> events.add(event));

        idleUntil(() -> events.contains("ready"));

        assertEquals(Arrays.asList("get-info", "ready"), events);
        assertEquals(Collections.singletonList("getInfo"), calls);
        connection.stop();
    }
}
