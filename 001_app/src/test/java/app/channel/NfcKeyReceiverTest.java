package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorsazo.player.base.app.ScreenManager;

import org.junit.Before;

import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.PlayerScreen;

/** NFC keys from the keyboard device (7851/9250) show a brand image through IM. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NfcKeyReceiverTest {
    private Application app;
    private PlayerScreen screen;

    @Before
    public void setUp() throws Exception {
        app = initApp(false);
        screen = new PlayerScreen(42, null, null).ready(app);
        assertNotNull(ScreenManager.getInstance().getScreenInfo());
        // a new receiver for each test, as in a new process
        Field instance = NfcKeyReceiver.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        NfcKeyReceiver.getInstance().start();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void key(int vid, int pid, String content) {
        app.sendBroadcast(new Intent("action.inputevent.askeyboard")
                .putExtra("vid", vid).putExtra("pid", pid)
                .putExtra("content", content).putExtra("device_type", "nfc"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachKnownKeyShowsItsBrand() {
        key(7851, 9250, "123456");
        key(7851, 9250, " 222333 ");
        key(7851, 9250, "555666");
        assertEquals(3, screen.im.sent.size());
        assertTrue(screen.im.sent.get(0).endsWith("\"image\":\"brand_3\"}"));
        assertTrue(screen.im.sent.get(1).endsWith("\"image\":\"brand_2\"}"));
        assertTrue(screen.im.sent.get(2).endsWith("\"image\":\"brand_1\"}"));
    }

    @Test
    public void otherDevicesAndUnknownKeysShowNothing() {
        key(1234, 9250, "123456");
        key(7851, 1, "123456");
        key(7851, 9250, "999999");
        assertTrue(screen.im.sent.isEmpty());
    }
}
