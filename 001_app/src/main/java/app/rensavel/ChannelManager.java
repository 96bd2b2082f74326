/*
 * Coordinates group playback across screens by running a server session (mode 2), a client session
 * (mode 1) or neither (mode 3), as chosen from group info supplied by a GroupInfoTask. Outgoing
 * messages go through sendMsgToServer and sendMsgToClient. For this screen's own local client they
 * are posted to the shared TaskExecutor; for remote screens they are encoded by the MessageRouter
 * and written to that client's socket wire. Incoming messages of types 2 and 5 are handled here,
 * and the rest are offered to registered ServerModule or ClientModule instances in order until one
 * returns true. Message handlers must be registered before init, which creates both sessions,
 * registers codecs for types 1 to 5, marks the object inited and applies the current group info. A
 * received device label is shown as a tip on the overlay that animates in and is animated out five
 * seconds later.
 */
package app.rensavel;

import android.util.Log;
import com.dorsazo.player.base.app.AppContext;
import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventUtils;
import app.download.TaskFactory;
import app.core.Logger2;
import app.core.ObserverList;
import app.data.PlayerScreenInfo;
import app.dorsazo.client.HistoryStore;
import app.json.JsonConverter;
import app.json.JsonUtils;
import app.ntp.SyncClock;
import app.screen.net.CommandRegistry;
import app.screen.net.MessageHandler;
import app.screen.net.MessageRouter;
import wire.Packets;
import android.animation.AnimatorListenerAdapter;

import ashy.earl.common.task.TaskExecutor;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;

import torralix.GroupInfoTask;
import torralix.TorralixGroupInfo;
import torralix.TorralixPlayList;
import torralix.TorralixTaskJson;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端服务端的管理和通信，
 */
public class ChannelManager extends AppBase {

    /**
     * Used as the log tag, as the MessageRouter name and as the key passed to CommandRegistry.
     */
    public static final String TAG = "torralix";
	/**
	 * Packet configuration that pairs DebugMsgFormatter with this class.
	 */
	static final Packets.WireConfig wireOptions = new Packets.WireConfig(
			new DebugMsgFormatter(), ChannelManager.class);
	/**
	 * A value of 0 means "use the screen manager's own screen id" wherever a screen id is needed;
	 * the singleton from getInstance is built with 0.
	 */
	private final long groupId;
	private final GroupInfoTask groupManager;
	/**
	 * Executor that carries in-process messages for the local client and the delayed removal of
	 * the tip view.
	 */
	private final TaskExecutor taskQueue;

	private final ScreenManager networkManager; 
    /**
     * Forwards each play-state change from ScreenManager to the server as a type-4 MsgPlayState;
     * where it goes depends on clientMode at the moment of sending.
     */
    private final ScreenManager.PlayStateListener networkListener = (isPlay) -> {sendMsgToServer(4, new MsgPlayState(isPlay));};

	/**
	 * Shared with ClientSession and reset on every startServerSession call.
	 */
	private final SyncClock syncStats;

	/**
	 * Both sessions stay null until init runs, so the methods that use them rely on init having
	 * happened first.
	 */
	private ClientSession clientSession;
	private ChannelServer serverSession;
	/**
	 * Last value given to updateStarted; addServerModule uses it to put a late module in the same
	 * active state as the ones already added.
	 */
	private boolean started;
	/**
	 * Set from MsgSyncState as screenIdx - 1. For example, screenIdx 3 gives an offset of 2. It
	 * stays 0 until a sync-state message arrives.
	 */
	private int screenIndexOffset;

	/**
	 * Layer that hosts the device tip; while it is null, showTip does nothing.
	 */
	private FrameLayout overlay;
	/**
	 * The tip currently shown. Delayed removals and animation ends compare against it so that they
	 * only act on the tip that is still current.
	 */
	private View tipView;

	private final ObserverList<ServerModule> serverModules;
	private final ObserverList<ClientModule> clientModules;
	private final ObserverList<GroupInfoListener> groupListeners;
	private final MessageRouter msgRouter;

	/**
	 * 1 runs a client session, 2 runs a server session with a local client, and 3 runs neither. It
	 * starts at 3, so sendMsgToServer drops messages until group info picks a mode.
	 */
	private int clientMode = 3;
	/**
	 * The in-process client returned by startChannel in server mode; messages to and from it skip
	 * the socket and go through taskQueue.
	 */
	private ClientInfo2 localClient;

    /**
     * Payload of message type 4, sent whenever the local play state changes and when a session
     * becomes started.
     */
    static class MsgPlayState {
        public final boolean playStart;

        MsgPlayState(boolean playStart) {
            this.playStart = playStart;
        }

        @Override
        public String toString() {
            return "MsgPlayState{" +
                    "playStart=" + playStart +
                    '}';
        }
    }

    /**
     * For type-4 packets it prints "id-msg"; every other packet type uses the default formatting.
     */
    public static final class DebugMsgFormatter extends Packets.DefaultPacketFormatter {

        @Override
        public String format(Packets.Packet packet, Object msg) {
            if (packet.type == 4) {
                return packet.id + "-" + msg;
            }
            return super.format(packet, msg);
        }
    }

