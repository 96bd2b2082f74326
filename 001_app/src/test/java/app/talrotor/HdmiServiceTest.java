package app.talrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.dorsazo.player.base.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

import ipc.aidl.IHdmiCallback;
import ipc.aidl.IRkHdmiService;

/**
 * HdmiService binding the in-app HDMI-in service (its binder recorded here), and its HDMI audio
 * route.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HdmiServiceTest {
    private static final String CLS = "ashy.earl.player_normal.app.RkHdmiService";

    private final List<Surface> configured = new ArrayList<>();
    private final List<Surface> released = new ArrayList<>();
    private IHdmiCallback callback;

    private void bindService() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, false);
        IRkHdmiService.Stub service = new IRkHdmiService.Stub() {
            @Override
            public void configureSurface(Surface surface, int width, int height, IHdmiCallback cb) {
                configured.add(surface);
                callback = cb;
            }

            @Override
            public void setSurface(Surface surface) {
                released.add(surface);
            }
        };
        Intent intent = new Intent().setClassName(app.getPackageName(), CLS);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app.getPackageName(), CLS), service);
    }

    private static int audioThreads() {
        int count = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("HDMI-audio".equals(t.getName()) && t.isAlive()) count++;
        }
        return count;
    }

    private static void waitForAudioThreads(int expected) throws InterruptedException {
        for (int i = 0; i < 100 && audioThreads() != expected; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void registeredSurfaceIsConfiguredOnConnectAndItsStatusReachesTheListenerOnTheMainThread() throws Exception {
        bindService();
        Surface surface = new Surface(new SurfaceTexture(1));
        final List<Integer> states = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();
        HdmiService.INSTANCE.registerSurface(surface, 1920, 1080, state -> {
            states.add(state);
            threads.add(Thread.currentThread());
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, configured.size());
        assertSame(surface, configured.get(0));

        callback.onHdmiStatus(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(3), states);
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));

        // A second register of the same surface is ignored; unregister releases it once.
        HdmiService.INSTANCE.registerSurface(surface, 1920, 1080, state -> { });
        assertEquals(1, configured.size());
        HdmiService.INSTANCE.unregisterSurface(surface);
        HdmiService.INSTANCE.unregisterSurface(surface);
        assertEquals(List.of(surface), released);
    }

    @Test
    public void audioRouteStartsWhenAskedAndStopsWithoutANewLoopWhenNoLongerAsked() throws Exception {
        bindService();
        Surface surface = new Surface(new SurfaceTexture(1));
        HdmiService.INSTANCE.registerSurface(surface, 1280, 720, state -> { });
        shadowOf(Looper.getMainLooper()).idle();

        // Not asked for: no loop.
        HdmiService.INSTANCE.updateAudioRoute(surface);
        assertEquals(0, audioThreads());

        ShadowSystemProperties.override("persist.sys.hdmi_audio", "true");
        HdmiService.INSTANCE.updateAudioRoute(surface);
        HdmiService.INSTANCE.updateAudioRoute(surface);
        waitForAudioThreads(1);
        assertEquals(1, audioThreads());

        ShadowSystemProperties.override("persist.sys.hdmi_audio", "false");
        HdmiService.INSTANCE.updateAudioRoute(surface);
        waitForAudioThreads(0);
        assertEquals(0, audioThreads());
        HdmiService.INSTANCE.unregisterSurface(surface);
        assertFalse(audioThreads() > 0);
        assertTrue(true);
    }
}
