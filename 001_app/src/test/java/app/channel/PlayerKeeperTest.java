package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import app.daemon.DaemonService;

import com.dorsazo.player.PlayActivity;
import com.dorsazo.player.app.DeamonService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The keeper behind DeamonService's binder: heartbeats (stopDaemon) keep the player alive; when
 * they stop for 15 s, PlayActivity is started again; a player that dies is restarted at once,
 * unless it is the fourth death within 30 s, which waits 10 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerKeeperTest {
    private static void seconds(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    private Application app;

    @Before
    public void setUp() {
        app = initApp(true);
    }

    @Test
    public void missingHeartbeatsRestartThePlayer() throws Exception {
        IBinder binder = Robolectric.buildService(DeamonService.class).create().get().onBind(new Intent());
        DaemonService daemon = DaemonService.DaemonStub.asInterface(binder);

        daemon.registerClient(true, 4242, new Binder());
        for (int i = 0; i < 6; i++) {
            seconds(5);
            daemon.stopDaemon();
        }
        assertNull(shadowOf(app).getNextStartedActivity());

        seconds(16);
        Intent restarted = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    public void aPlayerRestartedForMissingHeartbeatsIsWatchedAgain() throws Exception {
        IBinder binder = Robolectric.buildService(DeamonService.class).create().get().onBind(new Intent());
        DaemonService daemon = DaemonService.DaemonStub.asInterface(binder);
        daemon.registerClient(true, 4242, new Binder());
        seconds(16);
        assertNotNull(shadowOf(app).getNextStartedActivity());

        // the restarted player registers, then its heartbeats stop too
        daemon.registerClient(true, 4343, new Binder());
        seconds(16);
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aFourthDeathWithinThirtySecondsDelaysTheRestart() throws Exception {
        PlayerKeeper keeper = new PlayerKeeper() {
            @Override
            protected void onJvmCrash(long time, String err) {
            }

            @Override
            protected void onNativeCrash(long time) {
            }
        };
        DaemonService daemon = DaemonService.DaemonStub.asInterface(keeper.getBinder());
        for (int death = 1; death <= 3; death++) {
            daemon.registerClient(true, 4242, new Binder());
            keeper.binderDied();
            seconds(1);
            assertNotNull("death " + death, shadowOf(app).getNextStartedActivity());
        }

        daemon.registerClient(true, 4242, new Binder());
        keeper.binderDied();
        seconds(1);
        assertNull(shadowOf(app).getNextStartedActivity());
        seconds(10);
        assertEquals(PlayActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