    /**
     * Per-screen record kept by the server. state holds one of the codes named by stateName.
     */
    public static class ClientInfo2 {
        public boolean startPlay;
        public String ip;
        public int state;
        public int frameRate;
        public String networkTypeName;
        public final TorralixPlayList.ScreenLayout screenLayout;
        public final long screenId;
        /**
         * Stays null for the local client; sendMsgToClient drops messages to a remote client while
         * this is null.
         */
        Packets socketWire;
        final boolean local;

        /**
         * Maps codes 1 to 4 to names; any other code gives "unknow-" plus the number, for example
         * 7 gives "unknow-7".
         */
        public static String stateName(int state) {
            switch (state) {
                case 1: return "disconnected";
                case 2: return "connected";
                case 3: return "registed";
                case 4: return "ready";
            }
            return "unknow-" + state;
        }

        /**
         * A remote client starts at state 1. A local client starts at 4, because it has no
         * connection step to go through.
         */
        public ClientInfo2(TorralixPlayList.ScreenLayout screenLayout, long screenId, boolean local) {
            this.state = 1;
            this.frameRate = 24;
            this.networkTypeName = "unknow";
            this.screenLayout = screenLayout;
            this.screenId = screenId;
            this.local = local;
            if (local) {
                this.state = 4;
            }
        }

        public boolean isLocal() {
            return local;
        }

        @Override
        public String toString() {
            return "ClientInfo{" +
                    "screenLayout=" + screenLayout +
                    ", screenId=" + screenId +
                    ", isLocalClient=" + local +
                    ", state=" + state +
                    ", startPlay=" +startPlay +
                    ", ip='" + ip + '\'' +
                    ", socketWire=" + socketWire +
                    '}';
        }
    }

    public static interface GroupInfoListener {
		void onGroupInfoChanged(TorralixGroupInfo groupInfo);
	}

	/**
	 * Server-side plugin that receives client messages and client state changes. It is active
	 * between activate, called when the server becomes ready, and deactivate, called when it stops
	 * being ready.
	 */
	public static abstract class ClientModule {
		private final ChannelManager manager;
		private boolean active;
		
		protected ClientModule() {
			this(null);
		}

		/**
		 * A null manager falls back to getInstance(), so modules built without one bind to the
		 * singleton, creating it with groupId 0 if needed.
		 */
		protected ClientModule(ChannelManager manager) {
			if (manager == null) {
				manager = ChannelManager.getInstance();
			}
			this.manager = manager;
		}
		protected final boolean isActive() {
			return active;
		}

		/**
		 * Also called with a null error for plain state changes, such as the local client becoming
		 * ready or changing its play state.
		 */
		protected void onClientError(ClientInfo2 client, String error) {
			
		}

		/**
		 * Returning true consumes the message, and modules later in the list are not asked.
		 */
		protected boolean handleClientMsg(ClientInfo2 client, int msgType, Object msgObj) {
		    return false;
        }

		protected final void sendToAllClients(int msgType, Object msgObj) {
			manager.sendMsgToAllClients(msgType, msgObj);
		}
		protected final void sendToClient(ClientInfo2 client, int msgType, Object msgObj) {
			manager.sendMsgToClient(client, msgType, msgObj);
		}
		
		final void deactivate() {
			active = false;
			onDeactivated();
		}
		final void activate(List<ClientInfo2> allClients) {
			active = true;
			onActivated(allClients);
		}
		
		protected abstract void onDeactivated();
		protected abstract void onActivated(List<ClientInfo2> allClients);
		protected abstract void onServerStarted();
		protected abstract void onServerStopped();
	}

	/**
	 * Client-side plugin for messages coming from the server; updateStarted switches its active
	 * flag on and off.
	 */
	public static abstract class ServerModule {
		private final ChannelManager manager;
		private boolean active;

		protected ServerModule() {
			this(null);
		}

		protected ServerModule(ChannelManager manager) {
			if (manager == null) {
				manager = ChannelManager.getInstance();
			}
			this.manager = manager;
		}

		/**
		 * Repeated values are ignored, so onActiveChanged only fires on a real transition.
		 */
		final void setActive(boolean newValue) {
			if (active == newValue) {
				return;
			}
			this.active = newValue;
			onActiveChanged(newValue);
		}

		protected final boolean isActive() {
			return active;
		}
		
		/**
		 * Returning true stops the message from reaching modules later in the list.
		 */
		protected boolean handleServerMsg(int msgType, Object msgObj) {
			return false;
		}
		
		protected abstract void onActiveChanged(boolean isActive);

		protected final void sendToServer(int msgType, Object msgObj) {
			manager.sendMsgToServer(msgType, msgObj);
		}
		
	}

	/**
	 * Payload of message type 5; the receiving screen shows its label as a tip.
	 */
	static class MsgShowDevice {
        public final String label;

        MsgShowDevice(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return "MsgShowDevice{" +
                    "label='" + label + '\'' +
                    '}';
        }
    }

	/**
	 * Payload of message type 1, converted by helloCodec.
	 */
	static class MsgHello {
        public final long screenId;
        public final int timeSyncToken;
        public final int networkPrefix;
        public final String networkType;

