/*
 * Sets up page playback for one screen. It takes the shared ChannelManager on the main screen or
 * the per-screen channel subsystem otherwise, creates a PageServer and a PlayerCommandHandler
 * bound to itself, and registers message codecs under ids 51 to 59 on that host. Players are
 * registered by name through addSchedulers, which also starts the host. The init hook then adds
 * the server as client module and group listener and the handler as server module. broadcastFlag
 * sends an in-front message to every connected client.
 */
package ashy.earl.torralix_page.core;

import app.core.Logger2;
import app.rensavel.ChannelManager;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;
import com.dorsazo.shell.CommandRegistry;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player.TransitionPlayer;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class TorralixPageManager extends AppBase {
    private final PlayerCommandHandler cacheController;
    private final PageServer listener;
    private final ChannelManager host;
    private static volatile TorralixPageManager sInstance;
    /**
     * Raw map from player name to PageItemPlayer; every read casts the value back.
     */
    private final HashMap schedulers = new HashMap();

    public TorralixPageManager(long screenId) {
        if (ScreenSubsystemRegistry.isMainScreen(screenId)) {
            this.host = ChannelManager.getInstance();
            // The debug command is only added when the manager is built for the main screen.
            CommandRegistry.getInstance().addCommand(new PageDebugCommand());
        } else {
            this.host = (ChannelManager)ScreenSubsystemRegistry.getInstance().getSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.channel);
        }

        this.listener = new PageServer(this);
        this.cacheController = new PlayerCommandHandler(this);
        this.host.registerMsgCodec(51, MessageCodec.cacheStatesCodec);
        this.host.registerMsgCodec(52, MessageCodec.okPlayCodec);
        this.host.registerMsgCodec(53, MessageCodec.prepareCodec);
        this.host.registerMsgCodec(54, MessageCodec.playStateCodec);
        this.host.registerMsgCodec(55, MessageCodec.switchPageCodec);
        this.host.registerMsgCodec(56, MessageCodec.startCodec);
        this.host.registerMsgCodec(57, MessageCodec.cancelSwitchCodec);
        this.host.registerMsgCodec(58, MessageCodec.stopCodec);
        this.host.registerMsgCodec(59, MessageCodec.inFrontCodec);
    }

    /**
     * Lazily builds a single instance with screen id 0, using double-checked locking on a volatile
     * field. Managers for other screens have to be built through the constructor.
     */
    public static TorralixPageManager getInstance() {
        if (sInstance != null) {
            return sInstance;
        } else {
            synchronized(TorralixPageManager.class) {
                if (sInstance == null) {
                    sInstance = new TorralixPageManager(0L);
                }

                return sInstance;
            }
        }
    }

    ChannelManager getHost() {
        return this.host;
    }

    PlayerCommandHandler getCacheController() {
        return this.cacheController;
    }

    /**
     * Returns null for a name that was never registered.
     */
    PageItemPlayer getScheduler(String playerName) {
        return (PageItemPlayer) this.schedulers.get(playerName);
    }

    Collection<PageItemPlayer> getSchedulers() {
        return this.schedulers.values();
    }

    @Override
    protected void init() {
        Logger2.debugFormat("page", "%s~ init...", new Object[]{"TorralixPageManger"});
        this.host.addClientModule(this.listener);
        this.host.addServerModule(this.cacheController);
        this.host.addGroupListener(this.listener);
        this.markInited();
    }

    /**
     * Expects a registered name, because the lookup result is cast and used directly.
     */
    public PlayScheduler getPlayer(String playerName) {
        return ((PageItemPlayer) this.schedulers.get(playerName)).getPlaylist();
    }

    PageServer getListener() {
        return this.listener;
    }

    public void broadcastFlag(boolean inFront) {
        // Each client gets its own in-front message with the same flag.
        List clients = this.host.getClients();
        if (!clients.isEmpty()) {
            for (ChannelManager.ClientInfo2 client : (List<ChannelManager.ClientInfo2>) clients) {
                this.listener.dispatchMessage(client, 59, new MessageCodec.MsgInFront(null, 0, inFront));
            }
        }

    }

    public void setItemListener(String domain, TransitionPlayer listener) {
        ((PageItemPlayer) this.schedulers.get(domain)).setPlayer(listener);
    }

    /**
     * A scheduler whose name is already present replaces the earlier one. The host is started on
     * every call.
     */
    public void addSchedulers(PageItemPlayer ... schedulers) {
        for (PageItemPlayer s : schedulers) {
            this.schedulers.put(s.playerName, s);
        }

        this.start();
    }

    public void start() {
        // Requires at least one scheduler before the host starts.
        if (this.schedulers.isEmpty()) {
            throw new IllegalAccessError("You must use start(PageScheduler... schedulers) instand!");
        } else {
            this.host.start();
            this.initAfter(this.host);
        }
    }

    /**
     * Pairs a content uri with a numeric cache state for cache reports.
     */
    public static class CacheState {
        final String uri;
        final int state;

        public CacheState(String uri, int state) {
            this.uri = uri;
            this.state = state;
        }

        /**
         * Gives readable names to states 1 to 4. Any other value appears as "unknow-" followed by
         * the number.
         */
        static String stateName(int state) {
            switch(state) {
                case 1:
                    return "cached";
                case 2:
                    return "caching";
                case 3:
                    return "error";
                case 4:
                    return "no-need-cache";
                default:
                    return "unknow-" + state;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                CacheState that = (CacheState)o;
                if (this.state != that.state) {
                    return false;
                } else {
                    return Objects.equals(this.uri, that.uri);
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int result = this.uri != null ? this.uri.hashCode() : 0;
            result = 31 * result + this.state;
            return result;
        }

        @Override
        public String toString() {
            return "CacheState{uri='" + this.uri + '\'' + ", state=" + stateName(this.state) + '}';
        }
    }
}
