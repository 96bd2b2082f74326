package com.dorsazo.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorsazo.player.base.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/**
 * DorsazoApp in its ":web" process (process type 3 in AppContext.init): it starts only its own net core
 * and debug client; none of the main process's start runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DorsazoAppWebProcessTest.WebApp.class)
public class DorsazoAppWebProcessTest {
    /** DorsazoApp created by Android in the ":web" process. */
    public static class WebApp extends DorsazoApp {
        @Override
        public void onCreate() {
            ShadowApplication.setProcessName(getPackageName() + ":web");
            super.onCreate();
        }
    }

    @Test
    public void webProcessRunsNoMainProcessStart() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(3, AppContext.getProcessType());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
