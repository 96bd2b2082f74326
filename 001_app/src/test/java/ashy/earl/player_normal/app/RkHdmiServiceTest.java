package ashy.earl.player_normal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;

import ipc.aidl.IHdmiCallback;
import ipc.aidl.IRkHdmiService;

/**
 * RkHdmiService bound as its client binds it: surfaces configured over IRkHdmiService. GL and the
 * camera don't run here; the test follows the calls they get.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RkHdmiServiceTest {
    private final List<Integer> statuses = new ArrayList<>();
    private final IHdmiCallback callback = new IHdmiCallback.Stub() {
        @Override
        public void onHdmiStatus(int status) {
            statuses.add(status);
        }
    };
    private RkHdmiService service;
    private IRkHdmiService binder;

    @Before
    public void setUp() {
        Application app = initApp(false);
    }

    private void bind() {
        service = Robolectric.setupService(RkHdmiService.class);
        binder = IRkHdmiService.Stub.asInterface(service.onBind(new Intent()));
        idleHdmi();
    }

    /** Runs what the service posted to its "hdmi" thread. */
    private static void idleHdmi() {
        idleHdmi(0);
    }

    /** Moves the "hdmi" thread's clock on by ms, running what falls due on the way. */
    private static void idleHdmi(long ms) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("hdmi".equals(looper.getThread().getName())) {
                shadowOf(looper).idleFor(Duration.ofMillis(ms));
            }
        }
    }

    /** Camera.open() finds no camera while missing is set. */
    @Implements(Camera.class)
    public static class MissingCamera extends ShadowCamera {
        static boolean missing;

        @Implementation
        protected static Camera open() {
            return missing ? null : ShadowCamera.open();
        }
    }

    /** The camera opens but refuses its parameters; every camera opened is kept. */
    @Implements(Camera.class)
    public static class RefusingCamera extends ShadowCamera {
        static final List<Camera> opened = new ArrayList<>();

        @Implementation
        protected static Camera open() {
            Camera camera = ShadowCamera.open();
            opened.add(camera);
            return camera;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            throw new RuntimeException("setParameters failed");
        }
    }

    private static Surface newSurface() {
        return new Surface(new SurfaceTexture(1));
    }

    private Camera camera() throws Exception {
        Field f = RkHdmiService.class.getDeclaredField("camera");
        f.setAccessible(true);
        return (Camera) f.get(service);
    }

    @Test
    public void configuredSurfaceOnA3288OpensHdmiInAtThePropertySizeAndSetSurfaceStopsIt() throws Exception {
        ShadowBuild.setModel("rk3288-box");
        ShadowBuild.setVersionIncremental("2.0.1");
        ShadowSystemProperties.override("sys.hdmiin.display", "1");
        ShadowSystemProperties.override("sys.hdmiin.resolution", "2");
        bind();

        Surface surface = newSurface();
        binder.configureSurface(surface, 1280, 720, callback);
        idleHdmi();

        Camera camera = camera();
        assertNotNull(camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(1280, size.width);
        assertEquals(720, size.height);

        binder.setSurface(surface);
        idleHdmi();
        assertNull(camera());
        assertEquals(new ArrayList<Integer>(), statuses);
    }

    @Test
    @Config(shadows = MissingCamera.class)
    public void hdmiInUnpluggedWhileTheCameraOpenIsRetriedOpensNoCamera() throws Exception {
        ShadowBuild.setModel("rk3288-box");
        ShadowBuild.setVersionIncremental("2.0.1");
        ShadowSystemProperties.override("sys.hdmiin.display", "1");
        bind();

        MissingCamera.missing = true;
        binder.configureSurface(newSurface(), 1920, 1080, callback);
        idleHdmi();
        assertNull(camera());

        // The next poll (after 1 s) finds the input unplugged; then the camera could be opened.
        ShadowSystemProperties.override("sys.hdmiin.display", "");
        idleHdmi(1000);
        MissingCamera.missing = false;
        idleHdmi(1000);
        assertNull(camera());
    }

    @Test
    @Config(shadows = RefusingCamera.class)
    public void aCameraThatRefusesItsParametersIsReleasedBeforeTheNextTry() throws Exception {
        ShadowBuild.setModel("rk3288-box");
        ShadowBuild.setVersionIncremental("2.0.1");
        ShadowSystemProperties.override("sys.hdmiin.display", "1");
        bind();

        binder.configureSurface(newSurface(), 1920, 1080, callback);
        idleHdmi();
        assertNull(camera());
        assertEquals(1, RefusingCamera.opened.size());
        assertTrue(((ShadowCamera) Shadow.extract(RefusingCamera.opened.get(0))).isReleased());
    }

    @Test
    public void aDeviceWithoutHdmiInTellsTheClientStatus2AndOpensNothing() throws Exception {
        ShadowBuild.setModel("generic-box");
        bind();

        binder.configureSurface(newSurface(), 1920, 1080, callback);
        idleHdmi();

        assertEquals(1, statuses.size());
        assertEquals(2, (int) statuses.get(0));
        assertNull(camera());
    }
}
