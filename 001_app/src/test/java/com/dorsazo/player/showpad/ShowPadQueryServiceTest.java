package com.dorsazo.player.showpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;

import app.cover2.Section;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A showpad app connects to ShowPadQueryService through its Messenger and asks the state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShowPadQueryServiceTest {
    private Messenger service;
    private final List<Message> replies = new ArrayList<>();
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    });

    @Before
    public void setUp() {
        Application app = initApp(false);
        service = new Messenger(Robolectric.setupService(ShowPadQueryService.class).onBind(new Intent()));
    }

    private void send(int what) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.replyTo = replyTo;
        service.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aConnectedClientGetsTheCurrentStateAndNothingAfterDisconnecting() throws Exception {
        send(4);
        assertTrue(replies.isEmpty());

        send(1);
        send(4);
        assertEquals(1, replies.size());
        assertEquals(20, replies.get(0).what);
        Bundle state = (Bundle) replies.get(0).obj;
        assertEquals(0, state.getParcelableArrayList("tasks").size());
        assertNull(state.getString("shopName"));

        send(2);
        send(4);
        assertEquals(1, replies.size());
    }

    @Test
    public void aSectionWithoutAttrsKeepsItsFieldsAcrossAParcel() {
        // a music section as the showpad app hands it over (msg 5)
        Section music = new Section(Section.kMusic, null, 7L, "e7", "music", 71L, "e71", 0L, null, null, 10f, 0,
                null, 0, 0, "tpl", false, 0, 0L, null, null, null);
        Parcel p = Parcel.obtain();
        music.writeToParcel(p, 0);
        p.setDataPosition(0);
        Section back = Section.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals(71L, back.sectionId);
        assertEquals("music", back.sectionType);
    }
}
