/*
 * Handles the shell command "switch" by collecting the page dump and the SyncSwitcher2 instance's
 * state, labelled with the returned marks, into one reply line.
 */
package app.sync2

import com.dorsazo.shell.ShellCommand
import dump.PageDumper

class SwitchDebugCommand :
    ShellCommand("switch", "Torralix sync switch debug info", "switch (no args)") {
    override fun handleCmd(context: ShellCommand.CmdReporter, params: ShellCommand.CmdArgs) {
        val builder = StringBuilder()
        builder.append('\n')
        val marks = PageDumper.dumpPages(builder, 0L)
        val switcher = SyncSwitcher2.getInstance()
        switcher.dump(builder, marks)
        context.sendLine(builder.toString())
    }
}
