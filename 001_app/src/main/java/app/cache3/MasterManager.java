/*
 * Keeps this player in a local group that shares cached resources, and tracks which host is the
 * current master. When it is enabled and a suitable IPv4 interface exists, it starts a resource
 * server and a discovery component. A state 3 report from discovery starts the MulticastResolver,
 * whose result either makes this device its own master or opens a Packets connection to the chosen
 * host. Once connected, it registers, forwards cache changes, notifies state listeners and routes
 * load-state replies by url to registered handlers. A generation object, replaced on each change
 * of the enabled state, lets queued sends and old cache listeners be dropped after a toggle.
 */
package app.cache3;

import android.util.Log;
import wire.Packets;
import app.task.EventArgs;
import app.task.EventUtils;
import app.task.ReceiveEvent;
import app.task.ReceiveEventArgs;
import app.download.TaskFactory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import app.core.Logger2;
import app.core.NetworkMonitor;
import app.core.ObserverList;
import app.core.StringUtils;
import app.data.PlayerScreenInfo;
import app.download.CacheManager;
import app.monitor.NetworkInfoPanel;
import ashy.earl.common.task.TaskExecutor;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.player.base.app.PlayerConfig;
import com.dorsazo.player.base.app.ScreenManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;

public class MasterManager extends AppBase {
    /**
     * The singleton is created lazily. volatile ensures that the unlocked read in getInstance sees
     * a fully built instance.
     */
    private static volatile MasterManager instance;
    /**
     * postMessage uses this event. It unpacks the generation, message type and message from the
     * args and passes them to sendToMaster, which drops the message if the generation has changed.
     */
    private static final ReceiveEvent sendMessageOperation = new ReceiveEvent(MasterManager.class, "sendMsgAfterDbUpdateInner") {
        @Override
        public Object handle(Object receiver, EventArgs args) {
            return handleInner((MasterManager) receiver, (ReceiveEventArgs) args);
        }

        public Void handleInner(MasterManager masterManager, ReceiveEventArgs args) {
            MasterManager.sendToMaster(masterManager, args.first, EventUtils.intValue((Integer) args.second), args.third);
            return null;
        }
    };
    private boolean enabled;

    public interface MasterMessageHandler {
        void handleMessage(MessageCodecs.LoadStateMessage loadStateMessage);
    }

    public interface MasterStateListener {
        void onEnableChanged(boolean enable);

        void onMasterConnected();

        void onMasterLost();
    }

    private ResourceServer masterSession;
    /**
     * A new Object is assigned each time the enabled state changes. The value is only ever
     * compared by identity.
     */
    private volatile Object generation;
    private PlayerConfig displayManager;
    private ScreenManager screenManager;
    /**
     * This stays -1 until refreshScreen reads a screen id, and getScreenId throws while it is -1.
     */
    private long screenId = -1;
    private ObserverList<MasterStateListener> stateListeners = new ObserverList<>();
    /**
     * Handlers are keyed by the screen-id-free url. A null value, as set when a task is released,
     * makes dispatch drop messages for that url.
     */
    private HashMap<String, MasterMessageHandler> handlers = new HashMap<>();
    private String currentMaster;
    private boolean selfIsMaster;
    private TaskExecutor executor;
    private boolean connected;
    private MasterLoaderFactory loaderFactory = new MasterLoaderFactory();
    private NetworkInterface networkInterface;
    private Packets transport;
    private ResourceMaster discovery;
    private MulticastResolver sourceSelector;
    private String deviceName;
    private NetworkMonitor networkMonitor;
    private boolean inited;

    private void dispatchToHandler(int messageType, Object message) {
        // Only type 4 messages are routed. A load-state message whose url matches a registered key
        // goes to that handler, and all other messages are dropped.
        if (messageType == 4) {
            MessageCodecs.LoadStateMessage msg = (MessageCodecs.LoadStateMessage) message;
            MasterMessageHandler handler = this.handlers.get(msg.url);
            if (handler != null) {
                handler.handleMessage(msg);
            }
        }
    }

    private void closeTransport() {
        Packets socketWire = this.transport;
        if (socketWire != null) {
            socketWire.disconnectSelf();
            this.transport = null;
        }
    }

