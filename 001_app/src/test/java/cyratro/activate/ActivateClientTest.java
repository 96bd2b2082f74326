package cyratro.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;

import com.dorsazo.cyratro.activate.control.service.UDPService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import standin.OtherApps;

/** The activation app's client binds its UDPService (stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivateClientTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = initApp(false);
        Field instance = ActivateClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void bindsTheActivationService() {
        OtherApps.install(app, OtherApps.ACTIVATE, 1, OtherApps.UDP_SERVICE, UDPService.class);
        ActivateClient client = ActivateClient.getInstance();
        client.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, client.getState());
        assertNotNull(client.getService());
    }

    @Test
    public void withoutTheActivationAppItStaysNotInstalled() {
        ActivateClient client = ActivateClient.getInstance();
        client.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, client.getState());
    }
}