        MsgHello(long screenId, int timeSyncToken, int networkPrefix, String networkType) {
            this.screenId = screenId;
            this.timeSyncToken = timeSyncToken;
            this.networkPrefix = networkPrefix;
            this.networkType = networkType;
        }

        @Override
        public String toString() {
            return "MsgHello{" +
                    "screenId=" + screenId +
                    ", timeSyncToken=" + timeSyncToken +
                    ", networkPrefix=" + networkPrefix +
                    ", networkType='" + networkType + '\'' +
                    '}';
        }
    }

    /**
     * Payload of message type 2; handleServerMsg derives screenIndexOffset from screenIdx.
     */
    static class MsgSyncState {
        public final int timeSyncToken;
        public final int screenIdx;

        MsgSyncState(int timeSyncToken, int screenIdx) {
            this.timeSyncToken = timeSyncToken;
            this.screenIdx = screenIdx;
        }

        @Override
        public String toString() {
            return "MsgSyncState{" +
                    "timeSyncToken=" + timeSyncToken +
                    ", screenIdx=" + screenIdx +
                    '}';
        }
    }

    /**
     * Payload of message type 3, converted by reportTimeSyncCodec.
     */
    static class MsgReportTimeSync {
        public final int timeSyncToken;
        public final int accuracy;

        MsgReportTimeSync(int timeSyncToken, int accuracy) {
            this.timeSyncToken = timeSyncToken;
            this.accuracy = accuracy;
        }

        @Override
        public String toString() {
            return "MsgReportTimeSync{" +
                    "timeSyncToken=" + timeSyncToken +
                    ", accuracy=" + accuracy +
                    '}';
        }
    }

    /**
     * Builds only the containers and the group task. The sessions and codecs come later in init,
     * and the group task's callbacks are ignored until then.
     */
    public ChannelManager(long groupId) {
		taskQueue = AppContext.getTaskExecutor();

		syncStats = new SyncClock();
		serverModules = new ObserverList<>();
		clientModules = new ObserverList<>();
		groupListeners = new ObserverList<>();
		msgRouter = new MessageRouter(TAG);
		screenIndexOffset = 0;

		this.groupId = groupId;
		CommandRegistry.register(ChannelManager.class, TAG, 512);
		networkManager = ScreenManager.getInstance();
		groupManager = new GroupInfoTask(groupId) {
			@Override
			protected void onGroupInfoChanged(TorralixGroupInfo groupInfo) {
			    ChannelManager.this.onGroupInfoChanged(groupInfo);
			}
		};
	}

	/**
	 * Picks the mode from group info. For example, with clientMode 2, layouts for screens A and B,
	 * this screen being C and a server id above 0, isInArena is false, so the mode becomes 3 and
	 * both sessions stop. Values other than 1, 2 and 3 leave the current mode and sessions
	 * unchanged.
	 */
	private void onGroupInfoChanged(TorralixGroupInfo groupInfo) {
        if (!isInited()) {
            return;
        }
        Logger2.debugFormat(TAG, "%s[%d]~ groupInfoChanged: %s",
                "ChannelManager", groupId, groupInfo);
        // The screen id used when matching layouts is the group id, or the screen manager's own id
        // when the group id is 0.
        long screenId = groupId;
        if (screenId == 0) {
            screenId = networkManager.getScreenId();
        }
        PlayerScreenInfo pScreenInfo = networkManager.getScreenInfo();
        // A server-mode group whose layouts do not include this screen is treated as no group.
        boolean isInArena = true;
        if (groupInfo != null &&
                groupInfo.clientMode == 2 &&
                groupInfo.screenLayouts != null &&
                pScreenInfo != null && pScreenInfo.serverInfo.id > 0) {
            isInArena = false;
            for (TorralixPlayList.ScreenLayout sl : groupInfo.screenLayouts) {
                if (sl.screenId == screenId) {
                    isInArena = true;
                    break;
                }
            }
        }

        // The other session is stopped before the new one starts, so only one of them runs at a
        // time.
        if (isInArena && groupInfo != null && groupInfo.clientMode != 3) {
            if (groupInfo.clientMode == 2) {
                clientMode = 2;
                stopClientSession();
                startServerSession(groupInfo);
            } else if (groupInfo.clientMode == 1) {
                clientMode = 1;
                stopServerSession();
                startClientPlay(groupInfo.groupId);
            }
        } else {
            clientMode = 3;
            stopClientSession();
            stopServerSession();
        }

        // Listeners hear about the change after the sessions are updated, and they are also told
        // when groupInfo is null.
        for (GroupInfoListener iGroupInfoListener : groupListeners) {
            iGroupInfoListener.onGroupInfoChanged(groupInfo);
        }
	}

	/**
	 * Runs on the task executor for messages that sendMsgToClient posted to the local client; it
	 * unpacks the type and message and passes them to checkServerMsg.
	 */
	private static final AsyncCallback serverMsgFromLocalOp = new AsyncCallback(
			ChannelManager.class, "newServerMsgFromLocal") {
		@Override
		public Object invoke(Object obj, EventArgs args) {
			((ChannelManager) obj).checkServerMsg(
					EventUtils.asInt((Integer) ((ErrorArgs) args).param1),
					((ErrorArgs) args).param2);
			return null;
		}
	};

