package app.recommend4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.recommend.RecommendControllerTest.startController;
import static app.recommend.RecommendControllerTest.stopController;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.dorsazo.client.HistoryStore;
import app.recommend.RecommendController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import standin.BackendStandIn;
import trigger.TriggerManager;

/**
 * R2: the intents RecommendBroadcastDevice (registered by RecommendController) receives from the
 * readers and sensors around the screen, and what they raise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecommendBroadcastDeviceTest {
    private final BackendStandIn backend = new BackendStandIn();
    private final List<String> triggers = new ArrayList<>();

    public RecommendBroadcastDeviceTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        startController(backend);
        TriggerManager.getInstance().addListener((name, value) -> triggers.add(name + ":" + value));
    }

    @After
    public void tearDown() {
        backend.close();
        stopController();
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<JSONObject> labels() throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String t : triggers) {
            if (t.startsWith("label_id:")) found.add(new JSONObject(t.substring(9)));
        }
        return found;
    }

    @Test
    public void aTagReadAndTheUltrasoundDistanceReachTheController() throws Exception {
        send(new Intent("com.dorsazo.action.rtf").putExtra("rft_key", "tag-5"));
        JSONObject label = labels().get(0);
        assertEquals("tag-5", label.getString("label"));
        assertEquals("rf", label.getString("type"));
        assertEquals(42, label.getLong("screen_id"));

        send(new Intent("action.change.ultrasound").putExtra("ultrasound", "2.5"));
        assertEquals(2.5, RecommendController.getInstance().getDistanceThreshold(), 0);
        assertEquals("2.5", HistoryStore.getInstance().getString("ultrasonic_distance"));
        // Not a number: the distance stays.
        send(new Intent("action.change.ultrasound").putExtra("ultrasound", "far"));
        assertEquals(2.5, RecommendController.getInstance().getDistanceThreshold(), 0);
    }

    @Test
    public void aBluetoothDongleRepeatingTheSameCardWithinThreeSecondsCountsOnce() throws Exception {
        Intent card = new Intent("action.inputevent.askeyboard")
                .putExtra("content", "card-1").putExtra("device_type", "BLEDONGLE_SMT_01");
        send(card);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send(card);
        assertEquals(1, labels().size());
        assertEquals("nfc", labels().get(0).getString("type"));

        // Another card passes at once, and the same one again after three quiet seconds.
        send(new Intent(card).putExtra("content", "card-2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        send(new Intent(card).putExtra("content", "card-2"));
        assertEquals(List.of("card-1", "card-2", "card-2"),
                labels().stream().map(l -> l.optString("label")).collect(Collectors.toList()));
    }

    @Test
    public void aKeyboardCallNumberIsPassedOnAsAnImCommand() throws Exception {
        send(new Intent("com.dorsazo.askeyboard.call").putExtra("content", "A12").putExtra("device_type", "keyboard"));
        JSONObject cmd = null;
        for (String t : triggers) {
            if (t.startsWith("im_cmd:")) cmd = new JSONObject(t.substring(7));
        }
        assertEquals("wddzp_calling_change", cmd.getString("cmd"));
        assertEquals(42, cmd.getLong("screen_id"));
        assertTrue(triggers.toString(), triggers.size() == 1);
    }
}
