/*
 * Registers one lazily created playlist shell command with the CommandRegistry and answers it by
 * dumping play lists. The main players set through setPlayers come first, then every sub-screen
 * player stored by channel, each under its own header, all sent back in one reply.
 */
package ashy.earl.player;

import com.dorsazo.module.shell.CmdInfo;
import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.shell.CommandRegistry;
import com.dorsazo.shell.ShellCommand;

import java.util.HashMap;
import java.util.Map;

public class PlaylistCommand extends ShellCommand {

    private static volatile PlaylistCommand instance;

    public static PlaylistCommand getInstance() {
        if (instance != null)
            return instance;
        synchronized (PlaylistCommand.class) {
            if (instance == null) {
                instance = new PlaylistCommand();
            }
        }
        return instance;
    }

    /**
     * Keyed by channel; putSubScreen replaces any player already stored for that channel, and
     * HashMap order decides the order in which sub-screens are printed.
     */
    private final HashMap<Long, ItemPlayer> subScreens = new HashMap<>();
    private ItemPlayer[] players;

    private PlaylistCommand() {
        // Runs on the main loop, where the players live and may be read.
        super(new CmdInfo("playlist", "Show current play list", new String[]{""}, true), AppContext.mainLoop());
        CommandRegistry.getInstance().register(this);
    }

    public void putSubScreen(long channel, ItemPlayer player) {
        subScreens.put(Long.valueOf(channel), player);
    }

    public void setPlayers(ItemPlayer... subPlayers) {
        // Keeps the varargs array itself, not a copy.
        players = subPlayers;
    }

    @Override
    protected void handleCmd(final CmdReporter reporter, CmdArgs args) {
        // Until setPlayers has been called there is nothing to dump, so a success message is sent
        // instead of an error.
        if (players == null) {
            reporter.sendSuccess("No player attached, may be player not in front!");
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("\n[+] - Playing item\n[-] - Preparing item\n[ ] - Normal item\n").append("---------\n");

        for (ItemPlayer player : players) {
            player.dumpPlayList(sb);
        }

        for (Map.Entry<Long, ItemPlayer> entry : subScreens.entrySet()) {
            long channel = entry.getKey();
            ItemPlayer player = entry.getValue();
            // Null players are skipped, so a channel can stay in the map without being printed.
            if (player == null) {
                continue;
            }
            sb.append("========= Sub screen[").append(channel).append("] ========\n");
            player.dumpPlayList(sb);
        }

        reporter.sendLine(sb.toString());
    }
}