	/**
	 * Runs on the task executor for messages that sendMsgToServer posted in server mode; it
	 * unpacks them and passes them to handleLocalClientMsg.
	 */
	private static final AsyncCallback localClientMsgOp = new AsyncCallback(
			ChannelManager.class, "newLocalClientMsg") {
		@Override
		public Object invoke(Object obj, EventArgs args) {
			((ChannelManager) obj).handleLocalClientMsg(
					EventUtils.asInt((Integer) ((ErrorArgs) args).param1),
					((ErrorArgs) args).param2);
			return null;
		}
	};

	private final ClientSession.Listener clientListener = new ClientSession.Listener() {
		@Override
		public void onReady() {
			// In client mode, "started" follows whether the client session is running at the
			// moment it reports ready.
			ChannelManager.this.updateStarted(
					ChannelManager.this.clientSession.isRunning());
		}

		@Override
		public void onMessage(int msgType, Object msgObj) {
			ChannelManager.this.handleServerMsg(msgType, msgObj);
		}
	};

	/**
	 * Server readiness drives the module lifecycle. When ready, every client module is activated
	 * with the current client list and the local client is marked ready (4) and started. When not
	 * ready, the reverse happens and the local client is reported with an error text.
	 */
	private final ChannelServer.ClientListener serverListener = new ChannelServer.ClientListener() {
		@Override
		public void onServerStateChanged(boolean ready) {
			if (ready) {
				List<ClientInfo2> clientSessions = serverSession
						.getClients();
				for (ClientModule cModule : clientModules) {
					cModule.activate(clientSessions);
				}
				if (localClient != null) {
					localClient.state = 4;
					updateStarted(true);
					// This resolves to the listener's own onClientStateChanged, so client modules
					// receive the local client through onClientError with a null error.
					onClientStateChanged(localClient, null);
				}
			} else {
				for (ClientModule cModule : clientModules) {
					cModule.deactivate();
				}
				if (localClient != null) {
					localClient.state = 1;
					updateStarted(false);
					onClientStateChanged(localClient, "server-down/server not ready");
				}
			}
		}

		@Override
		public void onClientMessageReceived(
				ClientInfo2 client, int msgType, Object msgObj) {
			dispatchClientMsg(client, msgType, msgObj);
		}

		@Override
		public void onClientStateChanged(ClientInfo2 client, String error) {
			dispatchClientError(client, error);
		}
	};
	
	/**
	 * Offers the message to each client module in order; the first one that returns true ends the
	 * loop.
	 */
	private void dispatchClientMsg(ClientInfo2 client, int msgType,
                                   Object msgObj) {
        for (ClientModule cModule : clientModules) {
            if (cModule.handleClientMsg(client, msgType, msgObj)) {
                clientModules.compact();
                break;
            }
        }
    }

