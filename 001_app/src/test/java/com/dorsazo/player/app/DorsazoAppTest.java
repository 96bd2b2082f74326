package com.dorsazo.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.dorsazo.client.HistoryStore;
import app.recommend.task.JsMessager;

import ashy.earl.torralix_page.core.TorralixPageManager;

import com.dorsazo.player.base.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * DorsazoApp as Android creates it in the main process: the main-process start creates and starts
 * its managers, builds the "normal" and "cover" page players, binds DeamonService and starts
 * QaDebugService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DorsazoTestApp.class)
public class DorsazoAppTest {
    @Test
    public void mainProcessStartStartsTheManagers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app instanceof DorsazoApp);
        assertEquals(1, AppContext.getProcessType());
        assertTrue(JsMessager.getInstance().isInited());
        // the "normal" and "cover" page players are built and handed to the page manager
        assertNotNull(TorralixPageManager.getInstance().getPlayer("normal"));
        assertNotNull(TorralixPageManager.getInstance().getPlayer("cover"));

        List<String> services = new ArrayList<>();
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(s.getComponent().getClassName());
        }
        assertTrue(services.toString(), services.contains(QaDebugService.class.getName()));
        // KeepRunningClient's binding to DeamonService
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent("dev.example.log")).isEmpty());

        // the one-time storage migration runs on the background runner and records version 1
        long end = System.currentTimeMillis() + 10000;
        while (!"1".equals(HistoryStore.getInstance().getString("db_version"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("1", HistoryStore.getInstance().getString("db_version"));
    }
}
