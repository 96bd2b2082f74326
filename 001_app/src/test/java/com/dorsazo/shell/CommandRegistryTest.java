package com.dorsazo.shell;

import static org.junit.Assert.assertEquals;
import static support.TestSupport.initApp;
import static support.TestSupport.shell;
import static support.TestSupport.waitFor;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ServerModules;

/** The server app's "shell" module, joined through DorsazoServerClient, reaches the registry's commands. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandRegistryTest {

    @Test
    public void aLineTypedAtTheServerAppsShellRunsTheRegisteredCommandAndLateOutputFollows() throws Exception {
        Application app = initApp(false);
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
        // the server is bound: its shell module goes to the registry
        ServerModules.Shell shell = shell(app);
        assertEquals("Echo the arguments", shell.commands.get("echo").getDesc());

        assertEquals("words: [a, b c, -7]\nn=3 flags=[--loud]\n", shell.type("echo a \"b c\" -n 3 -7 --loud"));
        assertEquals("Unknown command: nope\n", shell.type("nope 1"));

        // Output sent after the request returned goes to the console through updateTrack.
        last[0].sendLine("late");
        waitFor("late output", () -> shell.shown.contains("late"));
    }
}
