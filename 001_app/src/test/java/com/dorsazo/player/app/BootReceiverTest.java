package com.dorsazo.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.dorsazo.client.HistoryStore;

import com.dorsazo.player.PlayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.OtherApps;

/**
 * BOOT_COMPLETED reaches the manifest's BootReceiver: the call-number keys go, then PlayActivity
 * starts once, or nothing starts while a launcher app is installed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BootReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = initApp(true);
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootClearsCallNumberKeysAndStartsThePlayerOnce() {
        HistoryStore store = HistoryStore.getInstance();
        store.putString("no1_ready", "A012");
        store.putString("no2_wait", "B003");
        store.putString("no2_ready", "B002");
        store.putString("db_version", "1");
        // a launcher older than version 130 does not count
        OtherApps.installPackage(app, "com.dorsazo.launch", 129);

        boot();

        assertNull(store.getString("no1_ready"));
        assertNull(store.getString("no2_wait"));
        assertNull(store.getString("no2_ready"));
        assertEquals("1", store.getString("db_version"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        boot();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anInstalledLauncherAppStartsNothing() {
        OtherApps.installPackage(app, "com.dorsazo.autohdmi", 1);
        HistoryStore.getInstance().putString("no1_ready", "A012");

        boot();

        assertNull(HistoryStore.getInstance().getString("no1_ready"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
