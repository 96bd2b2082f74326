package app.mqtt3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.freePort;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;

import android.app.Application;

import app.data.DataSourceManager;

import com.dorsazo.shell.CommandRegistry;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * N5: the "mqtt" shell command turns MQTT on against a broker (moquette in-process on loopback);
 * the car-line events then reach the manager's listener, its history and the "mqtt" data source.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MqttManagerTest {
    private static boolean started;
    private Server broker;
    private String host;
    private int port;

    @Before
    public void setUp() throws Exception {
        Application app = initApp(true);
        host = InetAddress.getLoopbackAddress().getHostAddress();
        port = freePort();
        Properties props = new Properties();
        props.setProperty("host", host);
        props.setProperty("port", String.valueOf(port));
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("data_path", Files.createTempDirectory("moquette").toString());
        broker = new Server();
        broker.startServer(new MemoryConfig(props));
    }

    @After
    public void tearDown() {
        CommandRegistry.getInstance().execute("mqtt disable", "test");
        broker.stopServer();
    }

    /** The manager starts once per process, as the app starts it. */
    private static MqttManager startOnce() {
        MqttManager manager = MqttManager.get();
        if (!started) {
            manager.start();
            started = true;
        }
        return manager;
    }

    private void publish(String topic, String payload) {
        Mqtt3BlockingClient peer = MqttClient.builder().useMqttVersion3().identifier("peer-" + System.nanoTime())
                .serverHost(host).serverPort(port).buildBlocking();
        peer.connect();
        peer.publishWith().topic(topic).payload(payload.getBytes(StandardCharsets.UTF_8)).send();
        peer.disconnect();
    }

    @Test
    public void enabledByCommandReceivesCarLineEvents() throws Exception {
        MqttManager manager = startOnce();
        List<String> got = new ArrayList<>();
        manager.setListener((topic, msg) -> got.add(topic + " " + msg));
        idleUntil(() -> CommandRegistry.getInstance().execute("mqtt", "test").contains("mqtt disabled"));

        CommandRegistry.getInstance().execute("mqtt enable pos-1 " + host + ":" + port + " user pass", "test");
        // connected, then both car-line topics subscribed
        idleUntil(() -> CommandRegistry.getInstance().execute("mqtt", "test").contains("subscribe topics(2)"));

        publish("carline/event/", "{\"type\":\"car_in\",\"pos_type\":\"pos-1\",\"plate\":\"A1\"}");
        publish("carline/event/", "{\"type\":\"car_in\",\"pos_type\":\"pos-2\",\"plate\":\"B2\"}");
        idleUntil(() -> got.size() >= 2);

        assertTrue(got.get(0), got.get(0).startsWith("carline/event/ ") && got.get(0).contains("A1"));
        assertTrue(CommandRegistry.getInstance().execute("mqtt history -c 1", "test").contains("B2"));

        idleUntil(() -> DataSourceManager.getInstance().handleRequest("dorsazo://mqtt/data?types=car_in", "test")
                .contains("A1"));
        JSONObject answer = new JSONObject(DataSourceManager.getInstance()
                .handleRequest("dorsazo://mqtt/data?types=car_in", "test"));
        assertEquals("ok", answer.getString("rst"));
        // the event of another position is kept out of the data source
        assertEquals("A1", answer.getJSONArray("data").getJSONObject(0).getString("plate"));
    }

    @Test
    public void enablingAgainWithAnotherPositionTakesItsEvents() throws Exception {
        startOnce();
        idleUntil(() -> CommandRegistry.getInstance().execute("mqtt", "test").contains("mqtt disabled"));
        String server = host + ":" + port;
        CommandRegistry.getInstance().execute("mqtt enable pos-1 " + server + " user pass", "test");
        idleUntil(() -> CommandRegistry.getInstance().execute("mqtt", "test").contains("subscribe topics(2)"));

        // the same server and account, now for position 2
        CommandRegistry.getInstance().execute("mqtt enable pos-2 " + server + " user pass", "test");
        publish("carline/event/", "{\"type\":\"car_out\",\"pos_type\":\"pos-2\",\"plate\":\"C3\"}");
        String request = "dorsazo://mqtt/data?types=car_out";
        idleUntil(() -> DataSourceManager.getInstance().handleRequest(request, "test").contains("C3"));
        String answer = DataSourceManager.getInstance().handleRequest(request, "test");
        assertTrue(answer, answer.contains("C3"));
    }

    @Test
    public void commandRulesForEnableAndDisable() throws Exception {
        MqttManager manager = startOnce();
        idleUntil(() -> CommandRegistry.getInstance().execute("mqtt", "test").contains("mqtt disabled"));

        // enable needs all four values
        String help = CommandRegistry.getInstance().execute("mqtt enable pos-1 " + host + ":" + port, "test");
        assertTrue(help, help.contains("enable <pos> <server> <user> <pass>"));
        assertTrue(CommandRegistry.getInstance().execute("mqtt disable", "test").contains("Already disabled"));
        assertTrue(CommandRegistry.getInstance().execute("mqtt restart", "test").contains("Unknown cmd: restart"));
    }
}
