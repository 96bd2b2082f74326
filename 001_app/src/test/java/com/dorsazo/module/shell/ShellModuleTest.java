package com.dorsazo.module.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A ShellModuleStub called in its own process and, through the proxy, over its binder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShellModuleTest {
    private static class Module extends ShellModule.ShellModuleStub {
        final List<Object> calls = new ArrayList<>();

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void registerCallback(String tag, ShellCallback callback, int alias) {
            calls.add(tag);
            calls.add(callback);
            calls.add(alias);
        }

        @Override
        public void setCommand(String cmd, CmdInfo cmdInfo) {
            calls.add(cmd);
            calls.add(cmdInfo);
        }

        @Override
        public void updateTrack(String action, String trackId, boolean isLocal, String userTag, ShellData shellData) {
            calls.add(action + " " + trackId + " " + isLocal + " " + userTag + " " + shellData);
        }
    }

    @Test
    public void theStubIsFoundLocallyAndAnswersEachCallOfTheProxy() throws Exception {
        Module module = new Module();
        assertSame(module, ShellModule.ShellModuleStub.asInterface(module));

        // a binder that is not the stub's own, as another process sees it
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return module.transact(code, data, reply, flags);
            }
        };
        ShellModule proxy = ShellModule.ShellModuleStub.asInterface(remote);
        assertNotSame(module, proxy);
        ShellCallback callback = new ShellCallback.ShellCallbackStub() {
            @Override
            public String handleRequest(String method, String path, String[] headers) {
                return path;
            }
        };
        CmdInfo info = new CmdInfo("page", "Show torralix page debug", "page (no args)");
        proxy.registerCallback("player", callback, 3);
        proxy.setCommand("page", info);
        proxy.updateTrack("add", "t1", true, "user", null);

        assertEquals(6, module.calls.size());
        assertEquals("player", module.calls.get(0));
        assertSame(callback, module.calls.get(1));
        assertEquals(3, module.calls.get(2));
        assertEquals("page", module.calls.get(3));
        assertEquals(info.toString(), module.calls.get(4).toString());
        assertEquals("add t1 true user null", module.calls.get(5));
    }
}
