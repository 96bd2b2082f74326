package com.dorsazo.player.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.widget.FrameLayout;

import app.dalsanix.OldPlayerManager;

import ashy.earl.player.ItemPlayer;
import ashy.earl.player.TransitionPlayer;

import com.dorsazo.player.client.data.PlayInfo;

import ipc.aidl.PlayTaskManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Another app calls PlayerServiceNew's binder (codes 1 play, 2 player state, 5 title). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerServiceNewTest {
    private static final String DESCRIPTOR = "com.dorsazo.player.client.IPlayerServiceNew";
    private IBinder binder;

    @Before
    public void setUp() {
        Application app = initApp(false);
        PlayTaskManager.getInstance().start();
        // as PlayActivity sets it up: the main player that the play requests step
        ItemPlayer player = new ItemPlayer("main", new FrameLayout(app), OldPlayerManager.getInstance().getPlayScheduler());
        player.setSwitcher(new TransitionPlayer());
        OldPlayerManager.getInstance().setPlayer(player);
        binder = Robolectric.setupService(PlayerServiceNew.class).onBind(new Intent());
    }

    private Parcel call(int code, PlayInfo info, IBinder listener) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        if (code == 1) {
            data.writeInt(1);
            info.writeToParcel(data, 0);
            data.writeStrongBinder(listener);
        }
        binder.transact(code, data, reply, 0);
        data.recycle();
        reply.setDataPosition(0);
        return reply;
    }

    @Test
    public void playRequestsReportTheirOutcomeAndTheQueriesAnswer() throws Exception {
        final List<String> results = new ArrayList<>();
        // the other app's listener binder: code 1 progress, code 2 result (error, reason)
        Binder listener = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.dorsazo.player.client.IPlayCachedItemListener");
                results.add(code == 1 ? "progress:" + data.readInt() : data.readInt() + ":" + data.readString());
                return true;
            }
        };
        PlayInfo info = new PlayInfo(PlayInfo.PLAY_TYPE_SPEC, new PlayInfo.ItemInfo("web", 7), null,
                new PlayInfo.PlayControl(1, 0, 0));
        call(1, info, listener);
        // the request runs on the main thread, where the player lives
        shadowOf(Looper.getMainLooper()).idle();
        // failed state 4, then error 10 with its reason
        assertEquals(2, results.size());
        assertEquals("progress:4", results.get(0));
        assertTrue(results.get(1), results.get(1).startsWith("10:Can't find section by:"));

        // a stop request completes at once with play state 3
        results.clear();
        call(1, new PlayInfo(PlayInfo.PLAY_TYPE_RESUME, null, null, new PlayInfo.PlayControl(1, 0, 0)), listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("progress:3"), results);

        Parcel state = call(2, null, null);
        state.readException();
        assertNull(state.readString());
        Parcel title = call(5, null, null);
        title.readException();
        assertEquals("{}", title.readString());
    }
}
