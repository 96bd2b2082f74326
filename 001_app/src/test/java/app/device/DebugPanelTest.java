package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.monitor.NetworkInfoPanel;

import com.dorsazo.player.R;
import com.dorsazo.player.base.app.InputEventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.PlayerScreen;

/**
 * DebugPanel on the play screen's overlay container, driven by remote-control keys through the
 * app's input dispatcher; the key sequences follow the screen's env token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DebugPanelTest {

    private static void press(int... keys) {
        for (int key : keys) {
            InputEventDispatcher.getInstance().dispatchKey(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            InputEventDispatcher.getInstance().dispatchKey(new KeyEvent(KeyEvent.ACTION_UP, key));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The key/value rows of the info overlay shown in the container, or null without one. */
    private static List<String> overlayRows(FrameLayout container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (!(child instanceof ViewGroup) || child.findViewById(R.id.key) == null) continue;
            List<String> rows = new ArrayList<>();
            ViewGroup tip = (ViewGroup) child;
            for (int r = 0; r < tip.getChildCount(); r++) {
                rows.add(((TextView) tip.getChildAt(r).findViewById(R.id.key)).getText() + " "
                        + ((TextView) tip.getChildAt(r).findViewById(R.id.value)).getText());
            }
            return rows;
        }
        return null;
    }

    @Test
    public void keySequencesOpenTheDebugActionsOfTheScreensToken() throws Exception {
        Application app = initApp(true);
        PlayerScreen player = new PlayerScreen(42,
                "{\"id\":42,\"name\":\"lobby\",\"key\":\"k42\",\"bind\":true,\"envToken\":\"prod--7\"}", null).ready(app);
        // The settings app, as the shop's device has it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName settings = new ComponentName("com.dorsazo.settings", "com.dorsazo.settings.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});

        DebugPanel panel = DebugPanel.getInstance();
        FrameLayout container = new FrameLayout(app);
        panel.setContainer(container);
        panel.start();

        // Other tokens: D-pad sequences. Debug actions are off, so the screen info stays hidden.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN);
        assertNull(overlayRows(container));
        // The settings app opens without debug mode.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_DOWN);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dorsazo.settings", started.getComponent().getPackageName());
        // DOWN ENTER UP opens its device info page.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_UP);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dorsazo.settings", started.getComponent().getPackageName());
        assertTrue(started.getBooleanExtra("isTerminalTate", false));
        // LEFT LEFT RIGHT toggles the network panel.
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(NetworkInfoPanel.getInstance().isShowing());
        TextView status = container.findViewById(R.id.server_status);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Schedule Server: "));
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(NetworkInfoPanel.getInstance().isShowing());
        // A pause of more than 2 s between keys starts the sequence over.
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(NetworkInfoPanel.getInstance().isShowing());

        // The server moves the screen to the "jings" env: F4 and a digit, debug actions on.
        player.screen.screenInfo = "{\"id\":42,\"name\":\"lobby\",\"key\":\"k42\",\"bind\":true,\"envToken\":\"jings--7\"}";
        player.screen.callback.onScreenInfoChanged(player.screen.screenInfo, player.screen.screenString);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        press(KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_8);
        List<String> rows = overlayRows(container);
        assertEquals("ScreenName: lobby", rows.get(0));
        assertEquals("ScreenId: 42", rows.get(1));
        assertEquals("Env: jings", rows.get(2));
        // The overlay goes away after 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(overlayRows(container));
        assertNull(ShadowToast.getLatestToast());
    }
}
