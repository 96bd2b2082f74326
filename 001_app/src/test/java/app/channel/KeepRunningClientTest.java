package app.channel;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.dorsazo.player.app.DeamonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * KeepRunningClient binds DeamonService and, while keep-running is on, sends its heartbeat every
 * 5 s, so the keeper never restarts the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeepRunningClientTest {
    @Test
    public void heartbeatEveryFiveSecondsKeepsThePlayerRunning() {
        Application app = initApp(true);
        IBinder binder = Robolectric.buildService(DeamonService.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeamonService.class), binder);
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        KeepRunningClient client = KeepRunningClient.getInstance();
        client.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        client.setKeepRunning(true, activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(shadowOf(app).getNextStartedActivity());

        // turned off by its activity: the keeper stops watching, nothing restarts
        client.setKeepRunning(false, activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
