package com.dorsazo.game.standin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a game app the player launches (com.dorsazo.roulettegame, com.dorsazo.zww,
 * com.dorsazo.sdk, com.dorsazo.htmluse): once started it binds the player's
 * MessageProxyerService, registers (what 0 with its Messenger as replyTo) and keeps what the player
 * sends it (50 IM state, 51 start, 52 stop, 53 pause, 54 resume, 56 IM message); it can send the
 * player its own messages (1 unregister .. 8 crash, data in a Bundle).
 */
public class GameClient {
    public static final String PLAYER = "com.dorsazo.player";
    public static final String PROXY_SERVICE = "com.dorsazo.player.server.MessageProxyerService";

    /** Messages from the player: {what, data}. */
    public final List<Object[]> received = new ArrayList<>();

    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(new Object[]{msg.what, msg.obj});
        }
    });
    private Messenger player;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            player = new Messenger(binder);
            send(0, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            player = null;
        }
    };

    /** Binds the player's proxy service; registers once bound. */
    public boolean connect(Context context) {
        return context.bindService(new Intent().setClassName(PLAYER, PROXY_SERVICE), connection,
                Context.BIND_AUTO_CREATE);
    }

    public boolean isConnected() {
        return player != null;
    }

    /** Sends the player a message; false while not bound or when it fails. */
    public boolean send(int what, Bundle data) {
        Messenger to = player;
        if (to == null) {
            return false;
        }
        Message msg = Message.obtain(null, what, data);
        msg.replyTo = replyTo;
        try {
            to.send(msg);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }
}
