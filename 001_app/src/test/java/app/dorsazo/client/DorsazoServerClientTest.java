package app.dorsazo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;

import debug.DebugClient;
import standin.ServerAppStandIn;
import standin.ServerModules;

/** The server app's client, its signature check and its "debug" module (DebugClient). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DorsazoServerClientTest {
    private Application app;
    private final ServerModules.Debug debugModule = new ServerModules.Debug();

    @Before
    public void setUp() {
        app = initApp(false);
        ServerAppStandIn.modules.put("debug", debugModule);
    }

    @Test
    public void connectsToTheServerSignedWithItsCertificateAndTheDebugModuleReportsToIt() {
        ServerAppStandIn.install(app);
        DorsazoServerClient client = DorsazoServerClient.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, client.getState());
        assertEquals(ServerAppStandIn.version, client.getVersion());

        DebugClient debug = DebugClient.getInstance();
        // registered again, so the module is looked up in this test's server
        client.unregisterModule(debug);
        client.registerModule(debug);
        debug.start(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(debugModule.callbacks.isEmpty());
        assertFalse(debugModule.aliveTimes.isEmpty());
    }

    @Test
    public void aServerSignedWithAnotherCertificateIsNotBound() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = ServerAppStandIn.PKG;
        info.signatures = new Signature[]{new Signature("3082")};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = ServerAppStandIn.PKG;
        shadowOf(app.getPackageManager()).installPackage(info);

        Constructor<DorsazoServerClient> ctor = DorsazoServerClient.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        DorsazoServerClient client = ctor.newInstance();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, client.getState());
        assertNull(client.getService());
    }

    @Test
    public void aClientMadeOnAPlainThreadConnectsOnTheMainThread() throws Exception {
        ServerAppStandIn.install(app);
        Constructor<DorsazoServerClient> ctor = DorsazoServerClient.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        DorsazoServerClient[] client = new DorsazoServerClient[1];
        Thread thread = new Thread(() -> {
            try {
                client[0] = ctor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, client[0].getState());
    }
}
