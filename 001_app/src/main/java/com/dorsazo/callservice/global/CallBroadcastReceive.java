/*
 * Bridges HistoryStore results and a key-call intent to the call-service helper and to outgoing
 * broadcasts. The body-check action registers the shared readBodyHandler for the body,
 * body-exception and request-exception keys. The config-check action registers it for the config
 * key and at once broadcasts a check-end notice. Results reach handleBody through dispatchBody
 * and, when non-null, are rebroadcast under checkReplyFunction. setPlayer moves callServiceHelper
 * from the old ItemPlayer to the new one, so the helper listens to at most one player at a time.
 */
package com.dorsazo.callservice.global;

import app.service.CallServiceTemplateListener;

import callservice.keys.CallServiceKeys;

import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ashy.earl.player.ItemPlayer;

import app.core.Logger2;

import java.util.List;

import app.dorsazo.client.HistoryStore;

import com.dorsazo.player.base.app.AppContext;

public class CallBroadcastReceive extends BroadcastReceiver{
	
	private ItemPlayer player = null;
	private CallServiceTemplateListener callServiceHelper = new CallServiceTemplateListener();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger2.debugFormat(CallServiceKeys.serviceName, "%s", "[CallBroadcastReceive] [onReceive]");
		String action = intent.getAction();
		if(CallServiceKeys.checkBodyFunction.equals(action)) {
			Logger2.debugFormat("CallBroadcastReceive", "%s", "[CallBroadcastReceive] [onReceive] action:"+action);
			HistoryStore.getInstance().registerCallback(
					CallServiceKeys.bodyName, 
					TaskFactory.createCallback(readBodyHandler, this));

			HistoryStore.getInstance().registerCallback(CallServiceKeys.bodyExceptionName,
					TaskFactory.createCallback(readBodyHandler, this));
			
			HistoryStore.getInstance().registerCallback(CallServiceKeys.requestExceptionName,
					TaskFactory.createCallback(readBodyHandler, this));
		}
		
		if(CallServiceKeys.checkConfigFunction.equals(action)) {
			Logger2.debugFormat("CallBroadcastReceive", "%s", "[CallBroadcastReceive] [onReceive] action:"+action);
			HistoryStore.getInstance().registerCallback(CallServiceKeys.configName,
					TaskFactory.createCallback(readBodyHandler, this));
			// Sent right after registering, before any config value can come back through the
			// callback, with action callservice_check_end and extra value check_end.
			sendCallServiceBroadcast("callservice_check_end", "check_end");
		}
		
		// On the key-call message the helper runs the start script on the web view for the items
		// it reports playing, and starts its timer only when that list is non-empty.
		if("android.intent.action.KEYCALLMESSAGE".equals(action)) {
			CallServiceTemplateListener helper = callServiceHelper;
			if (helper != null) {
				List playItems = helper.getPlayingItems();
				callServiceHelper.runJsOnWeb(playItems, "window.CallService(\"start\")");
				if(playItems!=null && playItems.size()>0){
					callServiceHelper.startTimer();
				}
			}
		}
	}

	static void dispatchBody(CallBroadcastReceive instance, String body, Throwable cause) {instance.handleBody(body, cause);}
	/**
	 * Static handler shared by all registrations; the instance bound by TaskFactory.createCallback
	 * comes in as dispatcher.
	 */
	private static final AsyncCallback readBodyHandler = new AsyncCallback(CallBroadcastReceive.class, "readBody") {@Override public Object invoke(Object dispatcher, EventArgs args) {return handle((CallBroadcastReceive)dispatcher ,(ErrorArgs)args);}
		public Void handle(CallBroadcastReceive dispatcher, ErrorArgs param) { dispatchBody(dispatcher, (String)param.first, (Throwable)param.second); return null; }
	};
	
	private void handleBody(String body,Throwable cause) {
		// A null body is dropped, so only real values are rebroadcast and cause is ignored.
		if(body==null) {
			return;
		}
		Logger2.debugFormat(CallServiceKeys.serviceName, "%s", "[CallBroadcastReceive] [readBody] value:"+body);
		sendCallServiceBroadcast(CallServiceKeys.checkReplyFunction, body);
	}
	
	private void sendCallServiceBroadcast(String action, String body) {
		Intent intent = new Intent();
		intent.setAction(action);
		// Both the reply and the check-end broadcasts carry their value in the callservicecheck
		// extra.
		intent.putExtra("callservicecheck", body);
		intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		AppContext.getContext().sendBroadcast(intent);
	}

    public void setPlayer(ItemPlayer player) {
    	Logger2.debugFormat(CallServiceKeys.serviceName, "%s", "[CallBroadcastReceive] [setPlayer]");
    	// Clearing the player detaches the helper first; when both old and new player are null
    	// nothing changes.
    	if(player == null && this.player!=null){
    		this.player.removeListener(callServiceHelper);
    		this.player = null;
    		return;
    	}
    	// Detaching before the swap stops a replaced player from calling the helper; passing the
    	// same player removes and re-adds it.
    	if(this.player != null)
    		this.player.removeListener(callServiceHelper);
    	this.player = player;
    	if(this.player == null)
    		return;
    	this.player.addListener(callServiceHelper);
    }

}
