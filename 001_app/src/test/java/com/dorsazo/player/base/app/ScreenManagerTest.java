package com.dorsazo.player.base.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;

import com.dorsazo.net.NetCore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;
import standin.PlayerScreen;
import standin.ServerAppStandIn;

/**
 * ScreenManager: the screen info from the server app, and the start/stop control messages over
 * IM, each acknowledged to the backend (ack_ds_screen_cmd).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenManagerTest {
    private static BackendStandIn backend;
    private static ServerAppStandIn.NetcoreModule netcore;
    private PlayerScreen screen;

    @Before
    public void setUp() throws Exception {
        Application app = initApp(false);
        if (backend == null) {
            backend = new BackendStandIn();
            netcore = new ServerAppStandIn.NetcoreModule(backend.baseUrl(), backend.baseUrl());
        }
        ServerAppStandIn.modules.put("netcore", netcore);
        screen = new PlayerScreen(42, null, null).ready(app);
        NetCore.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String control(String cmd) {
        return "[@ds_control@][[##json##:{\"cmd\":\"" + cmd + "\"}]]";
    }

    private static List<JSONObject> acks(int count) throws Exception {
        List<JSONObject> acks = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            acks.clear();
            for (BackendStandIn.Call call : backend.calls()) {
                if (call.body.contains("ack_ds_screen_cmd")) acks.add(call.data());
            }
            if (acks.size() >= count) break;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return acks;
    }

    @Test
    public void stopAndStartFromImChangeThePlayStateAndAreAcknowledged() throws Exception {
        ScreenManager manager = ScreenManager.getInstance();
        assertEquals(42L, manager.getScreenId());
        int before = acks(0).size();

        screen.im.receive("server-1", control("stop"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isPlaying());
        List<JSONObject> acks = acks(before + 1);
        assertEquals(before + 1, acks.size());
        assertTrue(acks.get(before).toString().contains("\"cmd\":\"stop\""));

        screen.im.receive("server-1", control("start"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isPlaying());
        acks = acks(before + 2);
        assertEquals(before + 2, acks.size());
        String sent = acks.get(before + 1).toString();
        assertTrue(sent, sent.contains("key-42") && sent.contains("\"cmd\":\"start\""));
    }

    @Test
    public void otherCommandsAndRepeatedStatesAreNotAcknowledged() throws Exception {
        ScreenManager manager = ScreenManager.getInstance();
        boolean playing = manager.isPlaying();
        int before = acks(0).size();

        screen.im.receive("server-1", control("pause"));
        screen.im.receive("server-1", control(playing ? "start" : "stop"));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);

        assertEquals(playing, manager.isPlaying());
        assertEquals(before, acks(0).size());
    }

    @Test
    public void aFailedAcknowledgementLeavesThePlayStateAsCommanded() throws Exception {
        ScreenManager manager = ScreenManager.getInstance();
        boolean playing = manager.isPlaying();
        int before = acks(0).size();
        backend.queue("ack_ds_screen_cmd", 200, "{\"status\":\"error\",\"code\":500,\"message\":\"busy\"}");

        screen.im.receive("server-1", control(playing ? "stop" : "start"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, acks(before + 1).size());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(!playing, manager.isPlaying());
    }
}