    private Packets.Listener connectionListener = new Packets.Listener() {
        @Override
        public void onReceive(Packets socketWire, Packets.Packet packet, Object obj) {
            // Only packets of type 4 are routed, and packet.id is passed on as the message type.
            if (packet.type != 4) {
                return;
            }
            routeMessage(MasterManager.this, packet.id, obj);
        }

        @Override
        public Object decodePacket(Packets socketWire, Packets.Packet packet) {
            return MessageCodecs.decode(packet);
        }

        @Override
        public void onConnected(Packets socketWire) {
            startMaster(MasterManager.this);
        }

        @Override
        public void onError(Packets socketWire, int errorCode, String exception) {
            // Error code 4 leaves master loading running. Any other error while enabled falls back
            // to discovery through stopMasterLoad.
            if (isEnabled(MasterManager.this) && errorCode != 4) {
                MasterManager.stopMaster(MasterManager.this);
            }
        }

    };

    private void startMasterLoad() {
        // The generation is captured so that the cache listener registered below ignores changes
        // once the enabled state has been toggled.
        final Object gen = this.generation;
        // Registration (type 2), which carries the screen id and device name, is sent before any
        // cache change (type 1) is forwarded.
        sendMessage(2, new MessageCodecs.RegistMessage(this.screenId, this.deviceName));
        CacheHelper.getInstance().addListener(new CacheHelper.CacheListener() {
            @Override
            protected void onChange(CacheHelper.CacheChange entry) {
                if (gen != getGeneration(MasterManager.this)) {
                    return;
                }
                sendMessage(1, entry);
            }
        });
        // connected is set before the listeners are told, so the requestResource call they make
        // sees it as true and sends its request.
        connected = true;
        for (MasterStateListener listener : this.stateListeners) {
            listener.onMasterConnected();
        }
    }

    private void stopMasterLoad() {
        // Without an interface there is nothing to restart discovery on, so the method returns
        // without changing anything.
        if (this.networkInterface == null) {
            return;
        }
        CacheHelper.getInstance().addListener(null);
        this.connected = false;
        // Discovery is set up again on the same interface so that a new master can be found.
        this.discovery.setup(this.networkInterface);
        for (MasterStateListener listener : this.stateListeners) {
            listener.onMasterLost();
        }
        this.currentMaster = null;
        this.selfIsMaster = false;
        NetworkInfoPanel.getInstance().updateStatusText();
    }

    private void sendIfSameGeneration(Object generation, int messageType, Object message) {
        if (generation != this.generation) {
            return;
        }
        sendMessage(messageType, message);
    }

    /**
     * If this device is its own master, there is no transport and loading starts at once.
     * Otherwise discovery and the resolver are stopped, and any old transport is replaced by a
     * connection to host on the cache3.master.port property (default 2335). startMasterLoad then
     * follows from onConnected.
     */
    private void applyMasterHost(String host, boolean isSelfServe) {
        currentMaster = host;
        selfIsMaster = isSelfServe;
        NetworkInfoPanel.getInstance().updateStatusText();
        if (isSelfServe) {
            closeTransport();
            startMasterLoad();
            return;
        }
        discovery.teardown();
        sourceSelector.teardown();
        closeTransport();
        transport = new Packets("master", host, Integer.getInteger("cache3.master.port", 2335), connectionListener, MessageCodecs.packetType);
    }

    private void refreshScreen() {
        // The screen id and enabled state are applied only once screen info with a non-empty token
        // exists. The enabled state follows config flag 2.
        PlayerScreenInfo screenInfo = this.screenManager.getScreenInfo();
        boolean isEnabled = this.displayManager.isEnabled(2);
        if (screenInfo == null || screenInfo.token.isEmpty()) {
            return;
        }
        this.screenId = screenInfo.serverInfo.id;
        setEnabled(isEnabled);
    }

    /**
     * Package-level static bridges that let the anonymous listeners and events reach private
     * members.
     */
    static NetworkInterface getInterface(MasterManager masterManager) {
        return masterManager.networkInterface;
    }

    static boolean isEnabled(MasterManager masterManager) {
        return masterManager.enabled;
    }

    static MulticastResolver.ResolveListener getSourceListener(MasterManager masterManager) {
        return masterManager.sourceListener;
    }

