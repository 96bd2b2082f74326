package com.dorsazo.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.core.Logger2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * DorsazoApp's debug receivers. "dev.example.log" re-reads the log settings (log.tag.all at
 * DEBUG adds the Android log); with persist.sys.anrDebug set, "dev.example.anr" blocks the main
 * thread for 10 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DorsazoAppDebugReceiversTest.AnrDebugApp.class)
public class DorsazoAppDebugReceiversTest {
    /** The main process started on a device with persist.sys.anrDebug=true. */
    public static class AnrDebugApp extends DorsazoTestApp {
        @Override
        public void onCreate() {
            ShadowSystemProperties.override("persist.sys.anrDebug", "true");
            super.onCreate();
        }
    }

    @Test
    public void logBroadcastRereadsTheLogSettingsAndAnrBroadcastBlocksTheMainThread() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();

        Logger2.error("p1rest-log", "before");
        assertTrue(ShadowLog.getLogsForTag("p1rest-log").isEmpty());
        ShadowLog.setLoggable("all", Log.DEBUG);
        app.sendBroadcast(new Intent("dev.example.log"));
        shadowOf(Looper.getMainLooper()).idle();
        Logger2.error("p1rest-log", "after");
        assertEquals(1, ShadowLog.getLogsForTag("p1rest-log").size());
        assertEquals("after", ShadowLog.getLogsForTag("p1rest-log").get(0).msg);

        long before = SystemClock.uptimeMillis();
        app.sendBroadcast(new Intent("dev.example.anr"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SystemClock.uptimeMillis() - before >= 10000);
    }
}
