/*
 * Declares an executor for a request made of a listener, method, path, text and headers, and the
 * listener's three callbacks.
 */
package com.dorsazo.module.shell;

public interface ShellService {
    String executeCommand(ShellServiceListener listener, String method, String path, String text, String[] headers);

    interface ShellServiceListener {
        String getToken();

        void onCommand(ShellService shell, String commandName, CmdInfo cmdInfo);

        void onTrackUpdated(String action, String trackId, boolean isLocal, String userTag, ShellData shellData);
    }
}