    static MulticastResolver getSourceSelector(MasterManager masterManager) {
        return masterManager.sourceSelector;
    }

    static Object getGeneration(MasterManager masterManager) {
        return masterManager.generation;
    }


    static void toggleEnabled(MasterManager masterManager, boolean enable) {
        masterManager.setEnabled(enable);
    }


    static void onNetworkChanged(MasterManager masterManager, boolean connected) {
        masterManager.handleNetworkChange(connected);
    }


    static void routeMessage(MasterManager masterManager, int messageType, Object message) {
        masterManager.dispatchToHandler(messageType, message);
    }

    static void startMaster(MasterManager masterManager) {
        masterManager.startMasterLoad();
    }

    static void stopMaster(MasterManager masterManager) {
        masterManager.stopMasterLoad();
    }

    static void sendToMaster(MasterManager masterManager, Object generator, int messageType, Object message) {
        masterManager.sendIfSameGeneration(generator, messageType, message);
    }

    static void onSourceSelected(MasterManager masterManager, String masterIp, boolean isSelfServe) {
        masterManager.applyMasterHost(masterIp, isSelfServe);
    }

    static void onScreenChanged(MasterManager masterManager) {
        masterManager.refreshScreen();
    }

    private void setEnabled(boolean newState) {
        // This must be called on the main thread.
        StringUtils.assertMainThread();
        // sourceSelector is created asynchronously in init, so enable requests are ignored until
        // it exists. At that point refreshScreen runs and applies the configured state.
        if (this.sourceSelector == null) {
            return;
        }
        // A repeated call with the same state does nothing, so listeners and the factory
        // registration change only on a real transition.
        if (this.enabled == newState) {
            return;
        }
        this.enabled = newState;
        this.currentMaster = null;
        this.selfIsMaster = false;
        NetworkInfoPanel.getInstance().updateStatusText();
        NetworkInterface nic = null;
        // The new generation invalidates sends already queued by postMessage and cache listeners
        // from the previous state.
        this.generation = new Object();
        if (newState) {
            networkMonitor.addListener(networkListener);
            if (networkMonitor.isConnected()) {
                nic = findNetworkInterface();
            }
            // With no interface the manager stays enabled but idle. handleNetworkChange starts the
            // server and discovery once a network appears.
            if (nic == null) {
                if (Logger2.isLoggable("master", Log.DEBUG)) {
                    Logger2.debugFormat("master", "%-15s~ enableMasterLoad, enable:true, hold on by no network!", "master-manager");
                }
                this.networkInterface = null;
            } else {
                if (Logger2.isLoggable("master", Log.DEBUG)) {
                    Logger2.debugFormat("master", "%-15s~ enableMasterLoad, enable:true", "master-manager");
                }
                this.networkInterface = nic;
                masterSession.start();
                this.discovery.setup(nic);
            }
        } else {
            if (Logger2.isLoggable("master", Log.DEBUG)) {
                Logger2.debugFormat("master", "%-15s~ enableMasterLoad, enable:false", "master-manager");
            }
            networkMonitor.removeListener(networkListener);
            masterSession.stop();
            this.connected = false;
            this.sourceSelector.teardown();
            this.discovery.teardown();
            // sendMessage reads transport under this same lock, so the transport is closed and
            // cleared while the lock is held.
            synchronized(this) {
                Packets w = this.transport;
                if (w != null) {
                    w.disconnectSelf();
                    this.transport = null;
                }
            }
        }
        for (MasterStateListener listener : this.stateListeners) {
            listener.onEnableChanged(newState);
        }
        // CacheManager holds this loader factory only while the manager is enabled.
        if (newState) {
            CacheManager.getInstance().addLoaderFactory(this.loaderFactory);
        } else {
            CacheManager.getInstance().removeLoaderFactory(this.loaderFactory);
        }
    }