	/**
	 * Server-side receiver for the in-process path. A type-4 message first updates
	 * localClient.startPlay and reports a state change, and is then offered to the client modules
	 * like any other message.
	 */
	private void handleLocalClientMsg(int msgType, Object msgObj) {
	    if (localClient == null) {
	        return;
        }
        if (msgObj == null) {
			Logger2.warnFormat(TAG, "%s[%d]~ newLocalClientMsg, null msg, type:%d",
					"ChannelManager", groupId, msgType);
			return;
		}
        // Only type 4 is inspected here, and its payload is always cast to MsgPlayState.
        if (msgType == 4) {
            MsgPlayState msg = (MsgPlayState) msgObj;
            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.debugFormat(TAG, "%s[%d]~ local-client[%s] play state changed, playStart:%b",
                        "ChannelManager", groupId, localClient.ip, msg.playStart);
            }
            localClient.startPlay = msg.playStart;
            serverListener.onClientStateChanged(localClient, null);
        }
		for (ClientModule cModule : clientModules) {
			if (cModule.handleClientMsg(localClient, msgType, msgObj)) {
				clientModules.compact();
				break;
			}
		}
	}

    /**
     * Types 5 and 2 are handled here and never reach server modules. Every other type is offered
     * to server modules until one returns true. Payloads are cast directly to the class that
     * matches their type.
     */
    private void handleServerMsg(int msgType, Object msgObj) {
        if (msgType == 5) {
            final MsgShowDevice msg = (MsgShowDevice) msgObj;
            showTip(msg.label);
        } else if (msgType == 2) {
            MsgSyncState msg = (MsgSyncState) msgObj;
            screenIndexOffset = msg.screenIdx - 1;
        } else {
            for (ServerModule sModule : serverModules) {
                if (sModule.handleServerMsg(msgType, msgObj)) {
                    serverModules.compact();
                    break;
                }
            }
        }
	}

	/**
	 * Null guard for the in-process path, so a posted null is logged and dropped rather than cast.
	 */
	private void checkServerMsg(int msgType, Object msgObj) {
		if (msgObj == null) {
			Logger2.warnFormat(TAG, "%s[%d]~ newServerMsg, null msg, type:%d",
					"ChannelManager", groupId, msgType);
			return;
		}
		handleServerMsg(msgType, msgObj);
	}

	/**
	 * Posted five seconds after a tip is shown, carrying the view it was created for.
	 */
	private static final AsyncMethod removeMarkOp = new AsyncMethod(
			ChannelManager.class, "removeMark") {
		@Override
		public Object invoke(Object obj, EventArgs args) {
			((ChannelManager) obj).removeTipIfCurrent(
					(View) ((DataEventArgs) args).param1);
			return null;
		}
	};
	
	/**
	 * If a newer tip has replaced this view, nothing is done, so the newer tip keeps its own full
	 * delay.
	 */
	private void removeTipIfCurrent(View view) {
		if (view != tipView) {
			return;
		}
		animateTipOut(view);
	}
	
	/**
	 * Any running animation is kept in the view's tag and cancelled first. The view then fades to
	 * 0 and grows to 3x over 400 ms. At the end it is removed only if it is still the current tip
	 * and an overlay is set.
	 */
	private void animateTipOut(final View view) {
		ObjectAnimator anim = (ObjectAnimator) view.getTag();
		if (anim != null) {
			anim.cancel();
		}
		anim = ObjectAnimator.ofPropertyValuesHolder(view, 
				PropertyValuesHolder.ofFloat(View.ALPHA, 1, 0),
				PropertyValuesHolder.ofFloat(View.SCALE_X, 1, 3),
				PropertyValuesHolder.ofFloat(View.SCALE_Y, 1, 3)
		);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (view == tipView && overlay != null) {
					overlay.removeView(view);
					tipView = null;
				}
			}
		});
		anim.setDuration(400);
		view.setTag(anim);
		anim.start();
	}

	/**
	 * Does nothing without an overlay. A tip already showing is removed at once without animation,
	 * and the new one is inflated from the overlay.
	 */
	private void showTip(String deviceTag) {
		if (overlay == null) {
			return;
		}
		if (tipView != null) {
			overlay.removeView(tipView);
		}
		final ViewGroup root = (ViewGroup) LayoutInflater.from(
				AppContext.getContext()).inflate(ViewIds.viewId, overlay, false);
		((TextView) root.findViewById(LayoutIds.layoutId)).setText(deviceTag);
		tipView = root;
		overlay.addView(tipView);
		animateTipIn(tipView);
		// The removal task holds this particular view, so removeTipIfCurrent can tell whether the
		// tip has been replaced since.
		taskQueue.postDelayed(TaskFactory.create(removeMarkOp, this, tipView).build(), 5000);
	}

	/**
	 * Fades in from 0 to 1 while scaling from 2.5 down to 0.8 and then back to 1, over 400 ms. The
	 * animator is stored in the tag so that animateTipOut can cancel it.
	 */
	private void animateTipIn(final View view) {
		ObjectAnimator anim = (ObjectAnimator) view.getTag();
		if (anim != null) {
			anim.cancel();
		}
		anim = ObjectAnimator.ofPropertyValuesHolder(view,
				PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1), 
				PropertyValuesHolder.ofFloat(View.SCALE_X, 2.5f, 0.8f, 1),
				PropertyValuesHolder.ofFloat(View.SCALE_Y, 2.5f, 0.8f, 1)
		);
		anim.setDuration(400);
		view.setTag(anim);
		anim.start();
	}
	
	/**
	 * Leaves a running session alone if it is already on finalGroupId. Otherwise the session is
	 * stopped if needed and started with the screen id, the group id from groupManager's current
	 * info, and the screen token.
	 */
	private void startClientPlay(long finalGroupId) {
	    long screenId = groupId;
        if (screenId == 0) {
            screenId = networkManager.getScreenId();
        }
		if (clientSession.isStopped()) {
			PlayerScreenInfo pScreenInfo = networkManager.getScreenInfo();
			clientSession.start(screenId, groupManager.currentGroupInfo().groupId, pScreenInfo.token);
		} else if (clientSession.getGroupId() == finalGroupId) {
		    return;
		} else {
			clientSession.stop();
			PlayerScreenInfo pScreenInfo = networkManager.getScreenInfo();
            clientSession.start(screenId, groupManager.currentGroupInfo().groupId, pScreenInfo.token);
        }
	}

	/**
	 * syncStats is reset on every call, including when the same session keeps running. A change of
	 * group or layouts notifies modules of a stop, restarts the channel and then notifies them of
	 * a start. Each start replaces localClient.
	 */
	private  void startServerSession(TorralixGroupInfo groupInfo) {
        long screenId = groupId;
        if (screenId == 0) {
            screenId = networkManager.getScreenId();
        }
		syncStats.reset();
		if (this.serverSession.isStopped()) {
			PlayerScreenInfo pScreenInfo = networkManager.getScreenInfo();
			localClient = this.serverSession.startChannel(screenId, groupInfo.groupId, pScreenInfo.token, groupInfo.screenLayouts);
            for (ClientModule cModule : clientModules) {
                cModule.onServerStarted();
            }
		} else if (this.serverSession.isSameSession(groupInfo.groupId, groupInfo.screenLayouts)) {
		    return;
		} else {
            for (ClientModule cModule : clientModules) {
                cModule.onServerStopped();
            }
            this.serverSession.stopChannel();
            PlayerScreenInfo pScreenInfo = networkManager.getScreenInfo();
            localClient = this.serverSession.startChannel(screenId, groupInfo.groupId, pScreenInfo.token, groupInfo.screenLayouts);
            for (ClientModule cModule : clientModules) {
                cModule.onServerStarted();
            }
        }
	}
	
	/**
	 * Idempotent: does nothing if the client session is already stopped.
	 */
	private void stopClientSession() {
		if (clientSession.isStopped()) {
			return ;
		}
		clientSession.stop();
	}

	/**
	 * Client modules hear onServerStopped before the channel is actually stopped.
	 */
	private void stopServerSession() {
		if (serverSession.isStopped()) {
			return ;
		}
		for (ClientModule cModule : clientModules) {
			cModule.onServerStopped();
		}
		serverSession.stopChannel();
	}

	/**
	 * Double-checked lazy singleton. The volatile field lets the unsynchronized first read see a
	 * fully built instance.
	 */
	public static ChannelManager getInstance() {
		if (instance != null) {
			return instance;
		}
		synchronized (ChannelManager.class) {
			if (instance == null) {
				instance = new ChannelManager(0);
			}
		}
		return instance;
	}
	private static volatile ChannelManager instance;

	public TorralixGroupInfo getGroupInfo() {
		return groupManager.currentGroupInfo();
	}

	public SyncClock getSyncStats() {
		return syncStats;
	}

	public int getScreenIndexOffset() {
		return screenIndexOffset;
	}

	public boolean isServerMode() {
		return clientMode == 2;
	}

	public void addServerModule(ServerModule module) {
		serverModules.add(module);
		// A module added once the session is up is caught up, as addClientModule does.
		module.setActive(started);
	}
	/**
	 * Throws IllegalAccessError once init has run, so custom message types must be registered
	 * before start leads to init.
	 */
	public void registerMsgHandler(int type, MessageHandler handler) {
		if (isInited()) {
			throw new IllegalAccessError("register after init!");
		}
		msgRouter.register(type, handler);
	}
	
	/**
	 * Wraps the converter as a MessageRouter.JsonMsgHandler and registers it under the given type.
	 */
	public void registerMsgCodec(int type, JsonConverter converter) {
		registerMsgHandler(type, new MessageRouter.JsonMsgHandler(converter));
	}

	/**
	 * Catches up only a newly added module, and only when in server mode with the server session
	 * started: it receives onServerStarted and is then activated with the current clients.
	 */
	public void addClientModule(ClientModule module) {
		if (clientModules.add(module)) {
			if (clientMode == 2) {
				if (serverSession.isStarted()) {
					module.onServerStarted();
					module.activate(serverSession.getClients());
				}
			}
		}
	}

	/**
	 * Sends to each client of the server session in turn; local clients go through the executor
	 * and remote clients through their sockets.
	 */
	void sendMsgToAllClients(int msgType, Object msgObj) {
		ChannelServer svrSession = serverSession;
		if (svrSession == null) {
			Logger2.warnFormat(TAG, "%s[%d]~ sendMsgToAllClients ignored by server not ready!",
					"ChannelManager", groupId);
			return;
		}
		for (ClientInfo2 cInfo : svrSession.getClients()) {
			sendMsgToClient(cInfo, msgType, msgObj);
		}
	}

	/**
	 * A null message throws. A local client's message is posted, so it is handled later on the
	 * executor rather than inside the caller's stack. A remote message is encoded by the router
	 * and sent over that client's socket wire.
	 */
	void sendMsgToClient(ClientInfo2 client, int msgType, Object msgObj) {
		if (msgObj == null)
			throw new NullPointerException("msg must not be null!");
		if (client.local) {
			if (Logger2.isLoggable(TAG, Log.DEBUG)) {
				Logger2.verboseFormat(TAG, "LocalWire packet send[s->c]: %d-%s", msgType, msgObj);
			}
			taskQueue.post(TaskFactory.create(serverMsgFromLocalOp, this, msgType, msgObj).build());
		} else {
			if (client.socketWire == null) {
				Logger2.warnFormat(TAG, "%s[%d]~ sendMsgToClient ignored by socket wire not ready! type:%d, msg:%s",
						"ChannelManager", groupId, msgType, msgObj);
				return;
			}
			Packets.Packet p = msgRouter.encode(msgType, msgObj);
			client.socketWire.send(p);
		}
	}

	/**
	 * A null message throws. Mode 2 posts to the in-process server side, mode 1 sends over the
	 * client session, and mode 3 logs the message and drops it.
	 */
	public void sendMsgToServer(int msgType, Object msgObj) {
		if (msgObj == null)
			throw new NullPointerException("msg must not be null!");
		switch (clientMode) {
            case 2:
                if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                    Logger2.verboseFormat(TAG, "LocalWire packet send[c->s]: %d-%s", msgType, msgObj);
                }
                taskQueue.post(TaskFactory.create(localClientMsgOp, this, msgType, msgObj).build());
                break;
            case 1:
                clientSession.send(msgType, msgObj);
                break;
            case 3:
                Logger2.warnFormat(TAG, "%s[%d]~ sendMsgToServer ignored by client mode unknow! type:%d, msg:%s",
                        "ChannelManager", groupId, msgType, msgObj);
        }
	}

	/**
	 * When the session becomes started, the current play state is reported before the flag is set.
	 * Every server module then has its active flag set to the new value.
	 */
	private void updateStarted(boolean started) {
		if (started) {
			sendMsgToServer(4, new MsgPlayState(networkManager.isPlaying()));
		}
		this.started = started;
		for (ServerModule module : serverModules) {
			module.setActive(started);
		}
	}

	/**
	 * Unlike message dispatch, every client module is told; none can consume the notice.
	 */
	private void dispatchClientError(ClientInfo2 client, String error) {
		for (ClientModule cModule : clientModules) {
			cModule.onClientError(client, error);
		}
	}

	/**
	 * Removes the tip from the old overlay before switching, so a tip is never left on a layer
	 * that is no longer tracked.
	 */
	public void setOverlay(FrameLayout layer) {
		if (overlay != null && tipView != null) {
			overlay.removeView(tipView);
			tipView = null;
		}
		overlay = layer;
	}

	/**
	 * Ignored unless the layer is the current overlay, so clearing a stale layer cannot detach the
	 * current one.
	 */
	public void clearOverlay(FrameLayout layer) {
		if (layer == null || layer != overlay) {
			return;
		}
		if (tipView != null) {
			overlay.removeView(tipView);
			tipView = null;
		}
		overlay = null;
	}

    /**
     * Reads the TorralixStorage preferences and, if "play_task" is present, builds a
     * TorralixPlayList from it and stores it in storage under "torralix_play_list". Returns null
     * when the backing XML file is absent; otherwise it returns that file.
     */
    public static File loadPlayList(Context context, HistoryStore storage) {
		long lastGroupId = 0;
        File groupFile = new File(context.getFilesDir().getParentFile(), "shared_prefs/TorralixStorage.xml");
        if (!groupFile.exists()) {
            return null;
        }
        SharedPreferences shared = context.getSharedPreferences("TorralixStorage", Context.MODE_PRIVATE);
        String infoStr = shared.getString("play_contents", null);
        if (infoStr != null) {
        	try {
        		JSONObject json = new JSONObject(infoStr);
        		// A missing "groupId" or a parse failure leaves lastGroupId at 0.
        		lastGroupId = json.optLong("groupId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        String taskStr = shared.getString("play_task", null);
        if (taskStr != null) {
        	int clientMode = 3;
        	int playMode = 1;
        	List<TorralixPlayList.TaskData> tasks = null;
        	long totalMs = 0;
        	long[] linkedScreens = null;
        	int groupScreenCount = 0;
        	List<TorralixPlayList.SyncSwitchInfo> syncInfos = null;
			try {
				JSONObject json = new JSONObject(taskStr);
				// Only 1 and 2 are accepted as client modes, and anything else becomes 3. Play
				// modes 2 and 3 are kept, and any other value becomes 1; for example 7 becomes 1.
				switch (json.optInt("clientMode", 3)) {
                    case 1:
                        clientMode = 1;
                        break;
                    case 2:
                        clientMode = 2;
                        break;
                }
				switch (json.optInt("playMode", 1)) {
					case 2:
						playMode = 2;
						break;
					case 3:
						playMode = 3;
						break;
					case 1:
					default:
						playMode = 1;
						break;
				}
				tasks = JsonUtils.fromJsonArray(json.optJSONArray("tasks"), new JsonConverter<TorralixPlayList.TaskData>() {
					@Override
					public TorralixPlayList.TaskData fromJson(JSONObject json) {
						TorralixPlayList.TaskData data = new TorralixPlayList.TaskData(
								json.optLong("taskId"),
								json.optLong("startOffset"),
								json.optLong("duration"),
								JsonUtils.toLongArray(json.optJSONArray("linkedScreens")),
								json.optLong("afterSection")
						);
						return data;
					}

					@Override
					public JSONObject toJson(TorralixPlayList.TaskData obj) {
						return null;
					}
				});
				linkedScreens = JsonUtils.toLongArray(json.optJSONArray("linkedScreens"));
				totalMs = json.optLong("totalMs");
				groupScreenCount = json.optInt("groupScreenCount");
				syncInfos = JsonUtils.fromJsonArray(json.optJSONArray("syncSwitchInfos"), new JsonConverter<TorralixPlayList.SyncSwitchInfo>() {
					@Override
					public TorralixPlayList.SyncSwitchInfo fromJson(JSONObject json) {
						// A missing "syncScreenIds" array becomes an empty array, so
						// SyncSwitchInfo never receives null ids.
						long[] ids = JsonUtils.toLongArray(json.optJSONArray("syncScreenIds"));
						if (ids == null) {
							ids = new long[0];
						}
						return new TorralixPlayList.SyncSwitchInfo(false, json.optLong("syncMasterScreenId"), ids);
					}

					@Override
					public JSONObject toJson(TorralixPlayList.SyncSwitchInfo obj) {
						return null;
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Each linked screen gets a layout with all three further values set to 0.
			List<TorralixPlayList.ScreenLayout> layouts = new ArrayList<>();
			if (linkedScreens != null) {
				for (long screenId : linkedScreens) {
					layouts.add(new TorralixPlayList.ScreenLayout(screenId, 0, 0, 0));
				}
			}
        	TorralixPlayList list = new TorralixPlayList(
        			clientMode,
        			playMode,
					tasks,
					linkedScreens,
					totalMs,
					groupScreenCount,
					syncInfos,
					lastGroupId,
					layouts,
					null,
					1L
					);
			storage.put("torralix_play_list", TorralixTaskJson.codec, list);
        }
        return groupFile;
    }

	/**
	 * Order matters: the sessions and codecs must exist before markInited, and markInited must
	 * come before onGroupInfoChanged, which returns early when the object is not inited.
	 */
	@Override
	protected void init() {
		Logger2.debugFormat(TAG, "%s[%d]~ init...",
				"ChannelManager", groupId);
		clientSession = new ClientSession(clientListener, syncStats, msgRouter);
		serverSession = new ChannelServer(serverListener, msgRouter);
		networkManager.addPlayStateListener(networkListener);
		msgRouter.registerJson(1, helloCodec);
		msgRouter.registerJson(2, syncStateCodec);
		msgRouter.registerJson(3, reportTimeSyncCodec);
		msgRouter.registerJson(4, playStateCodec);
		msgRouter.registerJson(5, showDeviceCodec);
		
		markInited();
		onGroupInfoChanged(groupManager.currentGroupInfo());
	}

	/**
	 * Starts the group task and then calls initAfter with the screen manager and the group task.
	 */
	public void start() {
		groupManager.start();
		initAfter(networkManager, groupManager);
	}

	/**
	 * Setting mode 3 first means that any later sendMsgToServer call is logged and dropped.
	 */
	public void stop() {
		clientMode = 3;
		stopClientSession();
		stopServerSession();
	}

	public void addGroupListener(GroupInfoListener listener) {
		groupListeners.add(listener);
	}
	
	/**
	 * Reads from the server session, so this needs init to have run.
	 */
	public List<ClientInfo2> getClients() {
		return serverSession.getClients();
	}
	
	public ClientInfo2 getClient(long screenId) {
		return serverSession.getClientById(screenId);
	}

    /**
     * Codec for type 1. fromJson uses opt* reads, so missing fields become 0 or an empty string;
     * toJson turns a JSONException into a RuntimeException.
     */
    private static final JsonConverter helloCodec = new JsonConverter<MsgHello>() {
        @Override
        public MsgHello fromJson(JSONObject json) {
            return new MsgHello(json.optLong("screenId"), json.optInt("timeSyncToken"), json.optInt("networkPrefix"), json.optString("networkType"));
        }

        @Override
        public JSONObject toJson(MsgHello value) {
            try {
                return new JSONObject().put("screenId", value.screenId).put("timeSyncToken", value.timeSyncToken)
                        .put("networkPrefix", value.networkPrefix).put("networkType", value.networkType);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Codec for type 2; a missing screenIdx reads as 0, which makes screenIndexOffset -1.
     */
    private static final JsonConverter syncStateCodec = new JsonConverter<MsgSyncState>() {
        @Override
        public MsgSyncState fromJson(JSONObject json) {
            return new MsgSyncState(json.optInt("timeSyncToken"), json.optInt("screenIdx"));
        }

        @Override
        public JSONObject toJson(MsgSyncState value) {
            try {
                return new JSONObject().put("timeSyncToken", value.timeSyncToken).put("screenIdx", value.screenIdx);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Codec for type 3; missing fields read as 0.
     */
    private static final JsonConverter reportTimeSyncCodec = new JsonConverter<MsgReportTimeSync>() {
        @Override
        public MsgReportTimeSync fromJson(JSONObject json) {
            return new MsgReportTimeSync(json.optInt("timeSyncToken"), json.optInt("accuracy"));
        }

        @Override
        public JSONObject toJson(MsgReportTimeSync value) {
            try {
                return new JSONObject().put("timeSyncToken", value.timeSyncToken)
                        .put("accuracy", value.accuracy);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Codec for type 4; a missing "playStart" reads as false.
     */
    private static final JsonConverter playStateCodec = new JsonConverter<MsgPlayState>() {
        @Override
        public MsgPlayState fromJson(JSONObject json) {
            return new MsgPlayState(json.optBoolean("playStart"));
        }

        @Override
        public JSONObject toJson(MsgPlayState value) {
            try {
                return new JSONObject().put("playStart", value.playStart);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Codec for type 5; a missing "label" reads as an empty string, which is still shown as a tip.
     */
    private static final JsonConverter showDeviceCodec = new JsonConverter<MsgShowDevice>() {
        @Override
        public MsgShowDevice fromJson(JSONObject json) {
            return new MsgShowDevice(json.optString("label"));
        }

        @Override
        public JSONObject toJson(MsgShowDevice value) {
            try {
                return new JSONObject().put("label", value.label);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };
}
