/*
 * Runs a bound service that relays messages between client apps and the player through a single
 * Messenger. Each incoming Message is stamped with the caller's uid as it is queued.
 * handleClientMessage then looks the client up by that uid. A register message records the
 * client's reply Messenger under both its uid and its package name, and the other messages are
 * forwarded to the shared GameHelper, keyed by package name. Outgoing traffic goes through
 * sendMessageToClient, which finds the client by package name; the service attaches itself to
 * GameHelper in onCreate and detaches in onDestroy.
 */
package com.dorsazo.player.server;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import app.core.Logger2;

import java.util.HashMap;

/**
 * 在客户端应用与播放器之间转发消息的服务
 */
public class MessageProxyerService extends Service {
	private static final String TAG = "player";

	/**
	 * Maps calling uid to ClientInfo2 and is the lookup for every incoming message, so a uid that
	 * never sent a register message counts as unknown.
	 */
	private final SparseArray clientsByUid = new SparseArray();
	/**
	 * Maps package name to the same ClientInfo2 objects for outgoing messages; register and
	 * unregister keep it in step with clientsByUid.
	 */
	private final HashMap clientsByPackage = new HashMap();
	
	private final GameHelper cacheManager = GameHelper.getInstance();
	/**
	 * The Handler is built without an explicit Looper, so it uses the looper of the thread
	 * constructing the service, which for an Android Service is the main thread; incoming messages
	 * are handled one at a time there.
	 */
	private Messenger messenger = new Messenger(new Handler(){
		@Override
		public void handleMessage(Message msg) {
			handleClientMessage(msg);
		}
		
		// This override runs inside the incoming binder call, before the message is queued, so any
		// arg1 value the client put in the message is replaced by its uid.
		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			// remember the sender uid, it is only known while the binder call is running
			msg.arg1 = Binder.getCallingUid();
			return super.sendMessageAtTime(msg, uptimeMillis);
		}
	});

	@Override
	public void onCreate() {
		super.onCreate();
		cacheManager.attachService(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cacheManager.detachService(this);
	}

	@Override
	public IBinder onBind(Intent intent) { 
	    // Every binding client gets the same binder, so all clients share one handler and are told
	    // apart only by calling uid.
	    return messenger.getBinder();    
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		if (Logger2.isLoggable(TAG, Log.DEBUG)) {
			Logger2.debugFormat(TAG, "%s~ onUnbind, intent:%s", MessageProxyerService.class.getSimpleName(), intent);
		}
		return super.onUnbind(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system passes a null intent when it restarts a sticky service after its process was
		// killed, and the service answers with START_STICKY again.
		if (intent == null) {
    		return START_STICKY;
    	}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@SuppressWarnings("unchecked")
	private void handleClientMessage(final Message msg) {
		if (Logger2.isLoggable(TAG, Log.DEBUG)) {
			Logger2.debugFormat(TAG, "%s~ handleClientIncomingMessage, msg:%s, obj:%s", 
					MessageProxyerService.class.getSimpleName(), MessageNames.nameOf(msg.what), msg.obj);
		}
		
		// Looked up before the switch; for an unregistered uid it is null, and the data cases
		// below then return without forwarding or logging.
		final ClientInfo2 client = (ClientInfo2) clientsByUid.get(msg.arg1);
		// obj must be a Bundle when present, since it is cast directly.
		Bundle data = msg.obj != null ? (Bundle) msg.obj : new Bundle();
		switch (msg.what)
		{
			case MessageNames.MSG_TO_PLAYER_REGIST:
			{
				PackageManager pm = getPackageManager();
				// replyTo may be null; such a client is registered, but sendMessageToClient skips
				// it. The package name is derived from the caller's uid, not taken from the
				// message.
				ClientInfo2 info = new ClientInfo2(msg.replyTo, pm.getNameForUid(msg.arg1));
				// A second register from the same uid replaces the entry in both maps and notifies
				// GameHelper again.
				clientsByUid.put(msg.arg1, info);
				clientsByPackage.put(info.packageName, info);
				cacheManager.onClientRegistered(info.packageName);
				break;
			}

			case MessageNames.MSG_TO_PLAYER_UNREGIST:
			{
				// Removed before the null check, so the uid map is cleared even for an unknown
				// uid; GameHelper is only told when a client was found.
				clientsByUid.remove(msg.arg1);
				if (client == null) {
					return;
				}
				clientsByPackage.remove(client.packageName);
				cacheManager.onClientUnregistered(client.packageName);
				break;
			}

			// Data messages without a Bundle are read as empty. A missing key gives null strings,
			// or 0 for the delays.
			case MessageNames.MSG_TO_PLAYER_ERROR: 
			{
				String errorMessage = data.getString("error_message");
				if (client == null) {
					return;
				}
				cacheManager.onClientError(client.packageName, errorMessage);
				break;
			}

			case MessageNames.MSG_TO_PLAYER_PLAY_END:
			{
				long delay = data.getLong("delay");
				if (client == null) {
					return;
				}
				cacheManager.onPlayEnd(client.packageName, delay);
				break;
			}

			case MessageNames.MSG_TO_PLAYER_CANCEL_PLAY_END:
			{
				if (client == null) {
					return;
				}
				cacheManager.onCancelPlayEnd(client.packageName);
				break;
			}

			case MessageNames.MSG_TO_PLAYER_READY_PREPARE_NEXT:
			{
				long delay = data.getLong("delay");
				if (client == null) {
					return;
				}
				cacheManager.onReadyPrepareNext(client.packageName, delay);
				break;
			}

			case MessageNames.MSG_TO_PLAYER_CANCEL_READY_PREPARE_NEXT:
			{
				if (client == null) {
					return;
				}
				cacheManager.onCancelReadyPrepareNext(client.packageName);
				break;
			}

			case MessageNames.MSG_TO_PLAYER_IM_MESSAGE:
			{
				String im_to = data.getString("im_to");
				String im_message = data.getString("im_message");
				if (client == null) {
					return;
				}
				cacheManager.onImMessage(client.packageName, im_to, im_message);
				break;
			}
			// Crash reports are accepted and dropped without logging.
			case MessageNames.MSG_TO_PLAYER_APP_CRASH:
				break;
			// Codes with no case here, including every MSG_TO_CLIENT value, are only logged as
			// warnings.
			default:
				Logger2.warnFormat("MessageProxyerService", "%s~ handleClientIncomingMessage, unknow client msg:%d", 
						MessageProxyerService.class.getSimpleName(), msg.what);
				break;
		}
	}
	
	/**
	 * Dropped with a warning when no client with a reply channel is registered under targetApp. A failed send is only
	 * printed, and the client stays registered.
	 */
	public void sendMessageToClient(String targetApp, int clientMsg, Bundle data) {
		// The target must equal the package name recorded at registration from getNameForUid.
		ClientInfo2 client = (ClientInfo2) clientsByPackage.get(targetApp);
		if (client == null || client.messenger == null) {
			if (Logger2.isLoggable(TAG, Log.WARN)) {
				Logger2.warnFormat(TAG, "%s~ sendMessageToClient, ignored by client not connected! msg:%s", 
						MessageProxyerService.class.getSimpleName(), MessageNames.nameOf(clientMsg));
			}
		}
		else {
			if (Logger2.isLoggable(TAG, Log.DEBUG)) {
				Logger2.debugFormat(TAG, "%s~ sendMessageToClient, msg:%s, obj:%s", 
						MessageProxyerService.class.getSimpleName(), MessageNames.nameOf(clientMsg), data);
			}
			try {
				// data travels as the Message obj, which is how clients read it back as a Bundle;
				// no replyTo is set on this message.
				client.messenger.send(Message.obtain(null, clientMsg, data));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Pairs a client's reply Messenger with the package name derived from its uid; the fields are
	 * final and both lookup maps share the instance.
	 */
	public static class ClientInfo2 {
		public final Messenger messenger;
		public final String packageName;
		
		public ClientInfo2(Messenger messenger, String packageName) {
			this.messenger = messenger;
			this.packageName = packageName;
		}
	}
	
	/**
	 * Holds the message codes for both directions and a name lookup used in log lines;
	 * player-bound codes are 0 to 8, and client-bound codes lie between 50 and 56.
	 */
	public static abstract class MessageNames {
		public static String nameOf(int msg) {
			switch (msg) {
			case MSG_TO_PLAYER_REGIST:
				return "MSG_TO_PLAYER_REGIST";
			case MSG_TO_PLAYER_UNREGIST:
				return "MSG_TO_PLAYER_UNREGIST";
			case MSG_TO_PLAYER_ERROR:
				return "MSG_TO_PLAYER_ERROR";
			case MSG_TO_PLAYER_PLAY_END:
				return "MSG_TO_PLAYER_PLAY_END";
			case MSG_TO_PLAYER_CANCEL_PLAY_END:
				return "MSG_TO_PLAYER_CANCEL_PLAY_END";
			case MSG_TO_PLAYER_READY_PREPARE_NEXT:
				return "MSG_TO_PLAYER_READY_PREPARE_NEXT";
			case MSG_TO_PLAYER_CANCEL_READY_PREPARE_NEXT:
				return "MSG_TO_PLAYER_CANCEL_READY_PREPARE_NEXT";
			case MSG_TO_PLAYER_IM_MESSAGE:
				return "MSG_TO_PLAYER_IM_MESSAGE";
			case MSG_TO_PLAYER_APP_CRASH:
				return "MSG_TO_PLAYER_APP_CRASH";
			case MSG_TO_CLIENT_START:
				return "MSG_TO_CLIENT_START";
			case MSG_TO_CLIENT_STOP:
				return "MSG_TO_CLIENT_STOP";
			case MSG_TO_CLIENT_PAUSE:
				return "MSG_TO_CLIENT_PAUSE";
			case MSG_TO_CLIENT_RESUME:
				return "MSG_TO_CLIENT_RESUME";
			case MSG_TO_CLIENT_IM_STATE_CHANGE:
				return "MSG_TO_CLIENT_IM_STATE_CHANGE";
			case MSG_TO_CLIENT_IM_MESSAGE:
				return "MSG_TO_CLIENT_IM_MESSAGE";
			}
			// Any other code, for example 99, gives "UNKNOW_MSG:99".
			return "UNKNOW_MSG:" + msg;
		}
		
		public static final int MSG_TO_PLAYER_REGIST       = 0;
		public static final int MSG_TO_PLAYER_UNREGIST     = 1;
		public static final int MSG_TO_PLAYER_ERROR        = 2;
		public static final int MSG_TO_PLAYER_PLAY_END     = 3;
		public static final int MSG_TO_PLAYER_CANCEL_PLAY_END      = 4;
		public static final int MSG_TO_PLAYER_READY_PREPARE_NEXT   = 5;
		public static final int MSG_TO_PLAYER_CANCEL_READY_PREPARE_NEXT = 6;
		public static final int MSG_TO_PLAYER_IM_MESSAGE           = 7;
		public static final int MSG_TO_PLAYER_APP_CRASH            = 8;
		
		public static final int MSG_TO_CLIENT_START        = 51;
		public static final int MSG_TO_CLIENT_STOP         = 52;
		public static final int MSG_TO_CLIENT_PAUSE        = 53;
		public static final int MSG_TO_CLIENT_RESUME       = 54;
		public static final int MSG_TO_CLIENT_IM_STATE_CHANGE      = 50;
		public static final int MSG_TO_CLIENT_IM_MESSAGE           = 56;
	}
}
