package launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;

/**
 * The idle timer: the age of the latest input event in the focused window decides how long it
 * still waits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PlaybackTimerTest.InputAge.class,
        instrumentedPackages = "launcher.LaunchHelper")
public class PlaybackTimerTest {
    /**
     * The input dump as the shell service would give it: the focused app and the age in ms of the
     * latest motion event.
     */
    @Implements(value = LaunchHelper.class, isInAndroidSdk = false)
    public static class InputAge {
        static String ageMs;

        @Implementation
        protected static String[] readFocusedWindowInfo() {
            return new String[]{" com.example.menu", ageMs};
        }
    }

    @Test
    public void inputDuringTheRestOfTheWaitStillNeedsTheWholeDelayOfIdle() {
        int[] timeouts = {0};
        PlaybackTimer timer = new PlaybackTimer();
        timer.setListener(() -> timeouts[0]++);
        timer.setDelay(30);
        timer.scheduleMessage();

        // Touched 12 s before the first check: 18 s are left.
        InputAge.ageMs = "12000.0";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Touched again 5 s before the second check: 25 s more are needed.
        InputAge.ageMs = "5000.0";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        // 18 s idle is not 30.
        InputAge.ageMs = "18000.0";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals(0, timeouts[0]);

        InputAge.ageMs = "30000.0";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(1, timeouts[0]);
    }
}
