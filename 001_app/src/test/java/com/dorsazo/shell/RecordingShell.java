package com.dorsazo.shell;

import com.dorsazo.module.shell.ShellData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: the shell app's side of the shell module that keeps what commands send to the
 * console after they have returned (asynchronous replies).
 */
public class RecordingShell extends TestShell {
    public final List<String> lines = new CopyOnWriteArrayList<>();

    /** Starts the registry and connects it to a new recording shell. */
    public static RecordingShell connectRecording() {
        CommandRegistry.getInstance().start();
        RecordingShell shell = new RecordingShell();
        ShellModuleClient.get().setModule(shell.asBinder());
        return shell;
    }

    @Override
    public void updateTrack(String action, String trackId, boolean isLocal, String userTag, ShellData shellData) {
        lines.add(userTag);
    }
}
