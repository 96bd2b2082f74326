package app.talrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.sysservice.MagicShellManager;
import app.sysservice.SystemPropertiesService;
import ipc.aidl.IHdmiCallback;
import ipc.aidl.IRkHdmiService;

/**
 * HdmiService binding the in-app HDMI-in service (its binder recorded here), and its HDMI audio
 * route.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = HdmiServiceTest.RecordingAudioManager.class)
public class HdmiServiceTest {
    /** Records the audio HAL parameters set (the board's HAL takes them without a trailing ';'). */
    @Implements(AudioManager.class)
    public static class RecordingAudioManager extends ShadowAudioManager {
        static final List<String> parameters = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void setParameters(String keyValuePairs) {
            parameters.add(keyValuePairs);
        }
    }

    private static final String CLS = "ashy.earl.player_normal.app.RkHdmiService";

    private final List<Surface> configured = new ArrayList<>();
    private final List<Surface> released = new ArrayList<>();
    private IHdmiCallback callback;

    @After
    public void resetShellClients() throws Exception {
        for (Class<?> c : new Class<?>[]{MagicShellManager.class, SystemPropertiesService.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private void bindService() {
        Application app = initApp(false);
        // As the app starts it: the loop's end clears the audio policy through the shell service.
        MagicShellManager.getInstance().init(app);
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

    /** The parameters set, once there are count of them or ms have passed (for "no more" checks). */
    private static List<String> waitForParameters(int count, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; RecordingAudioManager.parameters.size() < count && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        synchronized (RecordingAudioManager.parameters) {
            return new ArrayList<>(RecordingAudioManager.parameters);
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

        RecordingAudioManager.parameters.clear();
        // Not asked for: no loop.
        HdmiService.INSTANCE.updateAudioRoute(surface);
        assertEquals(List.of(), waitForParameters(1, 2000));

        // Asked for by the property: one loop routes HDMI-in audio, however often it is updated.
        ShadowSystemProperties.override("persist.sys.hdmi_audio", "true");
        HdmiService.INSTANCE.updateAudioRoute(surface);
        HdmiService.INSTANCE.updateAudioRoute(surface);
        assertEquals(List.of("HDMIin_enable=true"), waitForParameters(1, 15000));

        // No longer asked for: the loop ends and no new one starts.
        ShadowSystemProperties.override("persist.sys.hdmi_audio", "false");
        HdmiService.INSTANCE.updateAudioRoute(surface);
        waitForParameters(2, 15000);
        assertEquals(List.of("HDMIin_enable=true", "HDMIin_enable=false"), waitForParameters(3, 2000));
        HdmiService.INSTANCE.unregisterSurface(surface);
    }
}
