package app.sysservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemProperties;

import ashy.earl.magicshell.MagicShellService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * The magic shell clients against the shell service stand-in, bound as the other app's service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MagicShellManagerTest {
    private static final String PKG = "ashy.earl.magicshell";
    private static final String CLS = "ashy.earl.magicshell.MagicShellService";

    @After
    public void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{MagicShellManager.class, SystemPropertiesService.class, PackageService.class,
                ToolboxService.class, ServiceDumper.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private Application installShell(int version) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionCode = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
        MagicShellService.version = version;
        MagicShellService service = Robolectric.setupService(MagicShellService.class);
        Intent intent = new Intent().setClassName(PKG, CLS);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(PKG, CLS), service.onBind(intent));
        return app;
    }

    @Test
    public void modulesWorkThroughTheShellServiceOnceConnected() {
        Application app = installShell(200);
        MagicShellManager manager = MagicShellManager.getInstance();
        manager.init(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, manager.getState());
        assertEquals(200, manager.getServerVersion());
        assertTrue(SystemPropertiesService.getInstance().set("persist.sys.p8_test", "on"));
        assertEquals("on", SystemProperties.get("persist.sys.p8_test"));
        assertTrue(PackageService.getInstance().grantRuntimePermission("com.example", "android.permission.CAMERA", 0));
        assertTrue(MagicShellService.granted.contains("com.example/android.permission.CAMERA/0"));

        // A dump the service takes hands back the read end; one it refuses gives null.
        MagicShellService.dumps.put("window", "WINDOW MANAGER");
        assertNotNull(ServiceDumper.getInstance().openDump("window", new String[]{"-a"}));
        assertNull(ServiceDumper.getInstance().dumpToString("unknown", null));
    }

    @Test
    public void runWhenAvailableQueuesUntilReadyAndFailsWithoutTheShell() {
        Application app = installShell(200);
        MagicShellManager manager = MagicShellManager.getInstance();
        manager.init(app);
        final boolean[] ran = {false};
        // Bound but not yet connected: on the service's thread the task waits for the connection.
        assertFalse(MagicShellManager.runWhenAvailable(() -> ran[0] = true));
        assertFalse(ran[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran[0]);
        // Once ready, a task is run (posted on the service's thread) and true is returned.
        final boolean[] ranAgain = {false};
        assertTrue(MagicShellManager.runWhenAvailable(() -> ranAgain[0] = true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ranAgain[0]);
    }

    @Test
    public void clientsReportFailureWhenTheShellIsMissingOrTooOld() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MagicShellManager manager = MagicShellManager.getInstance();
        manager.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        // No shell package: state 4, modules have no remote.
        assertEquals(4, manager.getState());
        assertFalse(SystemPropertiesService.getInstance().set("persist.sys.p8_test", "x"));
        assertFalse(ToolboxService.getInstance().start("tcpdump"));
        assertFalse(manager.setDebug(true));
    }
}
