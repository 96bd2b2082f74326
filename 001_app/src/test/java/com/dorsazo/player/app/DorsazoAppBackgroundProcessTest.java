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

import process.ProcessManager;

/**
 * DorsazoApp in its ":background" process (process type 2 in AppContext.init): its ProcessManager watches
 * the app's processes; none of the main process's start runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DorsazoAppBackgroundProcessTest.BackgroundApp.class)
public class DorsazoAppBackgroundProcessTest {
    /** DorsazoApp created by Android in the ":background" process. */
    public static class BackgroundApp extends DorsazoApp {
        @Override
        public void onCreate() {
            ShadowApplication.setProcessName(getPackageName() + ":background");
            super.onCreate();
        }
    }

    @Test
    public void backgroundProcessWatchesTheAppsProcesses() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(2, AppContext.getProcessType());
        assertTrue(ProcessManager.getInstance().getProcesses().toString(),
                ProcessManager.getInstance().getProcesses().containsKey(app.getPackageName()));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
