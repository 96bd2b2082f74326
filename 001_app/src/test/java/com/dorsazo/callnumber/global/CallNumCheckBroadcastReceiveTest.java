package com.dorsazo.callnumber.global;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.constant.GlobalConstant;
import app.dorsazo.client.HistoryStore;
import callnumber.keys.CallNumKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Another app's call-number check, answered by the manifest receiver from HistoryStore. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallNumCheckBroadcastReceiveTest {
    private Application app;
    private final List<String> answers = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        app = initApp(false);
        HistoryStore store = HistoryStore.getInstance();
        store.remove(GlobalConstant.KEY_BODY, GlobalConstant.KEY_CONFIG,
                GlobalConstant.KEY_BODY_EXCEPTION, GlobalConstant.KEY_REQUEST);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra("callnumbercheck"));
            }
        }, new IntentFilter(CallNumKeys.ACTION_BROADCAST));
    }

    private void awaitAnswers(int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; answers.size() < count && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStartCheckIsAnsweredWithTheModuleStateAndConfig() throws Exception {
        HistoryStore.getInstance().putString(GlobalConstant.KEY_BODY, "started");
        HistoryStore.getInstance().putString(GlobalConstant.KEY_CONFIG, "{\"enable\":true}");

        app.sendBroadcast(new Intent(CallNumKeys.ACTION_START_CHECK));
        awaitAnswers(2);

        assertEquals(2, answers.size());
        assertEquals(true, answers.contains("started"));
        assertEquals(true, answers.contains("{\"enable\":true}"));
    }

    @Test
    public void anExtraCheckAnswersOnlyTheLastRequestErrorAndUnsetKeysAreNotSent() throws Exception {
        HistoryStore.getInstance().putString(GlobalConstant.KEY_BODY, "started");
        HistoryStore.getInstance().putString(GlobalConstant.KEY_REQUEST, "timeout");

        app.sendBroadcast(new Intent(CallNumKeys.ACTION_EXTRA_CHECK));
        awaitAnswers(2);

        assertEquals(Collections.singletonList("timeout"), answers);
    }
}
