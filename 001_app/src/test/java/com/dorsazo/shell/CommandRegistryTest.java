package com.dorsazo.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.IBinder;

import com.dorsazo.module.shell.CmdInfo;
import com.dorsazo.module.shell.ShellCallback;
import com.dorsazo.module.shell.ShellData;
import com.dorsazo.module.shell.ShellModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandRegistryTest {

    /** The shell side: keeps what the registry registers and the tracks it updates. */
    private static class FakeShell extends ShellModule.ShellModuleStub {
        ShellCallback callback;
        final List<String> commands = new ArrayList<>();
        final List<String> tracks = new ArrayList<>();
        final CountDownLatch trackUpdated = new CountDownLatch(1);

        FakeShell() {
            attachInterface(this, "com.dorsazo.module.shell.IShellModule");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void registerCallback(String tag, ShellCallback callback, int alias) {
            this.callback = callback;
        }

        @Override
        public void setCommand(String cmd, CmdInfo cmdInfo) {
            commands.add(cmd + ":" + cmdInfo.getDesc());
        }

        @Override
        public void updateTrack(String action, String trackId, boolean isLocal, String userTag, ShellData shellData) {
            tracks.add(action + "@" + trackId + ":" + userTag);
            trackUpdated.countDown();
        }
    }

    @Test
    public void commandLineFromTheShellRunsTheRegisteredCommandAndUnknownOnesAreRefused() throws Exception {
        final ShellCommand.CmdReporter[] last = new ShellCommand.CmdReporter[1];
        CommandRegistry registry = CommandRegistry.getInstance();
        registry.register(new ShellCommand("echo", "Echo the arguments", "echo <words> [-n count] [--loud]") {
            @Override
            protected void handleCmd(CmdReporter reporter, CmdArgs args) {
                last[0] = reporter;
                reporter.sendLine("words: " + args.positionals);
                reporter.sendSuccess("n=" + args.getIntOption("-n", 0) + " flags=" + args.flags);
            }
        });
        registry.start();
        FakeShell shell = new FakeShell();
        ShellModuleClient.get().setModule(shell.asBinder());
        assertTrue(shell.commands.contains("echo:Echo the arguments"));

        String out = shell.callback.handleRequest("exec", "/echo a \"b c\" -n 3 -7 --loud",
                new String[]{"console: c1"});
        assertEquals("words: [a, b c, -7]\nn=3 flags=[--loud]\n", out);
        assertEquals("Unknown command: nope\n", shell.callback.handleRequest("exec", "nope 1", null));

        // Output sent after the request returned goes to the console that sent the command.
        last[0].sendLine("late");
        assertTrue(shell.trackUpdated.await(15, TimeUnit.SECONDS));
        assertEquals("line@c1:late", shell.tracks.get(0));
    }
}
