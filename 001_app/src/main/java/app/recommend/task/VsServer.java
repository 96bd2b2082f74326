/*
 * Relays messages from the connected screens to a PlayCallback and sends play actions back to
 * them, keeping one ClientState per screen keyed by screen id. The map is cleared whenever the
 * module is deactivated or the server starts or stops, and it is rebuilt from the client list on
 * activation. A message from a screen missing from the map is therefore left unhandled.
 * sendPlayAction picks one target screen from the action's contents and sends only to that client,
 * while sendToClient broadcasts to every client.
 */
package app.recommend.task;

import app.core.Logger2;
import app.interactive.InteractiveTask;
import app.rensavel.ChannelManager;

import android.util.LongSparseArray;

import java.util.HashMap;
import java.util.List;

public class VsServer extends ChannelManager.ClientModule {
    /**
     * Maps screen id to ClientState. LongSparseArray keeps the long keys unboxed.
     */
    private final LongSparseArray<ClientState> clientStates = new LongSparseArray<>();
    private PlayCallback callback;

    public VsServer(PlayCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns null for an unknown screen, which sendPlayAction treats as no client to send to.
     */
    private ChannelManager.ClientInfo2 getClientState(long screen) {
        ClientState state = clientStates.get(screen);
        return state != null ? state.info : null;
    }

    /**
     * Sends to every client. The arguments are passed to sendToAllClients in the opposite order.
     */
    public void sendToClient(Object object, int type) {
        sendToAllClients(type, object);
    }

    @Override
    protected void onClientError(ChannelManager.ClientInfo2 state, String error) {
        // Errors from screens missing from the map are ignored.
        ClientState cs = clientStates.get(state.screenId);
        if (cs == null) return;
        Logger2.errorFormat("recommend", "%s~ %s - okToPlay:%b, state:%s",VsServer.class.getSimpleName(), state.ip, cs.okToPlay, ChannelManager.ClientInfo2.stateName(state.state));
        // A client in state 1 has its extras and okToPlay cleared.
        if (state.state == 1) {
            cs.reset();
        }

        if (cs.okToPlay && cs.info.state == 4) {
            for (int n = 0, count = clientStates.size(); n < count; ++n) {
                ClientState s = clientStates.valueAt(n);
                if (!s.okToPlay || s.info.state != 4) return;
            }
        }
    }

    @Override
    protected boolean handleClientMsg(ChannelManager.ClientInfo2 state, int type, Object object) {
        ClientState cs = clientStates.get(state.screenId);
        // Messages from screens not registered at activation are refused with false before their
        // type is checked.
        if (cs == null) return false;
        switch (type) {
            case Messages.TYPE_EXPORT_DEVICE: {
                Messages.MsgExportDevice data = (Messages.MsgExportDevice) object;
                // The callback hears only export events from remote clients. Every export event,
                // local or not, is broadcast back to all clients, where VsClient dispatches it
                // through ListenerHub.
                if (null != callback && !state.isLocal()) {
                    callback.onExportDevice(data);
                }
                sendToAllClients(Messages.TYPE_EXPORT_DEVICE, data);
                return true;

            }
            case Messages.TYPE_IM_COME: {
                Messages.MsgImCome data = (Messages.MsgImCome) object;
                // Each of the remaining types goes to the callback when one is set and counts as
                // handled either way.
                if (null != callback) {
                    callback.onImCome(data);
                }
                return true;
            }

            case Messages.TYPE_CLICK_EVENT: {
                Messages.MsgClickEvent data = (Messages.MsgClickEvent) object;
                if (null != callback) {
                    callback.onClickEvent(data);
                }
                return true;
            }


            case Messages.TYPE_PLAY_STATE: {
                Messages.MsgPlayState data = (Messages.MsgPlayState) object;
                if (null != callback) {
                    callback.onPlayState(data);
                }
                return true;
            }
            case Messages.TYPE_NO_TRIGGER: {
                Messages.MsgNoTrigger data = (Messages.MsgNoTrigger) object;
                if (null != callback) {
                    callback.onNoTrigger(data);
                }
                return true;
            }
            case Messages.TYPE_REPLY_ADMISSION: {
                Messages.MsgTriggerAdmission data = (Messages.MsgTriggerAdmission) object;
                if (null != callback) {
                    callback.onTriggerAdmission(data);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDeactivated() {
        clientStates.clear();
    }

    @Override
    protected void onActivated(List<ChannelManager.ClientInfo2> clients) {
        // The map is rebuilt from scratch. If two entries share a screen id, the later ClientInfo2
        // wins.
        clientStates.clear();
        if (clients != null && !clients.isEmpty()) {
            for (ChannelManager.ClientInfo2 c : clients) {
                clientStates.put(c.screenId, new ClientState(c));
            }
        }
    }

    @Override
    protected void onServerStarted() {
        clientStates.clear();
    }

    @Override
    protected void onServerStopped() {
        clientStates.clear();
    }


    public void sendPlayAction(InteractiveTask.NewActionData msgData) {
        long id;
        if (msgData != null && null != msgData.contents && !msgData.contents.isEmpty()) {
            // the target screen comes from the first resource index of the contents
            id = -1;
            // The loop stops at the first content whose first resource has a positive screenId, or
            // whose first resource has nested indices, in which case it takes the first nested id.
            // A content without resources ends the search with -1. For example, contents [A: first
            // resource id 0 with no nested indices, B: first resource id 7] give 7, while [A: no
            // resources, B: id 7] give -1.
            for (InteractiveTask.Content content : msgData.contents) {
                if (content.resources != null && !content.resources.isEmpty()) {
                    InteractiveTask.ResourceIndex item = content.resources.get(0);
                    id = item.screenId;
                    if (id > 0) {
                        break;
                    }
                    if (item.resourceIndices != null && !item.resourceIndices.isEmpty()) {
                        // The nested id is taken even when it is 0 or negative, and the check
                        // below then rejects it.
                        id = item.resourceIndices.get(0).screenId;
                        break;
                    }
                } else {
                    id = -1;
                    break;
                }
            }
        } else {
            Logger2.debugFormat("recommend", "%s~ [sendPlayAction] data  null  ",VsServer.class.getSimpleName());
            return;
        }
        // Zero or negative ids, including the -1 results, mean there is no single target screen.
        if (id <= 0) {
            Logger2.debugFormat("recommend", "%s~ [sendPlayAction] no single action play ",VsServer.class.getSimpleName());
            return;
        }
        ChannelManager.ClientInfo2 info = getClientState(id);
        if (info != null) {
            // The whole action goes to that client with the chosen id, and VsClient compares this
            // id with its own screen id before playing.
            sendToClient(info, Messages.TYPE_CHG_ACTION_PLAY, new Messages.MsgActionPlay(msgData, id));
        } else {
            Logger2.debugFormat("recommend", "%s~ [sendPlayAction] Message Client info null  ",VsServer.class.getSimpleName());
        }
    }


    /**
     * handleClientMsg calls exactly one of these methods for each relayed client message,
     * according to its type.
     */
    public interface PlayCallback {
        void onClickEvent(Messages.MsgClickEvent data);

        void onImCome(Messages.MsgImCome data);

        void onTriggerAdmission(Messages.MsgTriggerAdmission data);

        void onExportDevice(Messages.MsgExportDevice data);

        void onPlayState(Messages.MsgPlayState data);

        void onNoTrigger(Messages.MsgNoTrigger data);
    }

    /**
     * Per-screen record. info is fixed for the record's lifetime, while reset clears extras and
     * okToPlay.
     */
    static class ClientState {
        final ChannelManager.ClientInfo2 info;
        final HashMap extras = new HashMap();
        boolean okToPlay;

        private ClientState(ChannelManager.ClientInfo2 ci) {
            info = ci;
        }

        void reset() {
            extras.clear();
            okToPlay = false;
        }
    }
}
