/*
 * Relays call-number check results from HistoryStore to other receivers as a broadcast. On the
 * start-check action, onReceive registers one shared handler for the body, config and reply keys.
 * On the extra-check action it registers that handler for the reply-function key. Each callback
 * runs readBodyHandler, which unpacks the ErrorArgs pair into a body string and a Throwable and
 * passes them through dispatchBody to broadcastCallNumber. broadcastCallNumber resends each
 * non-null body under ACTION_BROADCAST.
 */
package com.dorsazo.callnumber.global;

import callnumber.keys.CallNumKeys;

import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorsazo.player.base.app.AppContext;

import app.core.Logger2;

import app.dorsazo.client.HistoryStore;

public class CallNumCheckBroadcastReceive extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(CallNumKeys.ACTION_START_CHECK.equals(action)) {
			Logger2.debugFormat(CallNumKeys.TAG, "%s", "[CallNumCheckBroadcastReceive] [onReceive] action:"+action);
			HistoryStore.getInstance().registerCallback(
					CallNumKeys.BODY_NAME, 
					TaskFactory.createCallback(readBodyHandler, this));
			HistoryStore.getInstance().registerCallback(CallNumKeys.CONFIG_NAME,
					TaskFactory.createCallback(readBodyHandler, this));
			HistoryStore.getInstance().registerCallback(CallNumKeys.REPLY_NAME,
					TaskFactory.createCallback(readBodyHandler, this));
		}
		
		// Checked separately from the start-check branch, so an action that matches neither key
		// registers nothing.
		if(CallNumKeys.ACTION_EXTRA_CHECK.equals(action)) {
			Logger2.debugFormat(CallNumKeys.TAG, "%s", "[CallNumCheckBroadcastReceive] [onReceive] action:"+action);
			HistoryStore.getInstance().registerCallback(CallNumKeys.REPLY_FUNCTION,
					TaskFactory.createCallback(readBodyHandler, this));
		}
	}

	static void dispatchBody(CallNumCheckBroadcastReceive instance, String body, Throwable cause) {instance.broadcastCallNumber(body, cause);}
	/**
	 * One static handler object serves every registration; TaskFactory.createCallback binds the
	 * receiver instance, which arrives here as dispatcher, and ErrorArgs.first and second are cast
	 * to String and Throwable.
	 */
	private static final AsyncCallback readBodyHandler = new AsyncCallback(CallNumCheckBroadcastReceive.class, "readBody") {@Override public Object invoke(Object dispatcher, EventArgs args) {return handle((CallNumCheckBroadcastReceive)dispatcher ,(ErrorArgs)args);}
		public Void handle(CallNumCheckBroadcastReceive dispatcher, ErrorArgs param) { dispatchBody(dispatcher, (String)param.first, (Throwable)param.second); return null; }
	};
	
	private void broadcastCallNumber(String body,Throwable cause) {
		// A null body produces no broadcast whatever cause holds, and cause is otherwise unused
		// here.
		if(body==null) {
			return;
		}
		Logger2.debugFormat(CallNumKeys.TAG, "%s", "[CallNumCheckBroadcastReceive] [readBody] value:"+body);
		Intent intent = new Intent();
		intent.setAction(CallNumKeys.ACTION_BROADCAST);
		// Listeners read the result from the callnumbercheck extra.
		intent.putExtra("callnumbercheck", body);
		intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		AppContext.getContext().sendBroadcast(intent);
	}
	
}