    private NetworkInterface findNetworkInterface() {
        try {
            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            if (nics == null) {
                return null;
            }
            NetworkInterface best = null;
            NetworkInterface fallback = null;
            while (nics.hasMoreElements()) {
                NetworkInterface cur = nics.nextElement();
                // A candidate must be up, not loopback, not virtual and able to multicast. The
                // loop below also requires a non-loopback IPv4 address and a non-empty name.
                if (cur.isLoopback() || !cur.isUp() || cur.isVirtual() || !cur.supportsMulticast()) {
                    continue;
                }
                Enumeration<InetAddress> addrs = cur.getInetAddresses();
                if (addrs == null || !addrs.hasMoreElements()) {
                    continue;
                }
                boolean hasV4 = false;
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        hasV4 = true;
                    }
                }
                String name = cur.getName();
                if (!hasV4 || TextUtils.isEmpty(name)) {
                    continue;
                }
                // An interface whose name starts with eth beats one that starts with wlan, and
                // among several of one kind the last one enumerated wins. Example: if eth0 and
                // wlan0 both qualify, eth0 is returned; if only wlan0 qualifies, wlan0 is
                // returned; an interface with any other name is never chosen.
                if (name.startsWith("eth")) {
                    best = cur;
                    continue;
                }
                if (name.startsWith("wlan")) {
                    fallback = cur;
                }
            }
            if (best != null) {
                return best;
            }
            if (fallback != null) {
                return fallback;
            }
        } catch (SocketException ex) {
        }
        return null;
    }

    public static MasterManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (MasterManager.class) {
            if (instance == null) {
                instance = new MasterManager();
            }
        }
        return instance;

    }

    private void handleNetworkChange(boolean online) {
        // Network changes are ignored while the manager is disabled.
        if (!this.enabled) {
            return;
        }
        NetworkInterface nic = !online ? null : findNetworkInterface();
        if (nic == null) {
            this.networkInterface = null;
            if (Logger2.isLoggable("master", Log.DEBUG)) {
                Logger2.debug("master", "%-15s~ networkChanged, no network!");
            }
            this.masterSession.stop();
            this.discovery.teardown();
            this.sourceSelector.teardown();
            this.currentMaster = null;
            this.selfIsMaster = false;
            NetworkInfoPanel.getInstance().updateStatusText();
        } else if (nic.equals(this.networkInterface)) {
        } else {
            if (Logger2.isLoggable("master", Log.DEBUG)) {
                Logger2.debugFormat("master", "%-15s~ networkChanged, interface changed: %s -> %s", "master-manager", this.networkInterface, nic);
            }
            // A different interface restarts the server and discovery on the new one and clears
            // the known master.
            this.networkInterface = nic;
            this.masterSession.stop();
            this.discovery.teardown();
            this.sourceSelector.teardown();
            this.masterSession.start();
            this.discovery.setup(nic);
            this.currentMaster = null;
            this.selfIsMaster = false;
            NetworkInfoPanel.getInstance().updateStatusText();
        }
    }

    private NetworkMonitor.NetworkChangeListener networkListener = new NetworkMonitor.NetworkChangeListener() {
        @Override
        public void onNetworkChanged(boolean connected, String typeName, String extraInfo) {
            MasterManager.onNetworkChanged(MasterManager.this, connected);
        }
    };

    private MasterManager() {
    }

    void removeStateListener(MasterStateListener listener) {
        // Registering or removing listeners and handlers before init throws IllegalStateException.
        if (!this.inited) {
            throw new IllegalStateException("master-manager not init!");
        }
        this.stateListeners.remove(listener);
    }

    /**
     * Once the resolver has resolved a server, messages go through discovery. Otherwise they are
     * encoded and sent over the transport, and with no transport they are silently dropped.
     */
    public synchronized void sendMessage(int messageType, Object obj) {
        if (sourceSelector != null && sourceSelector.isServerResolved()) {
            discovery.sendMessage(messageType, obj);
            return;
        }
        Packets socketWire = this.transport;
        if (socketWire == null) {
            return;
        }
        Packets.Packet packet = MessageCodecs.encode(messageType, obj);
        socketWire.send(packet);
    }

    public void postMessage(int messageType, Object obj) {
        // The send runs on the executor and carries the generation current at post time. For
        // example, a message posted just before a disable is dropped when it finally runs.
        this.executor.execute(TaskFactory.createTask(sendMessageOperation, this, this.generation, messageType, obj).build());
    }

    void registerHandler(String url, MasterMessageHandler handler) {
        if (!this.inited) {
            throw new IllegalStateException("master-manager not init!");
        }
        this.handlers.put(url, handler);
    }

    @Override
    public void init() {
        // A second call returns at once.
        if (this.inited) {
            return;
        }
        this.inited = true;
        // Loop 3 runs postMessage sends and the env name lookup.
        this.executor = AppContext.getLoop(3);
        this.displayManager = PlayerConfig.getInstance();
        this.displayManager.addListener(this.displayListener);
        this.screenManager = ScreenManager.getInstance();
        this.screenManager.addScreenInfoListener(this.screenListener);
        this.networkMonitor = NetworkMonitor.getInstance();
        this.discovery = new ResourceMaster();
        this.discovery.setStateListener(this.discoveryListener);
        this.masterSession = new ResourceServer();
        // The env name comes from the net core, which is not asked on the main thread; the resolver
        // is made back on this loop, the one its setup and teardown run on.
        TaskExecutor initLoop = TaskExecutor.current();
        this.executor.execute(() -> {
            String envName = this.screenManager.getEnvName();
            initLoop.execute(() -> {
                this.deviceName = envName;
                this.sourceSelector = new MulticastResolver(envName);
                refreshScreen();
                markInited();
            });
        });
        // Each broadcast received flips the enabled state.
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                toggleEnabled(MasterManager.this, !isEnabled(MasterManager.this));
            }
        };
        IntentFilter intentFilter = new IntentFilter("example.dev.masterToggle");
        // From Android 13 on, a dynamically registered receiver must state whether it is exported.
        // On older versions the receiver is guarded by a permission string specific to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppContext.getApplication().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            AppContext.getApplication().registerReceiver(receiver, intentFilter, AppContext.getApplication().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    private PlayerConfig.ConfigListener displayListener = new PlayerConfig.ConfigListener() {

        @Override
        public void onConfigChanged(int changedMessage) {
            // Only config change 2 matters here. It makes the manager re-read the screen info and
            // the enabled flag.
            if (changedMessage != 2) {
                return;
            }
            onScreenChanged(MasterManager.this);
        }
    };

    private ScreenManager.ScreenInfoListener screenListener = new ScreenManager.ScreenInfoListener() {

        @Override
        public void onScreenInfoChanged(PlayerScreenInfo screenInfo) {
        }
    };

    private ResourceMaster.StateListener discoveryListener = new ResourceMaster.StateListener() {

        @Override
        public void onStateChanged(int state) {
            // Only state 3 has an effect. With no server IP known yet, it starts the resolver on
            // the current interface; once a server is resolved, it starts master loading directly.
            if (state != 3) {
                return;
            }
            if (sourceSelector.getServerIp() == null) {
                sourceSelector.setup(sourceListener, networkInterface);
            } else if (sourceSelector.isServerResolved()) {
                startMaster(MasterManager.this);
            }
        }

        @Override
        public void onMessage(int messageType, Object obj) {
            routeMessage(MasterManager.this, messageType, obj);
        }
    };

    private MulticastResolver.ResolveListener sourceListener = new MulticastResolver.ResolveListener() {

        @Override
        public void onResolved(String serverIp, boolean isLocalIp) {
            // isLocalIp decides whether this device serves as its own master.
            onSourceSelected(MasterManager.this, serverIp, isLocalIp);
        }
    };

    public String getStatus() {
        // The checks run in order. For example, when the manager is enabled and has an interface
        // but no master, it reports searching.
        if (!this.enabled) {
            return "disabled";
        }
        if (this.networkInterface == null) {
            return "no-network";
        }
        if (this.currentMaster == null) {
            return "searching";
        }
        return this.currentMaster;
    }

    void addStateListener(MasterStateListener listener) {
        if (!this.inited) {
            throw new IllegalStateException("master-manager not init!");
        }
        this.stateListeners.add(listener);
    }

    public long getScreenId() {
        // This throws while the manager is disabled, even if a screen id is already known.
        if (this.screenId == -1 || !this.enabled) {
            throw new IllegalAccessError("screen id not set!");
        }
        return this.screenId;
    }

    public boolean isSelfMaster() {
        return this.selfIsMaster;
    }

    public boolean isConnected() {
        return this.connected;
    }
}
