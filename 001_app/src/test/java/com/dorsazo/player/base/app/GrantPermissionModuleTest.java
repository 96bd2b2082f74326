package com.dorsazo.player.base.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * The permission check at start; with every permission held it tells the server app's
 * DorsazoServer (action_check_permission, ignore_permissions) when an activity started it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GrantPermissionModuleTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = initApp(false);
        Field instance = GrantPermissionModule.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** The check runs on the background runner; its answer comes back to the main thread. */
    private static void awaitInited(GrantPermissionModule module) throws InterruptedException {
        for (int i = 0; i < 500 && !module.isInited(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withEveryPermissionHeldTheServerHearsOfTheCheckAnActivityStarted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GrantPermissionModule module = GrantPermissionModule.getInstance();
        module.checkWithActivity(activity);
        awaitInited(module);

        assertTrue(module.isInited());
        Intent started = shadowOf(activity).getNextStartedService();
        assertNotNull(started);
        assertEquals("action_check_permission", started.getAction());
        assertEquals("com.dorsazo.server.app.DorsazoServer", started.getComponent().getClassName());
        assertNotNull(started.getSerializableExtra("ignore_permissions"));
    }

    @Test
    public void startedWithoutAnActivityItOnlyMarksItselfReady() throws Exception {
        GrantPermissionModule module = GrantPermissionModule.getInstance();
        module.pauseChecks().start();
        awaitInited(module);

        assertTrue(module.isInited());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
