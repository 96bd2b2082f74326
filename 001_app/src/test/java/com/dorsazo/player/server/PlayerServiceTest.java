package com.dorsazo.player.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.task.AsyncCallback;
import app.task.Callback;
import app.task.ErrorArgs;

import ashy.earl.ipc.IIpcService;
import ashy.earl.ipc.IpcClientStandIn;
import ashy.earl.task.closure.Closure2;

import com.dorsazo.player.data.IpcScreenInfo;
import com.dorsazo.player.data.IpcSectionState;

import ipc.aidl.PlayTaskManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.PlayerScreen;

/** Another app calls PlayerService's IpcInvoker methods through its binder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerServiceTest {
    private IpcClientStandIn client;

    /** The answer of one call: (result, error). */
    static final class Answer {
        Object value;
        Throwable error;
        static final AsyncCallback<Answer, ErrorArgs> DONE = new AsyncCallback<Answer, ErrorArgs>(Answer.class, "onAnswer") {
            @Override
            public Object invoke(Answer target, ErrorArgs args) {
                target.value = args.first;
                target.error = (Throwable) args.second;
                return null;
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        Application app = initApp(false);
        new PlayerScreen(42, "{\"id\":42,\"name\":\"screen-42\",\"bind\":true,\"startPlay\":true}", null).ready(app);
        PlayerService service = Robolectric.setupService(PlayerService.class);
        client = new IpcClientStandIn(IIpcService.Stub.asInterface(service.onBind(new Intent())));
    }

    private Answer call(int method, ashy.earl.task.closure.Params params) {
        Answer answer = new Answer();
        client.call(method, params, new Callback(Answer.DONE, answer));
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    @Test
    public void screenInfoAndTheDeprecatedQueriesAreAnswered() {
        Answer info = call(-1, null);
        assertNull(info.error);
        assertEquals(42, ((IpcScreenInfo) info.value).screenId);
        assertEquals("screen-42", ((IpcScreenInfo) info.value).screenName);

        assertEquals("ipcGetCurrentPlayInfo deprecated!!!", call(-5, null).value);
        assertEquals("ipcGetNextPlayInfo deprecated!!!", call(-6, null).value);
    }

    @Test
    public void loopingASectionNotInTheCurrentTaskIsAnsweredWithAnError() {
        PlayTaskManager.getInstance().start();
        IpcSectionState state = new IpcSectionState();
        state.sectionType = "video";
        state.sectionId = 404;
        Answer answer = call(-4, new Closure2<>(state, 2));
        assertTrue(String.valueOf(answer.error), String.valueOf(answer.error).contains("Can't find"));
    }
}
