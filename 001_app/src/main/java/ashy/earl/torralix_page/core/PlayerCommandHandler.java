/*
 * ChannelManager server module that routes playback messages from the server to the PageItemPlayer
 * instances of a TorralixPageManager. Codes 53, 56, 55, 57 and 58 each carry a player name and
 * session: findPlayItem resolves the scheduler, and the message goes to its create, add, switch,
 * ready or remove handler. Code 59 either brings the app to the foreground or finishes the playing
 * activity. Connection changes go to every scheduler, and any other code returns false so that it
 * is left unhandled.
 */
package ashy.earl.torralix_page.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.rensavel.ChannelManager;
import com.dorsazo.player.base.app.AppContext;
import app.core.Logger2;

class PlayerCommandHandler extends ChannelManager.ServerModule {
    /**
     * The page manager that supplies the host for the module and the schedulers that messages are
     * dispatched to.
     */
    private final TorralixPageManager controller;

    PlayerCommandHandler(TorralixPageManager controller) {
        super(controller.getHost());
        this.controller = controller;
    }

    /**
     * A null or empty player name means "normal". When no scheduler has that name, an "error"
     * MsgPlayState naming the message and the player is sent back under code 54, and null is
     * returned.
     */
    private PageItemPlayer findPlayItem(String player, int session, Object msg) {
        if (TextUtils.isEmpty(player)) {
            player = "normal";
        }
        PageItemPlayer scheduler = controller.getScheduler(player);
        if (scheduler == null) {
            sendToServer(54, new MessageCodec.MsgPlayState(player, session, "error", "Can't find play item for " + msg + " in player[" + player + "]!"));
            return null;
        }
        return scheduler;
    }

    /**
     * When inFront is false, the context of the first non-null scheduler's playlist is cast to an
     * Activity and finished, and then the loop stops. When it is true, the package's launch intent
     * is started, and nothing happens if there is none.
     */
    private void toggleInFront(boolean inFront) {
        if (!inFront) {
            for (PageItemPlayer scheduler : controller.getSchedulers()) {
                if (scheduler == null) {
                    continue;
                }
                Activity activity = (Activity) scheduler.getPlaylist().getContext();
                if (activity == null) {
                    return;
                }
                Logger2.error("PageClient", "inFront stoping...");
                activity.finish();
                return;
            }
        } else {
            PackageManager packageManager = AppContext.getContext().getPackageManager();
            try {
                Intent launchIntent = packageManager.getLaunchIntentForPackage(AppContext.getPackageName());
                if (launchIntent == null) {
                    return;
                }
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context rather than from an activity.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getContext().startActivity(launchIntent);
                Logger2.error("PageClient", "inFront starting...");
            } catch (Throwable e) {
                Logger2.errorThrowable("PageClient", e, "inFront error");
            }
        }
    }

    @Override
    protected void onActiveChanged(boolean online) {
        // The online flag is passed on to every scheduler, with no null check in this loop.
        for (PageItemPlayer scheduler : controller.getSchedulers()) {
            scheduler.onConnectionChanged(online);
        }
    }

    @Override
    protected boolean handleServerMsg(int code, Object msg) {
        // A handled code returns true even when no scheduler was found, because findPlayItem has
        // already sent the error reply.
        switch (code) {
            case 53: {
                MessageCodec.MsgPrepare prepare = (MessageCodec.MsgPrepare) msg;
                PageItemPlayer scheduler = findPlayItem(prepare.playerName, prepare.session, prepare);
                if (scheduler != null) {
                    scheduler.createItem(prepare);
                }
                return true;
            }
            case 56: {
                MessageCodec.MsgStart start = (MessageCodec.MsgStart) msg;
                PageItemPlayer scheduler = findPlayItem(start.playerName, start.session, start);
                if (scheduler != null) {
                    scheduler.onItemAdded(start);
                }
                return true;
            }
            case 55: {
                MessageCodec.MsgSwitchPage msgSwitchPage = (MessageCodec.MsgSwitchPage) msg;
                PageItemPlayer scheduler = findPlayItem(msgSwitchPage.playerName, msgSwitchPage.session, msgSwitchPage);
                if (scheduler != null) {
                    scheduler.onSwitchSession(msgSwitchPage);
                }
                return true;
            }
            case 57: {
                MessageCodec.MsgCancelSwitch switchPage = (MessageCodec.MsgCancelSwitch) msg;
                PageItemPlayer scheduler = findPlayItem(switchPage.playerName, switchPage.session, switchPage);
                if (scheduler != null) {
                    scheduler.onSessionReady(switchPage);
                }
                return true;
            }
            case 58: {
                MessageCodec.MsgStop stop = (MessageCodec.MsgStop) msg;
                PageItemPlayer scheduler = findPlayItem(stop.playerName, stop.session, stop);
                if (scheduler != null) {
                    scheduler.onItemRemoved(stop);
                }
                return true;
            }
            case 59: {
                MessageCodec.MsgInFront inFront = (MessageCodec.MsgInFront) msg;
                toggleInFront(inFront.inFront);
                return true;
            }
        }
        return false;
    }

    /**
     * Reports the module's active state as inherited from ServerModule.
     */
    boolean isInFront() {
        return isActive();
    }

    /**
     * Lets other classes in the package send messages to the server through this module.
     */
    void sendMessage(int code, Object msg) {
        sendToServer(code, msg);
    }
}
