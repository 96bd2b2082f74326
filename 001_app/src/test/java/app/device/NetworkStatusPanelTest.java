package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import app.dorsazo.client.HistoryStore;

import com.dorsazo.shell.CommandRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.PlayerScreen;

/**
 * The network status indicator on the play screen, switched by the shell command
 * "network_status" and coloured by the network and IM state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkStatusPanelTest {

    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void keptChoiceShowsTheIndicatorAtStartImStateColoursItAndTheShellSwitchesIt() throws Exception {
        Application app = initApp(true);
        PlayerScreen player = new PlayerScreen(42, null, null).ready(app);
        // The indicator was switched on before the restart.
        HistoryStore.getInstance().putString("networkstatus_show", "1");
        NetworkStatusPanel panel = NetworkStatusPanel.getInstance();
        // in a shown window, as on the play screen, where a view is main-thread only
        View indicator = new View(app);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(indicator);
        panel.setView(indicator);
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        panel.start();
        assertTrue(idleUntil(() -> indicator.getVisibility() == View.VISIBLE));
        // Network up and IM logged in (state 5): green; any other IM state: yellow.
        assertEquals(Color.GREEN, color(indicator));
        player.im.callback.onStateChanged(7);
        assertTrue(idleUntil(() -> color(indicator) == Color.YELLOW));

        assertEquals("Changed network status show: true -> false\n",
                CommandRegistry.getInstance().execute("network_status hide", "c1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        assertEquals("0", HistoryStore.getInstance().getString("networkstatus_show"));

        assertEquals("unknown cmd: bogus\n", CommandRegistry.getInstance().execute("network_status bogus", "c1"));
        assertEquals("Changed network status show: false -> true\n",
                CommandRegistry.getInstance().execute("network_status show", "c1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals("1", HistoryStore.getInstance().getString("networkstatus_show"));
    }
}
