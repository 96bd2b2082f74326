/*
 * Holds a static handler taking a listener, shell, command and info.
 */
package com.dorsazo.module.shell;

public abstract class ShellUtils {

    public static void handleCommand(ShellService.ShellServiceListener listener, ShellService shell, String cmd, CmdInfo cmdInfo) {
    }
}
