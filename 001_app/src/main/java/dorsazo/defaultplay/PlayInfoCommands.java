/*
 * Registers two shell commands that report, for each ItemPlayer handed to setPlayers, the
 * currently playing or the next preparing item. A single eagerly created instance holds the
 * players. Both commands take no arguments and run on the main loop.
 */
package dorsazo.defaultplay;

import ashy.earl.player.ItemPlayer;
import ashy.earl.player.ScheduleInfo;

import com.dorsazo.module.shell.CmdInfo;
import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.shell.CommandRegistry;
import com.dorsazo.shell.ShellCommand;

public class PlayInfoCommands {

    private static PlayInfoCommands instance = new PlayInfoCommands();

    /**
     * Null until setPlayers runs; handleCmd iterates it without a check, so a command before
     * setPlayers throws NullPointerException.
     */
    private ItemPlayer[] players;

    private PlayInfoCommands() {
    }

    public static PlayInfoCommands getInstance() {
        return instance;
    }

    public void registerCommands() {
        CommandRegistry commandRegistry = CommandRegistry.getInstance();
        commandRegistry.register(new CurrentPlayCommand());
        commandRegistry.register(new NextPlayCommand());
    }

    public void setPlayers(ItemPlayer... players) {
        // The varargs array is kept as passed; an empty call makes both commands send an empty
        // line.
        this.players = players;
    }

    private class CurrentPlayCommand extends ShellCommand {

        CurrentPlayCommand() {
            // Runs on the main loop, where the players and their items live.
            super(new CmdInfo("currentPlay", "Get current playing item info.", new String[0], true), AppContext.mainLoop());
        }

        @Override
        protected void handleCmd(CmdReporter reporter, CmdArgs args) {
            // For a player named main with nothing playing this appends a newline and then "main
            // playing:no main playing item"; one such entry per player, in array order.
            StringBuilder msg = new StringBuilder();
            for (ItemPlayer player : players) {
                String screenName = player.getName();
                msg.append('\n').append(screenName).append(" playing:");
                ScheduleInfo playingInfo = player.getPlayingItem();
                if (playingInfo != null) {
                    msg.append(ScheduleInfo.describe(playingInfo));
                } else {
                    msg.append("no ").append(screenName).append(" playing item");
                }
            }
            reporter.sendLine(msg.toString());
        }
    }

    private class NextPlayCommand extends ShellCommand {

        NextPlayCommand() {
            // Same output layout as currentPlay, but each entry reads getPreparingItem.
            super(new CmdInfo("nextPlay", "Get next preparing item info.", new String[0], true), AppContext.mainLoop());
        }

        @Override
        protected void handleCmd(CmdReporter reporter, CmdArgs args) {
            StringBuilder msg = new StringBuilder();
            for (ItemPlayer player : players) {
                String screenName = player.getName();
                msg.append('\n').append(screenName).append(" preparing:");
                ScheduleInfo prepareInfo = player.getPreparingItem();
                if (prepareInfo != null) {
                    msg.append(ScheduleInfo.describe(prepareInfo));
                } else {
                    msg.append("no ").append(screenName).append(" preparing item");
                }
            }
            reporter.sendLine(msg.toString());
        }
    }
}
